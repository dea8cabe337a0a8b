/*
 * Loads a real preferences file and any bucket files into the app folders the service reads before
 * creating the engine, so even the first frame uses them. It then draws twice, hiding the engine
 * and sending screen off and on in between, and polls for a purchase check to finish before the
 * second draw. Nothing is asserted: the frames are saved and the counters, the premium flag and
 * the notifications are printed so a run can be judged by eye.
 */
package com.velvator.IELTSEnglishLiveWallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric plays the Android host that binds the wallpaper. It takes the
 * FlutterSharedPreferences file (-Dprefs) and a folder of bucket files (-Dbuckets, optional),
 * shows the wallpaper, turns the screen off and on, shows it again, and saves both frames as PNG
 * files in -Dout (target/frames by default).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperHost {

    @Test
    public void run() throws Exception {
        // The service is set up first because its context supplies the data folders below.
        MyWallpaperService service = Robolectric.setupService(MyWallpaperService.class);
        // getSharedPreferences("FlutterSharedPreferences") reads
        // shared_prefs/FlutterSharedPreferences.xml in the data folder, so copying the given file
        // there makes it the service's settings; the -Dprefs property is required, since new
        // File(null) throws NullPointerException.
        File prefsFile = new File(service.getDataDir(), "shared_prefs/FlutterSharedPreferences.xml");
        prefsFile.getParentFile().mkdirs();
        Files.copy(new File(System.getProperty("prefs")).toPath(), prefsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String buckets = System.getProperty("buckets", "");
        // An empty or absent -Dbuckets copies no bucket files.
        File[] bucketFiles = buckets.isEmpty() ? new File[0] : new File(buckets).listFiles();
        // getDir("flutter") gives the app_flutter folder; its buckets subfolder is where a
        // "Multiple" filter looks up a bucket by name, as WallpaperUtilsTest shows.
        File bucketDir = new File(service.getDir("flutter", Context.MODE_PRIVATE), "buckets");
        bucketDir.mkdirs();
        for (File bucketFile : bucketFiles) {
            Files.copy(bucketFile.toPath(), new File(bucketDir, bucketFile.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        File out = new File(System.getProperty("out", "target/frames"));
        out.mkdirs();

        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        // Made visible and then idled so the first frame is drawn before it is saved.
        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        save(new File(out, "frame1.png"));

        SharedPreferences prefs = service.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        // Kept so that a completed purchase check shows up as a changed timestamp.
        long lastVerify = prefs.getLong(PrefKeys.lastVerifyTimestampKey, 0);
        engine.onVisibilityChanged(false);
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // A premium bucket starts the purchase check on its own thread: give it a few seconds.
        for (int i = 0; i < 50 && prefs.getBoolean(PrefKeys.currentBucketIsPremiumKey, false)
                && prefs.getLong(PrefKeys.lastVerifyTimestampKey, 0) == lastVerify; i++) {
            // Waits at most 50 × 100 ms = 5 seconds, stopping early once the check has stored a
            // new timestamp or when the bucket is not premium and no check is expected.
            Thread.sleep(100);
        }
        // Shown again so the second frame reflects any word advanced by the screen broadcasts.
        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        save(new File(out, "frame2.png"));

        // Each key is read as a long, with 0 when it is absent.
        for (String key : new String[]{PrefKeys.wordCountKey, PrefKeys.currentBucketCountKey, PrefKeys.currentBucketWordsCompletedKey, PrefKeys.lastVerifyTimestampKey}) {
            System.out.println(key + " = " + prefs.getLong(key, 0));
        }
        System.out.println(PrefKeys.isPremiumKey + " = " + prefs.getBoolean(PrefKeys.isPremiumKey, false));
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " - " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        engine.onDestroy();
    }

    /**
     * Saves whatever the most recent lockCanvas drew into ShadowEngine.frame; PNG is lossless, so
     * the quality argument has no effect.
     */
    private static void save(File file) throws Exception {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            ShadowEngine.frame.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Saved " + file);
    }
}
