/*
 * Advances the user's word counters on screen broadcasts and may trigger a background subscription
 * check at most once a day. Each call reads counters and settings from the
 * FlutterSharedPreferences store. In non-periodic mode every screen-off advances one word. In
 * periodic mode a screen-on advances one word only once the configured number of seconds has
 * passed since the last advance. Counters move only when the current bucket is not premium or the
 * user is premium. Writes are committed together, and any exception is logged through
 * WallpaperUtils.writeLog.
 */
package com.velvator.IELTSEnglishLiveWallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class ScreenStateReceiver extends BroadcastReceiver {
    final String elementCountKey = "elementcount";
    final String isPeriodicKey = "flutter.isPeriodic";
    final String periodicFrequencyKey = "flutter.PeriodicFrequency";
    final String previousTimestampKey = "flutter.PreviousTimestamp";
    final String wordsCompletedKey = "WordsCompleted";
    final String currentBucketWordsCountKey = "flutter.currentBucketWordsCount";

    /**
     * Refreshed from preferences on each onReceive. The catch block uses whatever value the field
     * holds when the exception occurs, which is false on a fresh instance if the failure comes
     * before it is read.
     */
    boolean debugMode = false;

    /**
     * Runs on the plain thread started in onReceive. verifyPurchase itself only queues an
     * asynchronous network call, so this thread ends quickly.
     */
    private static void startPurchaseVerification(Context context){
        WallpaperUtils.verifyPurchase(context);
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            SharedPreferences preferences = context.getSharedPreferences("FlutterSharedPreferences",
                    Context.MODE_PRIVATE);
            // Defaults to true, so with no stored setting the screen-on branch does the counting.
            boolean isPeriodic = preferences.getBoolean(PrefKeys.isPeriodicKey, true);
            String currentBucketName = preferences.getString(PrefKeys.currentBucketNameKey, "");
            long WordsCompleted = preferences.getLong(PrefKeys.currentBucketWordsCompletedKey, 0);
            // Used as the cycle length in both branches; it must be nonzero, since a stored 0
            // makes the modulo throw ArithmeticException, which the catch only logs.
            long currentBucketCount = preferences.getLong(PrefKeys.currentBucketCountKey, 4000);
            // Per-bucket counter kept beside the current-bucket counter; both are incremented
            // together on every advance.
            long bucketWordsCompleted = preferences.getLong(PrefKeys.bucketWordsCompletedKey(currentBucketName), 0);
            // Writes are staged on this editor and only committed inside the counting branches, so
            // nothing is stored when the gates below are not met.
            SharedPreferences.Editor edit = preferences.edit();

            long wordCount = preferences.getLong(PrefKeys.wordCountKey, 0);
            debugMode = preferences.getBoolean(PrefKeys.debugModeKey, false);

            boolean isPremium = preferences.getBoolean(PrefKeys.isPremiumKey, false);
            boolean currentIsPremium = preferences.getBoolean(PrefKeys.currentBucketIsPremiumKey, false);
            long lastVerifyTimestamp = preferences.getLong(PrefKeys.lastVerifyTimestampKey, 0);

            Log.i("Satus", String.valueOf(currentIsPremium));
            // Re-verify the subscription at most once a day
            if (currentIsPremium) {
                // Times are in seconds, so 86400 is one day. The default of 0 makes the first
                // check run at once. The timestamp is only updated by verifyPurchase after a
                // successful response, so a failed check is retried on the next broadcast.
                if (System.currentTimeMillis() / 1000 - lastVerifyTimestamp >= 86400) {
                    Log.i("Server", "Created new thread and calling server");
                    new Thread(() -> startPurchaseVerification(context)).start();
                }
            }


            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
                if (!isPeriodic){
                    // Equivalent to "not a premium bucket, or the user is premium": a free bucket
                    // always counts, a premium bucket counts only for premium users.
                    if ((currentIsPremium && isPremium) || (!currentIsPremium)) {
                        // Checked before incrementing, so the notification fires for the count
                        // already reached. With 4000 per cycle and 8000 completed it reports 2
                        // cycles. At 0 completed the cycle count is 0 and nothing is shown.
                        if (WordsCompleted % currentBucketCount == 0) {
                            long completedCycles = WordsCompleted / currentBucketCount;
                            if (completedCycles!=0) {
                                WallpaperUtils.showNotification(context, "Congratulations !!!", "You have completed " + (completedCycles) + " cycles");
                            }
                        }


                        edit.putLong(PrefKeys.wordCountKey, wordCount + 1);
                        WallpaperUtils.writeLog("ScreenStateReceiver.onReceive: Word counter incremented.", context, debugMode);

                        edit.putLong(PrefKeys.currentBucketWordsCompletedKey, WordsCompleted+1);
                        edit.putLong(PrefKeys.bucketWordsCompletedKey(currentBucketName), bucketWordsCompleted+1);

                        // commit writes synchronously, so the new counts are stored before the
                        // broadcast returns.
                        edit.commit();

                        WallpaperUtils.writeLog("State: screen turned off", context, debugMode);
                    }

                }
            }

            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                if (isPeriodic){
                    if ((currentIsPremium && isPremium) || (!currentIsPremium)) {
                        // Unlike the screen-off branch, zero is excluded here before dividing, so
                        // a fresh counter never reaches the notification.
                        if (WordsCompleted!=0 && WordsCompleted % currentBucketCount == 0) {
                            long completedCycles = WordsCompleted / currentBucketCount;
                            if (completedCycles!=0) {
                                WallpaperUtils.showNotification(context, "Congratulations !!!", "You have completed " + (completedCycles) + " cycles");
                            }
                        }

                        long periodicFrequency = preferences.getLong(PrefKeys.periodicFrequencyKey, 0);
                        long timestampNow = (System.currentTimeMillis() / 1000);
                        // Defaults to the current time, so with no stored timestamp the difference
                        // is 0. With the frequency default of 0, that still advances a word.
                        long previousTimestamp = preferences.getLong(PrefKeys.previousTimestampKey, timestampNow);


                        Log.i("Periodicity:", String.valueOf(isPeriodic));
                        Log.i("Periodicity:", String.valueOf(periodicFrequency));
                        // Example: frequency 3600, previous 1000, now 4700 gives 3700 >= 3600, so
                        // one word is added and 4700 is stored. At now 4500 the gap is 3500 and
                        // nothing changes.
                        if (timestampNow - previousTimestamp >= periodicFrequency) {
                            edit.putLong(PrefKeys.wordCountKey, wordCount + 1);
                            WallpaperUtils.writeLog("ScreenStateReceiver.onReceive: Word counter incremented.", context, debugMode);

                            edit.putLong(PrefKeys.currentBucketWordsCompletedKey, WordsCompleted + 1);
                            edit.putLong(PrefKeys.bucketWordsCompletedKey(currentBucketName), bucketWordsCompleted + 1);

                            // Stored only when a word advances, so the interval runs from the last
                            // advance rather than from the last screen-on.
                            edit.putLong(PrefKeys.previousTimestampKey, timestampNow);

                            edit.commit();

                        }
                    }
                    Log.i("State: ", "screen turned on");

                }
            }

        }
        catch (Exception e){
            WallpaperUtils.writeLog("ScreenStateReceiver.onReceive: Error ->" + e.toString(), context, debugMode);
        }

    }



}
