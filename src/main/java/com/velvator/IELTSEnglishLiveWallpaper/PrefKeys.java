/*
 * Holds the key strings used to read and write settings, bucket progress, user and subscription
 * values in the FlutterSharedPreferences store, each with a "flutter." prefix. Two helpers build
 * per-bucket keys from a bucket name.
 */
package com.velvator.IELTSEnglishLiveWallpaper;

public class PrefKeys {

    static String wallpaperColorKey = "flutter.design.wallpaper.color";
    static String wallpaperImagePathKey = "flutter.design.wallpaper.imagePath";

    static String textColorKey = "flutter.design.text.color";
    static String textFontSizeKey = "flutter.design.text.font.size";
    static String textFontFamilyKey = "flutter.design.text.font.family";

    static String bucketFilterCategoryKey = "flutter.bucket.filter.category";
    static String currentBucketNameKey = "flutter.bucket.current.name";
    static String currentBucketWordsCompletedKey = "flutter.bucket.current.wordsCompleted";
    static String currentBucketCountKey = "flutter.bucket.current.count";
    static String currentBucketIsPremiumKey = "flutter.bucket.current.isPremium";

    /**
     * Builds the per-bucket completed-word key by inserting the name between fixed parts, so
     * "verbs" gives "flutter.bucket.verbs.wordsCompleted".
     */
    static String bucketWordsCompletedKey(String currentBucketName){
        return ("flutter.bucket." + currentBucketName + ".wordsCompleted");

    }

    /**
     * Same pattern as the completed-word key, so "verbs" gives "flutter.bucket.verbs.wordsCount".
     */
    static String bucketWordsCountKey(String currentBucketName){
        return ("flutter.bucket." + currentBucketName + ".wordsCount");

    }

    static String isPeriodicKey = "flutter.settings.isPeriodic";
    static String periodicFrequencyKey = "flutter.settings.periodicFrequency";
    /**
     * Holds a time in seconds since the epoch, written by the receiver when it advances a word in
     * periodic mode.
     */
    static String previousTimestampKey = "flutter.settings.previousTimestamp";

    static String wordCountKey = "flutter.word.count";
    static String userIdKey = "flutter.user.userId";
    static String purchaseTokenKey = "flutter.user.purchaseToken";
    static String purchasedProductIdKey = "flutter.user.purchased.productId";
    static String debugModeKey = "flutter.developer.debugMode";
    /**
     * Seconds since the epoch of the last successful verification response.
     */
    static String lastVerifyTimestampKey = "flutter.subscriptions.verifyPurchase.last.timestamp";
    static String isPremiumKey = "flutter.subscriptions.user.isPremium";
    /**
     * verifyPurchase reads the endpoint from this key and falls back to a built-in address when it
     * is absent.
     */
    static String verifyPurchaseUrlKey = "flutter.subscriptions.verifyPurchase.url";




}
