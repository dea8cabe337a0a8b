/*
 * Static helpers shared by the wallpaper code. They turn word lists into word-to-meaning maps,
 * write log lines, show notifications and verify the subscription with a server. Word lists come
 * either from a JSON asset holding a "Words" array or from a bucket file in the app's private
 * "flutter" directory, and loadWordsByFilter picks the loader from a category name. Every loader
 * returns null when parsing fails. verifyPurchase posts the stored purchase details and, from its
 * asynchronous callback, writes the premium flag and verification time back to the same
 * preferences that ScreenStateReceiver reads.
 */
package com.velvator.IELTSEnglishLiveWallpaper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperUtils{

    /**
     * A status returned by the server counts as lapsed only on an exact, case-sensitive match with
     * one of these. Any other string, including an unknown one, is treated as active by
     * verifyPurchase.
     */
    public static String[] expiredStatuses = {"EXPIRED", "INVALID_PURCHASE_TOKEN", "SUBSCRIPTION_ON_HOLD", "SUBSCRIPTION_REVOKED", "SUBSCRIPTION_EXPIRED", "SUBSCRIPTION_CANCELED", "SUBSCRIPTION_PAUSED", "INVALID"};

    /**
     * Outside debug mode the message goes only to logcat. In debug mode a line of the form
     * "dd-MM-yyyy HH:mm:ss message" is appended to log.txt in the app-private "flutter" directory.
     * Each call inside this class passes false, so those messages reach logcat only.
     */
    public static void writeLog(String log, Context context, boolean isDebugMode){
        if (!isDebugMode){
            Log.i("Log", log);
            return;
        }
        File logFile;
        String dateNow = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
        String timeNow = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
        File directory = context.getDir("flutter",Context.MODE_PRIVATE);
        logFile = new File(directory, "log.txt");
        // A failed create is only printed; the append below is still attempted and its own
        // IOException is printed as well.
        if(!logFile.exists()) {
            try {
                logFile.createNewFile();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        try{
            // The true flag opens the file in append mode, so earlier lines are kept.
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(dateNow + " " + timeNow + " " + log);
            buf.newLine();
            buf.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Maps a category name to a loader. "None" and any unrecognised name both load every word.
     * "Multiple" ignores filename and reads a bucket file named by filterValue. Each branch
     * returns the loader's map, or null when that loader fails.
     */
    public static HashMap<String,String> loadWordsByFilter(String filterCategory, String filterValue, String filename, Context context){
        switch (filterCategory) {
            case "None":
                return loadAllWords(filename, context);
            case "Alphabet":
                return loadWordsByAlphabet(filename, context, filterValue);
            case "Multiple":
                return loadWordsFromBucketFile(context, filterValue);
            case "Difficultylevel":
                return loadWordsByDifficulty(filename, context, filterValue);
            case "Topic":
                return loadWordsByTopic(filename, context, filterValue);
            case "Small":
                return loadWordsBySmallBucket(filename, context, filterValue);
            case "Commonly Used":
                return loadWordsByCommonlyUsed(filename, context, filterValue);
            default:
                return loadAllWords(filename, context);
        }
    }
    /**
     * Expects an object whose "Words" array holds objects with "Word" and "Meaning". A repeated
     * word keeps the meaning of its last entry. A missing field or malformed JSON makes it return
     * null instead of a partial map.
     */
    public static HashMap<String,String> loadAllWords(String filename, Context context){
        HashMap<String,String> wordsMap;
        try {
            JSONObject json = new JSONObject(readAssetFile(filename, context));

            JSONArray wordList = json.getJSONArray("Words");

            wordsMap = new HashMap<>();

            for (int i = 0; i < wordList.length(); i++) {
                JSONObject obj = wordList.getJSONObject(i);
                wordsMap.put(obj.getString("Word"),obj.getString("Meaning"));

            }
            writeLog("Successfully got list of all words", context, false);
            return wordsMap;
        } catch (JSONException e) {
            writeLog(e.toString(), context, false);
            e.printStackTrace();
            return null;
        }
    }

    public static HashMap<String,String> loadWordsByAlphabet(String filename, Context context, String filterValue){
        HashMap<String,String> wordsMap;
        try {
            JSONObject json = new JSONObject(readAssetFile(filename, context));
            JSONArray wordList = json.getJSONArray("Words");

            wordsMap = new HashMap<>();


            for (int i = 0; i < wordList.length(); i++) {
                JSONObject obj = wordList.getJSONObject(i);
                // Only the filter is lowercased, so the match is case-sensitive on the word side:
                // filter "B" matches "book" but not "Book".
                if (obj.getString("Word").startsWith(filterValue.toLowerCase())){
                    wordsMap.put(obj.getString("Word"),obj.getString("Meaning"));
                }
            }
            writeLog("Successfully got list of "+ filterValue +" words", context, false);
            return wordsMap;
        } catch (JSONException e) {
            writeLog(e.toString(), context, false);
            e.printStackTrace();
            return null;
        }
    }

    public static HashMap<String,String> loadWordsByCommonlyUsed(String filename,Context context,String filterValue){
        HashMap<String,String> wordsMap;
        try {
            Log.i("Filename : ", filename);
            Log.i("Commonly Used Parameter : ", filterValue);
            // Lowercased here, and each bucket name is lowercased in the comparison, so "Academic"
            // in the data matches a filter of "ACADEMIC".
            filterValue = filterValue.toLowerCase();
            JSONObject json = new JSONObject(readAssetFile(filename, context));
            JSONArray wordList = json.getJSONArray("Words");

            wordsMap = new HashMap<>();
            String bucketName;
            boolean inBucket;

            for (int i = 0; i < wordList.length(); i++) {
                inBucket = false;
                JSONObject obj = wordList.getJSONObject(i);
                // Every entry must carry a "bucket" array; one entry without it throws
                // JSONException and the whole load returns null.
                JSONArray bucketList = obj.getJSONArray("bucket");
                for (int j = 0; j < bucketList.length(); j++){
                    bucketName = bucketList.getString(j);
                    if (bucketName.toLowerCase().equals(filterValue)){
                        inBucket = true;
                        break;
                    }
                }

                if (inBucket){
                    wordsMap.put(obj.getString("Word"),obj.getString("Meaning"));
                }
            }
            writeLog("Successfully got list of "+ filterValue +" words, count: " + wordsMap.size(), context, false);

            return wordsMap;
        } catch (JSONException e) {
            writeLog(e.toString(), context, false);
            e.printStackTrace();
            return null;
        }
    }

    public static HashMap<String,String> loadWordsFromBucketFile(Context context, String filterValue){
        HashMap<String,String> wordsMap;
        try {
            // Resolves to "buckets/<filterValue>.json" under the app-private "flutter" directory.
            File bucketFile = new File(context.getDir("flutter", Context.MODE_PRIVATE), "/buckets/" + filterValue + ".json");
            FileInputStream fin = new FileInputStream(bucketFile);
            FileChannel channel = fin.getChannel();
            // Maps the whole file read-only and decodes it with the platform default charset,
            // which is UTF-8 on Android.
            MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            String contents = Charset.defaultCharset().decode(buffer).toString();
            fin.close();
            channel.close();
            JSONObject json = new JSONObject(contents);
            JSONArray wordList = json.getJSONArray("Words");

            wordsMap = new HashMap<>();


            for (int i = 0; i < wordList.length(); i++) {
                JSONObject obj = wordList.getJSONObject(i);
                wordsMap.put(obj.getString("Word"),obj.getString("Meaning"));
            }
            writeLog("Successfully got list of "+ filterValue +" words",context, false);
            return wordsMap;
        } catch (FileNotFoundException e) {
            writeLog(e.toString(), context, false);
            e.printStackTrace();
            return null;
        } catch(Exception e) {
            writeLog(e.toString(), context, false);
            e.printStackTrace();
            return null;
        }
    }

    public static HashMap<String,String> loadWordsByDifficulty(String filename,Context context,String filterValue){
        HashMap<String,String> wordsMap;
        try {
            Log.i("Filename : ", filename);
            Log.i("Difficulty : ", filterValue);
            filterValue = filterValue.toLowerCase();
            JSONObject json = new JSONObject(readAssetFile(filename, context));
            JSONArray wordList = json.getJSONArray("Words");

            wordsMap = new HashMap<>();

            for (int i = 0; i < wordList.length(); i++) {
                JSONObject obj = wordList.getJSONObject(i);

                // The stored level is compared exactly with the lowercased filter, so "Easy"
                // matches an entry of "easy" but never "Easy".
                if (obj.getString("DifficultyLevel").equals(filterValue)){

                    wordsMap.put(obj.getString("Word"),obj.getString("Meaning"));
                }
            }

            writeLog("Successfully got list of "+ filterValue +" words, count: " + wordsMap.size(), context, false);
            return wordsMap;
        } catch (JSONException e) {
            writeLog(e.toString(), context, false);
            e.printStackTrace();
            return null;
        }
    }

    public static HashMap<String,String> loadWordsBySmallBucket(String filename,Context context,String filterValue){
        HashMap<String,String> wordsMap;
        Log.i("Filename : ", filename);
        try {
            JSONObject json = new JSONObject(readAssetFile(filename, context));
            JSONArray wordList = json.getJSONArray("Words");


            wordsMap = new HashMap<>();
            String bucketName;

            boolean inBucket;

            for (int i = 0; i < wordList.length(); i++) {
                inBucket = false;
                JSONObject obj = wordList.getJSONObject(i);

                // Unlike the "Commonly Used" match, names here are compared exactly and
                // case-sensitively against the filter.
                JSONArray smallBucketList = obj.getJSONArray("SmallBuckets");
                for (int j = 0; j < smallBucketList.length(); j++){
                    bucketName = smallBucketList.getString(j);
                    if (bucketName.equals(filterValue)){
                        inBucket = true;
                        break;
                    }
                }

                if (inBucket){
                    wordsMap.put(obj.getString("Word"),obj.getString("Meaning"));
                }
            }
            Log.i("bucketList:", wordsMap.toString());
            writeLog("Successfully got list of "+ filterValue +" words", context, false);

            return wordsMap;
        } catch (JSONException e) {
            writeLog(e.toString(), context, false);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the same "bucket" array as loadWordsByCommonlyUsed, but the match is exact and
     * case-sensitive, so "Travel" does not match "travel".
     */
    public static HashMap<String,String> loadWordsByTopic(String filename,Context context,String filterValue){
        HashMap<String,String> wordsMap;
        try {
            JSONObject json = new JSONObject(readAssetFile(filename, context));
            JSONArray wordList = json.getJSONArray("Words");

            wordsMap = new HashMap<>();
            String bucketName;

            boolean inBucket;

            for (int i = 0; i < wordList.length(); i++) {
                inBucket = false;
                JSONObject obj = wordList.getJSONObject(i);
                JSONArray bucketList = obj.getJSONArray("bucket");
                for (int j = 0; j < bucketList.length(); j++){
                    bucketName = bucketList.getString(j);
                    if (bucketName.equals(filterValue)){
                        inBucket = true;
                        break;
                    }
                }

                if (inBucket){
                    wordsMap.put(obj.getString("Word"),obj.getString("Meaning"));
                }
            }
            Log.i("topciList:", wordsMap.toString());
            writeLog("Successfully got list of "+ filterValue +" words", context, false);
            return wordsMap;

        } catch (JSONException e) {
            writeLog(e.toString(), context, false);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sizes the buffer from available(), fills it with one read call and decodes the bytes as
     * UTF-8. Returns null when opening or reading the asset throws.
     */
    public static String readAssetFile(String filename, Context context)  {
        try{
            InputStream is = context.getAssets().open(filename);
            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            String json = new String(buffer, "UTF-8");
            writeLog("Successfully opened "+ filename + " json", context, false);
            return json;
        }
        catch(IOException ex){
            ex.printStackTrace();
            writeLog(ex.toString(), context, false);
            return null;
        }
    }
    /**
     * Same as writeLog except that the file is opened without append, so log.txt is truncated and
     * keeps only the newest line.
     */
    public static void overwriteLog(String log, Context context, boolean isDebugMode){
        if (!isDebugMode){
            Log.i("Log", log);
            return;
        }
        File logFile;
        String dateNow = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
        String timeNow = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
        File directory = context.getDir("flutter",Context.MODE_PRIVATE);
        logFile = new File(directory, "log.txt");
        if(!logFile.exists()) {
            try {
                logFile.createNewFile();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        try{
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, false));
            buf.append(dateNow + " " + timeNow + " " + log);
            buf.newLine();
            buf.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

    }
    /**
     * Tapping the notification opens MainActivity, and auto-cancel removes it after the tap. Any
     * exception, such as a missing notification service, is swallowed.
     */
    public static void showNotification(Context context, String title, String message){
        try {
            //Create the intent that’ll fire when the user taps the notification//

            int sdkVersion = Build.VERSION.SDK_INT;
            PendingIntent pendingIntent = null;
            // From Android 12 a PendingIntent must state its mutability, so FLAG_MUTABLE is used
            // there. Older versions use FLAG_ONE_SHOT, which lets the intent fire only once.
            if (sdkVersion >= Build.VERSION_CODES.S){
                pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_MUTABLE);
            }
            else{
                pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_ONE_SHOT);
            }
            //Build notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.logo)
                    .setContentTitle(title)
                    .setContentText(message);
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification channels are required from Android 8. Creating a channel whose id
            // already exists does not add a second one, so calling this on every notification is
            // harmless.
            if(sdkVersion >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("Your_channel_id", "Channel human readable title", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
                builder.setChannelId("Your_channel_id");
            }
            // Every notification uses id 1, so a new one replaces the previous one rather than
            // stacking.
            notificationManager.notify(1, builder.build());
        }
        catch (Exception e){
            //Nothing
        }

    }
    /**
     * Posts userId, purchaseToken and subscriptionId as form fields, sending empty strings for any
     * that are not stored. The URL comes from preferences, with a built-in default. enqueue
     * returns at once, and the callback later runs on an OkHttp worker thread, writing through the
     * editor captured here.
     */
    public static void verifyPurchase(Context context){
        SharedPreferences preferences = context.getSharedPreferences("FlutterSharedPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        String userId = preferences.getString(PrefKeys.userIdKey, "");
        String purchaseToken = preferences.getString(PrefKeys.purchaseTokenKey, "");
        String subscriptionId = preferences.getString(PrefKeys.purchasedProductIdKey, "");

        OkHttpClient client = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .add("purchaseToken", purchaseToken)
                .add("subscriptionId", subscriptionId)
                .build();

        Request requestObj = new Request.Builder()
                .url(preferences.getString(PrefKeys.verifyPurchaseUrlKey, "https://verify.example/api/v1/verifypurchase"))
                .post(formBody)
                .build();


        client.newCall(requestObj).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("Error", "failed in callback");
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body can be read only once, so it is kept as a string for both the log
                    // and the JSON parse.
                    String responseBody = response.body().string();
                    // Read data in the worker thread
                    Log.i("Server Response", responseBody + " was received.");

                    // Non-2xx responses change nothing, leaving isPremium and the timestamp as
                    // they were.
                    if (response.isSuccessful()) {
                        JSONObject respJson = new JSONObject(responseBody);
                        String subscriptionStatus = respJson.getString("status");

                        // Example: status "ACTIVE" is not in the list, so premium is set to true;
                        // "EXPIRED" sets it to false and shows the expiry notification. A body
                        // without "status" throws JSONException, and nothing is written.
                        if (!Arrays.asList(expiredStatuses).contains(subscriptionStatus)) {
                            editor.putBoolean(PrefKeys.isPremiumKey, true);

                        }
                        else {
                            editor.putBoolean(PrefKeys.isPremiumKey, false);
                            // Subscription is no longer valid: revoke premium and notify the user
                            WallpaperUtils.showNotification(context, "Your Prepaid Plan has Expired", "Please select a premium bucket and set wallpaper button to extend full access to the app.");
                        }
                        // Stored in seconds to match the receiver's 86400-second comparison, and
                        // only after a successful, parsed response.
                        editor.putLong(PrefKeys.lastVerifyTimestampKey, System.currentTimeMillis() / 1000);
                        editor.commit();
                    } else {
                        Log.i("Unexpected code ", response.toString());
                    }
                } catch (JSONException e){
                    WallpaperUtils.writeLog(e.toString(), context, false);
                    e.printStackTrace();
                }
                catch (IOException e) {
                    WallpaperUtils.writeLog("Server Response: " + e.toString(), context, false);
                }

            }
        });
    }

}
