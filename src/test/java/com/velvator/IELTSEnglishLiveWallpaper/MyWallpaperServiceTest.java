/*
 * Drives MyWallpaperService under Robolectric and checks its start-up, drawing, word advancing,
 * notifications and purchase checks through three outputs: the SharedPreferences file it shares
 * with the test, the bitmap ShadowEngine captures on each lockCanvas, and the notifications it
 * posts. setUp writes a baseline of preferences before each test. startEngine then creates the
 * service and engine and drains the main looper so queued work has run. broadcast sends a screen
 * intent and drains the looper again. A test must commit any preference change before calling
 * either helper, and the purchase tests wait with time limits, polling the preferences or the mock
 * server, before asserting.
 */
package com.velvator.IELTSEnglishLiveWallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * ShadowEngine makes every lockCanvas draw into ShadowEngine.frame, and NATIVE graphics mode makes
 * drawing produce real pixels, so getPixel reads the colours the service drew.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyWallpaperServiceTest {

    /**
     * Color.parseColor reads #AARRGGBB, while the stored preference strings put alpha last, so
     * these are the stored colours reordered: "#1A237EFF" becomes "#FF1A237E".
     */
    private static final int BACKGROUND = Color.parseColor("#FF1A237E");
    private static final int TEXT = Color.parseColor("#FFFFEB3B");

    /**
     * Opened under the same name the service reads, so values written here are the service's
     * settings and values it writes back can be asserted.
     */
    private SharedPreferences prefs;
    /**
     * Set only by startEngine; broadcast and notifications need it, so they must run after
     * startEngine.
     */
    private MyWallpaperService service;

    @Before
    public void setUp() {
        // The baseline is a colour wallpaper (empty image path), the Topic filter on the
        // Environment bucket, and word advancing that is not periodic.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the values are in place before the engine reads them.
        prefs.edit()
                .putString(PrefKeys.wallpaperColorKey, "#1A237EFF")
                .putString(PrefKeys.textColorKey, "#FFEB3BFF")
                .putString(PrefKeys.wallpaperImagePathKey, "")
                .putString(PrefKeys.bucketFilterCategoryKey, "Topic")
                .putString(PrefKeys.currentBucketNameKey, "Environment")
                .putBoolean(PrefKeys.isPeriodicKey, false)
                .commit();
        // frame is static and outlives a test, so it is cleared here; the visibility test relies
        // on null meaning nothing has been drawn since.
        ShadowEngine.frame = null;
    }

    /**
     * Creating the engine with the shadow's surface holder and then draining the looper means the
     * first frame is drawn and the start-up values are stored before this returns.
     */
    private WallpaperService.Engine startEngine() {
        service = Robolectric.setupService(MyWallpaperService.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        idle();
        return engine;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idling after the send lets the receivers run before the caller asserts.
     */
    private void broadcast(String action) {
        service.sendBroadcast(new Intent(action));
        idle();
    }

    /**
     * Copies all width × height pixels (2,073,600 for a 1080x1920 frame) and looks for an exact
     * ARGB match, so only fully coloured pixels count, not blended text edges.
     */
    private static boolean hasPixel(Bitmap bitmap, int color) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int pixel : pixels) {
            if (pixel == color) return true;
        }
        return false;
    }

    /**
     * Reads what the service posted through the Robolectric shadow of its NotificationManager; the
     * list is empty when nothing was posted.
     */
    private List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /**
     * The Environment bucket holds 5 words in the data the service loads, and that count is stored
     * under both the current-bucket key and the per-bucket key, while the completed count of 7 set
     * here is reset to 0.
     */
    @Test
    public void startPublishesBucketCountAndResetsCompleted() {
        prefs.edit().putLong(PrefKeys.currentBucketWordsCompletedKey, 7).commit();
        startEngine();
        assertEquals(5, prefs.getLong(PrefKeys.currentBucketCountKey, -1));
        assertEquals(5, prefs.getLong(PrefKeys.bucketWordsCountKey("Environment"), -1));
        assertEquals(0, prefs.getLong(PrefKeys.currentBucketWordsCompletedKey, -1));
    }

    /**
     * The corner pixel (5,5) is expected to show only background, with the text colour appearing
     * somewhere in the frame, drawn in the font family set here.
     */
    @Test
    public void colourWallpaperDrawsStoredBackgroundAndTextColour() {
        prefs.edit().putString(PrefKeys.textFontFamilyKey, "pacifico").commit();
        startEngine();
        assertEquals(BACKGROUND, ShadowEngine.frame.getPixel(5, 5));
        assertTrue(hasPixel(ShadowEngine.frame, TEXT));
    }

    /**
     * With no image path and no stored colours, the corner pixel is expected to be opaque black.
     */
    @Test
    public void colourWallpaperIsDrawnBeforeImageAndColoursAreStored() {
        prefs.edit().remove(PrefKeys.wallpaperImagePathKey).remove(PrefKeys.wallpaperColorKey)
                .remove(PrefKeys.textColorKey).commit();
        startEngine();
        assertEquals(Color.BLACK, ShadowEngine.frame.getPixel(5, 5));
    }

    @Test
    public void imageWallpaperIsScaledToHeightAndCroppedToTheMiddle() throws Exception {
        // Red, green, blue stripes of 100, 200 and 100 pixels: scaled to 1920 high, the middle
        // 1080 pixels are all green.
        Bitmap image = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.RED);
        canvas.clipRect(100, 0, 300, 200);
        canvas.drawColor(Color.GREEN);
        // Written as a PNG to the cache folder; only its path is stored, so the service decodes
        // the image from that file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "image.png");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        prefs.edit().putString(PrefKeys.wallpaperImagePathKey, file.getPath()).commit();
        startEngine();
        // Scaling 200 to 1920 is a factor of 9.6, so the width becomes 3840 and green spans 960 to
        // 2880; the centred 1080 columns start at (3840 - 1080) / 2 = 1380 and end at 2460, all
        // inside the green stripe, so both the first and last columns of the frame are green.
        assertEquals(Color.GREEN, ShadowEngine.frame.getPixel(2, 5));
        assertEquals(Color.GREEN, ShadowEngine.frame.getPixel(1077, 1915));
        assertTrue(hasPixel(ShadowEngine.frame, TEXT));
    }

    @Test
    public void visibilityRedrawsTheCurrentWordAndHidingDropsPendingDraws() {
        WallpaperService.Engine engine = startEngine();
        // The frame drawn at start, kept as the reference for later redraws.
        Bitmap first = ShadowEngine.frame;

        // Cleared so any later draw shows up as a non-null frame.
        ShadowEngine.frame = null;
        // Showing and then hiding before the looper runs must leave nothing drawn: the hide drops
        // the draw the show queued.
        engine.onVisibilityChanged(true);
        engine.onVisibilityChanged(false);
        idle();
        assertNull(ShadowEngine.frame);
        // The same holds when the surface is destroyed after a show.
        engine.onVisibilityChanged(true);
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        idle();
        assertNull(ShadowEngine.frame);

        // A show with an unchanged word count must redraw a frame pixel-identical (sameAs) to the
        // first.
        engine.onVisibilityChanged(true);
        idle();
        assertTrue(first.sameAs(ShadowEngine.frame));
        // Raising the stored word count changes the word that is drawn, so the next frame differs
        // from the first.
        prefs.edit().putLong(PrefKeys.wordCountKey, prefs.getLong(PrefKeys.wordCountKey, 0) + 1).commit();
        engine.onVisibilityChanged(true);
        idle();
        assertFalse(first.sameAs(ShadowEngine.frame));
    }

    @Test
    public void screenOffAdvancesWordUntilEngineIsDestroyed() {
        // One screen off advances one word: the word count, the current-bucket completed count and
        // Environment's own completed count each go from 0 to 1, while screen on in non-periodic
        // mode changes nothing.
        WallpaperService.Engine engine = startEngine();
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(1, prefs.getLong(PrefKeys.wordCountKey, 0));
        assertEquals(1, prefs.getLong(PrefKeys.currentBucketWordsCompletedKey, 0));
        assertEquals(1, prefs.getLong(PrefKeys.bucketWordsCompletedKey("Environment"), 0));
        broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals(1, prefs.getLong(PrefKeys.wordCountKey, 0));

        // After onDestroy, screen broadcasts no longer advance the word.
        engine.onDestroy();
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(1, prefs.getLong(PrefKeys.wordCountKey, 0));
    }

    @Test
    public void screenOnAdvancesPeriodicWordOnlyAfterFrequency() {
        // Timestamps and the frequency are in seconds: with a frequency of 3600 and the previous
        // word only 60 seconds old, neither screen off nor screen on advances in periodic mode.
        long now = System.currentTimeMillis() / 1000;
        prefs.edit().putBoolean(PrefKeys.isPeriodicKey, true).putLong(PrefKeys.periodicFrequencyKey, 3600)
                .putLong(PrefKeys.previousTimestampKey, now - 60).commit();
        startEngine();
        broadcast(Intent.ACTION_SCREEN_OFF);
        broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals(0, prefs.getLong(PrefKeys.wordCountKey, 0));

        // Once the previous timestamp is an hour old, screen on advances one word and stamps the
        // previous timestamp with the current time.
        prefs.edit().putLong(PrefKeys.previousTimestampKey, now - 3600).commit();
        broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals(1, prefs.getLong(PrefKeys.wordCountKey, 0));
        assertEquals(1, prefs.getLong(PrefKeys.bucketWordsCompletedKey("Environment"), 0));
        assertTrue(prefs.getLong(PrefKeys.previousTimestampKey, 0) >= now);
    }

    @Test
    public void premiumBucketDoesNotAdvanceForUserWhoIsNotPremium() {
        // The verify timestamp is set to now, so no purchase request is due (as
        // purchaseCheckedWithinTheDayIsNotSentAgain shows), and the stored non-premium flag alone
        // must block advancing.
        prefs.edit().putBoolean(PrefKeys.currentBucketIsPremiumKey, true).putBoolean(PrefKeys.isPremiumKey, false)
                .putLong(PrefKeys.lastVerifyTimestampKey, System.currentTimeMillis() / 1000).commit();
        startEngine();
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(0, prefs.getLong(PrefKeys.wordCountKey, 0));
    }

    @Test
    public void completedCyclesPostNotificationThatOpensMainActivity() {
        // The first screen off takes the completed count to 1 and posts nothing; at 10 completed,
        // with the bucket's 5 words, that is 2 whole cycles, the number the expected text states.
        startEngine();
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertTrue(notifications().isEmpty());

        prefs.edit().putLong(PrefKeys.currentBucketWordsCompletedKey, 10).commit();
        broadcast(Intent.ACTION_SCREEN_OFF);
        Notification notification = notifications().get(0);
        assertEquals("Congratulations !!!", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You have completed 2 cycles", notification.extras.getString(Notification.EXTRA_TEXT));
        // The tap intent saved in the notification must name MainActivity as its component.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
    }

    /**
     * Queues a single response carrying the given status, points the verify URL at the mock
     * server, stores the purchase fields and marks the bucket premium, then starts the engine and
     * sends screen on so a check can be made.
     */
    private MockWebServer verificationServer(long lastVerify, String status) throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"status\":\"" + status + "\"}"));
        server.start();
        prefs.edit()
                .putBoolean(PrefKeys.currentBucketIsPremiumKey, true)
                .putLong(PrefKeys.lastVerifyTimestampKey, lastVerify)
                .putString(PrefKeys.verifyPurchaseUrlKey, server.url("/api/v1/verifypurchase").toString())
                .putString(PrefKeys.userIdKey, "user-1")
                .putString(PrefKeys.purchaseTokenKey, "token-1")
                .putString(PrefKeys.purchasedProductIdKey, "monthly")
                .commit();
        startEngine();
        broadcast(Intent.ACTION_SCREEN_ON);
        return server;
    }

    /**
     * Polls for up to 100 × 50 ms = 5 seconds until the verify timestamp is no longer 0, so
     * callers must start it at 0; on timeout it returns quietly and leaves failure to the
     * assertions.
     */
    private void awaitVerification() throws InterruptedException {
        for (int i = 0; i < 100 && prefs.getLong(PrefKeys.lastVerifyTimestampKey, 0) == 0; i++) {
            Thread.sleep(50);
        }
    }

    /**
     * The form body must carry userId, purchaseToken and subscriptionId in that order, with the
     * stored product id sent as subscriptionId; ACTIVE sets premium and a fresh verify timestamp,
     * and start plus screen on still make exactly one request.
     */
    @Test
    public void activePurchaseIsVerifiedOnceAndStoresPremium() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        MockWebServer server = verificationServer(0, "ACTIVE");
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("userId=user-1&purchaseToken=token-1&subscriptionId=monthly", request.getBody().readUtf8());
        awaitVerification();
        assertTrue(prefs.getBoolean(PrefKeys.isPremiumKey, false));
        assertTrue(prefs.getLong(PrefKeys.lastVerifyTimestampKey, 0) >= now);
        assertEquals(1, server.getRequestCount());
        server.shutdown();
    }

    /**
     * SUBSCRIPTION_EXPIRED must turn the stored premium flag from true to false and post the
     * plan-expired notification.
     */
    @Test
    public void expiredPurchaseRevokesPremiumAndNotifies() throws Exception {
        prefs.edit().putBoolean(PrefKeys.isPremiumKey, true).commit();
        MockWebServer server = verificationServer(0, "SUBSCRIPTION_EXPIRED");
        awaitVerification();
        assertFalse(prefs.getBoolean(PrefKeys.isPremiumKey, true));
        assertEquals("Your Prepaid Plan has Expired", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        server.shutdown();
    }

    /**
     * A check made an hour ago is recent enough that no request arrives within one second;
     * takeRequest returns null on timeout.
     */
    @Test
    public void purchaseCheckedWithinTheDayIsNotSentAgain() throws Exception {
        MockWebServer server = verificationServer(System.currentTimeMillis() / 1000 - 3600, "ACTIVE");
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
        server.shutdown();
    }
}
