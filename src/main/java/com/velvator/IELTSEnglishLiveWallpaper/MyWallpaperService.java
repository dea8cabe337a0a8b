/*
 * Draws a vocabulary word and its meaning onto an Android live wallpaper, over either a solid
 * color or a chosen image. onCreateEngine reads display settings and a word list from a
 * preferences file, writes the list size back into preferences, shuffles the word keys and then
 * builds the engine. The service fields it sets are shared by, and read from, every engine it
 * creates. The engine draws one frame each time drawRunnable is posted: it picks the word from a
 * count kept in preferences, builds a bitmap through prepareColorWallpaper or
 * prepareImageWallpaper, and posts it to the surface. Drawing errors are caught and logged rather
 * than thrown.
 */
package com.velvator.IELTSEnglishLiveWallpaper;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class MyWallpaperService extends WallpaperService{

    /**
     * The service is its own Context; it is used for preferences, word loading, asset fonts and
     * logging.
     */
    private Context context = this;

    /**
     * Overwritten from preferences in onCreateEngine; until then every logging call receives
     * false.
     */
    boolean debugMode =
            false; // Enables debug logging

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Keys of wordMap in shuffled order; drawFrame indexes this list modulo wordCount.
     */
    ArrayList<String> wordKeys;
    private HashMap<String, String> wordMap;
    /**
     * Size of wordKeys at load time; zero makes the modulo in drawFrame throw ArithmeticException,
     * which its catch only logs.
     */
    int wordCount;

    String imagePath;
    String bucket;
    /**
     * Both colors are 9-character strings with the alpha pair last; the prepare methods reorder
     * them to "#AARRGGBB" before Color.parseColor.
     */
    String backgroundColor;
    String textColor;
    int fontSize;
    String fontFamily;
    /**
     * Set by the font switch in the prepare methods and kept between frames; an unlisted family
     * keeps the previous typeface, or null (the default font) on the first draw.
     */
    Typeface typeface;
    String filter;

    @Override
    public WallpaperService.Engine onCreateEngine(){

        // Settings are read only here, so a change in preferences shows up only when a new engine
        // is created.
        prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        imagePath = prefs.getString(PrefKeys.wallpaperImagePathKey, "");

        backgroundColor = prefs.getString(PrefKeys.wallpaperColorKey, "#000000FF");
        textColor = prefs.getString(PrefKeys.textColorKey, "#000000FF");

        String receivedFontSize = prefs.getString(PrefKeys.textFontSizeKey, "18");
        // parseInt throws NumberFormatException for a non-numeric stored size, and nothing here
        // catches it, so it leaves onCreateEngine.
        fontSize = Integer.parseInt(receivedFontSize);

        fontFamily = prefs.getString(PrefKeys.textFontFamilyKey, "roboto");

        debugMode = prefs.getBoolean(PrefKeys.debugModeKey, false);

        filter = prefs.getString(PrefKeys.bucketFilterCategoryKey,"None");
        bucket = prefs.getString(PrefKeys.currentBucketNameKey, "All");
        Log.i("Filter:",filter);
        Log.i("Bucket:",bucket);

        // Only the filter value "Small" reads smallbuckets.json; every other value, including the
        // default "None", reads wordslist.json.
        wordMap = filter.equals("Small") ? WallpaperUtils.loadWordsByFilter(filter, bucket, "smallbuckets.json", context) : WallpaperUtils.loadWordsByFilter(filter, bucket, "wordslist.json", context);
        wordKeys = new ArrayList<>();

        // Keys are copied into a list so they can be indexed by position and shuffled; HashMap
        // iteration order carries no meaning.
        for (String key : wordMap.keySet()) {
            wordKeys.add(key);
        }
        wordCount = wordKeys.size();

        // Stores the loaded count as both the current bucket total and the per-bucket total, and
        // resets completed words to zero; commit writes synchronously before the engine exists.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PrefKeys.currentBucketCountKey,wordCount);
        editor.putLong(PrefKeys.currentBucketWordsCompletedKey,0);
        editor.putLong(PrefKeys.bucketWordsCountKey(bucket), wordCount);
        editor.commit();

        // The shuffle runs on every engine creation, so the same stored count can map to a
        // different word after the engine is recreated.
        Collections.shuffle(wordKeys);

        WallpaperUtils.writeLog("MyWallpaperService.onCreateEngine called", context, debugMode);

        return new MyWallpaperEngine();

    }

    // Wallpaper engine
    private class MyWallpaperEngine extends WallpaperService.Engine{

        /**
         * The no-argument Handler binds to the looper of the thread that constructs the engine, so
         * every draw runs on that thread.
         */
        private final Handler handler = new Handler();
        ScreenStateReceiver screenReceiver = new ScreenStateReceiver();

        /**
         * All field initializers, including drawRunnable declared below, run before this body, so
         * the runnable posted here is not null.
         */
        public MyWallpaperEngine()
        {
            //Start word appearance
            handler.post(drawRunnable);
        }

        /**
         * Draws exactly one frame and never reposts itself; another frame appears only when
         * something posts it again.
         */
        private final Runnable drawRunnable = new Runnable(){
            @Override
            public void run() {
                WallpaperUtils.writeLog("MyWallpaperEngine.run: Draw method called", context, debugMode);
                drawFrame();
            }
        };

        private void drawFrame(){
            SurfaceHolder holder = getSurfaceHolder();
            // wordCountKey is read on every draw but not written in this class. For example, with
            // 40 words and a stored 41, currentCount is 42 and the index is 42 % 40 = 2.
            long wordCompleted = prefs.getLong(PrefKeys.wordCountKey,0);
            long currentCount = wordCompleted + 1;
            Canvas c = null;

            Bitmap bitmap;
            Paint paint;
            String word;
            String meaning;
            int width, height;

            try {

                // lockCanvas can return null when no surface is ready; getWidth then throws, the
                // catch logs it, and finally skips the unlock.
                c = holder.lockCanvas();
                width = c.getWidth();
                height = c.getHeight();

                Log.i("FilePath", imagePath);
                // The cast binds to currentCount before %, so the long is narrowed to int first.
                word = wordKeys.get((int) currentCount % wordCount);
                meaning = wordMap.get(word);

                word = word.trim();
                meaning = meaning.trim();

                // An empty path, which is also the preference default, selects the solid-color
                // wallpaper.
                if (imagePath.isEmpty()) {

                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bitmap = prepareColorWallpaper(bitmap,word, meaning);
                    paint = new Paint();

                } else {

                    Log.i("Canvas height,width:", String.valueOf(height) + " " + String.valueOf(width));

                    bitmap = loadImageBitmap();
                    // The image is scaled to the canvas height while keeping its aspect ratio,
                    // then cropped evenly on both sides. For example, a 2000x1000 image on a
                    // 1080x1920 canvas scales to 3840x1920, and cutVal = (3840-1080)/2 = 1380. If
                    // the scaled width is smaller than the canvas width, the image is scaled to
                    // the canvas width instead and cropped evenly at top and bottom.
                    int newWidth = (bitmap.getWidth() * height) / bitmap.getHeight();
                    int newHeight = newWidth < width ? (bitmap.getHeight() * width) / bitmap.getWidth() : height;
                    newWidth = Math.max(newWidth, width);
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
                    int cutVal = (newWidth-width)/2;
                    // When scaling to height, newHeight equals height and the vertical offset is
                    // 0; when scaling to width, newWidth was raised to width, so cutVal is 0 and
                    // only the vertical crop applies.
                    bitmap = Bitmap.createBitmap(scaledBitmap, cutVal, (newHeight-height)/2, width, height);
                    bitmap = prepareImageWallpaper(bitmap,word, meaning);
                    paint = new Paint();
                }

                // The bitmap is exactly canvas-sized after either branch, so it is drawn at the
                // origin without scaling.
                c.drawBitmap(bitmap, 0f, 0f, paint);
                c.save();

            } catch( Exception e ){
                WallpaperUtils.writeLog("MyWallpaperEngine.draw: error -> " + e.toString(), context, debugMode);
            } finally {
                if (c != null) {
                    holder.unlockCanvasAndPost(c);
                }
                // Clears any further queued copies of drawRunnable, such as those from repeated
                // visibility events, so they do not redraw the same frame.
                handler.removeCallbacks(drawRunnable);
                WallpaperUtils.writeLog("MyWallpaperEngine.draw: Draw completed", context, debugMode);

            }
        }

        /**
         * Fills the bitmap with the background color and then draws the word and the wrapped
         * meaning on top, sizing the text from the canvas area. It returns the same bitmap it was
         * given; after an exception, that bitmap is returned only partly drawn.
         */
        private Bitmap prepareColorWallpaper(Bitmap bitmap , String word, String meaning) {
            Paint paint = new Paint();
            Canvas canvas = new Canvas(bitmap);

            // This substring sits outside the try, so a background color shorter than 7 characters
            // throws here and reaches drawFrame's catch instead.
            Log.i("Background Color", backgroundColor.substring(0, 7));
            Log.i("Font Size", Integer.toString(fontSize));
            Log.i("FontFamily", fontFamily);

            try {
                switch (fontFamily) {
                    case "montserrat":
                        typeface = Typeface.createFromAsset(getAssets(), "fonts/montserrat.ttf");
                        break;
                    case "comfortaa":
                        typeface = Typeface.createFromAsset(getAssets(), "fonts/comfortaa.ttf");
                        break;
                    case "edutas":
                        typeface = Typeface.createFromAsset(getAssets(), "fonts/edutas.ttf");
                        break;
                    case "fingerpaint":
                        typeface = Typeface.createFromAsset(getAssets(), "fonts/fingerpaint.ttf");
                        break;
                    case "gluten":
                        typeface = Typeface.createFromAsset(getAssets(), "fonts/gluten.ttf");
                        break;
                    case "niconne":
                        typeface = Typeface.createFromAsset(getAssets(), "fonts/niconne.ttf");
                        break;
                    case "pacifico":
                        typeface = Typeface.createFromAsset(getAssets(), "fonts/pacifico.ttf");
                        break;
                    case "poppins":
                        typeface = Typeface.createFromAsset(getAssets(), "fonts/poppins.ttf");
                        break;
                    case "satisfy":
                        typeface = Typeface.createFromAsset(getAssets(), "fonts/satisfy.ttf");
                        break;
                    case "tangerine":
                        typeface = Typeface.createFromAsset(getAssets(), "fonts/tangerine.ttf");
                        break;
                    case "roboto":
                        typeface = Typeface.createFromAsset(getAssets(), "fonts/roboto.ttf");
                        break;
                }

                // Every color below goes from "#RRGGBBAA" to "#AARRGGBB": the default "#000000FF"
                // becomes "#FF000000", opaque black. A string shorter than 9 characters throws and
                // skips the rest of the drawing.
                paint.setTypeface(typeface);

                // Setting Background Color
                paint.setColor(Color.parseColor(backgroundColor.substring(0,1)+
                        backgroundColor.substring(7,9)+
                        backgroundColor.substring(1,7)));

                paint.setStyle(Paint.Style.FILL);
                // drawPaint covers the whole bitmap with the background color before any text is
                // drawn.
                canvas.drawPaint(paint);

                // Setting Text Color
                Log.i("textColor",textColor);
                paint.setColor(Color.parseColor(textColor.substring(0,1)+
                        textColor.substring(7,9)+
                        textColor.substring(1,7)));

                // Making Text more smooth
                paint.setAntiAlias(true);

                // Setting Font Size
                double screenSize = Math.sqrt(canvas.getWidth() * canvas.getHeight()) / 250;
                // screenSize is sqrt(width*height)/250. On a 1080x1920 canvas that is 1440/250 =
                // 5.76, so a font size of 18 gives a word size of (18+4)*5.76-8 = 118.72.
                paint.setTextSize((float) ((fontSize + 4) * screenSize) - 8);
                paint.setTextAlign(Paint.Align.CENTER);
                // The baseline sits at height/3.2, which is 600 on a 1920-pixel-tall canvas, above
                // the meaning block.
                canvas.drawText(word, (canvas.getWidth()) / 2f, ((canvas.getHeight()) / 2f) / 1.6f, paint);

                // Leaves a margin that grows with screen size: 1080 - (int)(15*5.76) = 1080 - 86 =
                // 994.
                int textWidth = canvas.getWidth() - (int) (15 * screenSize);
                StaticLayout sl;

                //TextPaint used for smooth text & setting Font Size
                TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                tp.setTypeface(typeface);
                // The meaning uses a smaller size than the word; for size 18 on 1080x1920 that is
                // 18*5.76-12 = 91.68.
                tp.setTextSize((float) (fontSize * screenSize) - 12);
                tp.setColor(Color.parseColor(textColor.substring(0,1)+
                        textColor.substring(7,9)+
                        textColor.substring(1,7)));

                // Making Text more smooth
                tp.setAntiAlias(true);

                // StaticLayout wraps the meaning into lines no wider than textWidth and centers
                // each line within that width.
                sl = new StaticLayout(meaning, tp, textWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);

                // textWidth / 2 is integer division, so on 1080x1920 the offsets are 540-497 = 43
                // and 1920/2.5 = 768; the translate moves the layout's top-left corner there.
                float offsetX = (float) bitmap.getWidth() / 2 - textWidth / 2;
                float offsetY = (float) bitmap.getHeight() / 2.5f;
                canvas.save();
                canvas.translate(offsetX, offsetY);
                sl.draw(canvas);

                WallpaperUtils.writeLog("MyWallpaperEngine.prepareColorWallpaper: Color Wallpaper prepared", context, debugMode);

            }
            catch(Exception e){
                WallpaperUtils.writeLog("MyWallpaperEngine.prepareColorWallpaper: error -> " + e.toString(), context, debugMode);
            }

            return bitmap;

        }

        /**
         * Returns the image decoded from imagePath as a mutable bitmap.
         */
        private Bitmap loadImageBitmap() {
            Bitmap bitmap;
            if (imagePath == null) {
                Log.i("Error","No image selected");
                return Bitmap.createBitmap(0,0, Bitmap.Config.ARGB_8888);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable  = true;
            // decodeFile returns null for a missing or undecodable file; the scaling in drawFrame
            // then throws NullPointerException, which is caught and logged.
            bitmap = BitmapFactory.decodeFile(imagePath, options);
            WallpaperUtils.writeLog("Image Bitmap prepared", context, debugMode);
            return bitmap;
        }

        /**
         * Same text layout, sizes and positions as prepareColorWallpaper, but with no background
         * fill, so the word and meaning are drawn straight over the cropped image.
         */
        private Bitmap prepareImageWallpaper(Bitmap bitmap, String word, String meaning) {
            Paint paint = new Paint();
            Canvas canvas = new Canvas(bitmap);

            Log.i("FontFamily",fontFamily);

            try {

                switch (fontFamily) {
                    case "montserrat":
                        typeface = Typeface.createFromAsset(getAssets(), "fonts/montserrat.ttf");
                        break;
                    case "comfortaa":
                        typeface = Typeface.createFromAsset(getAssets(), "fonts/comfortaa.ttf");
                        break;
                    case "edutas":
                        typeface = Typeface.createFromAsset(getAssets(), "fonts/edutas.ttf");
                        break;
                    case "fingerpaint":
                        typeface = Typeface.createFromAsset(getAssets(), "fonts/fingerpaint.ttf");
                        break;
                    case "gluten":
                        typeface = Typeface.createFromAsset(getAssets(), "fonts/gluten.ttf");
                        break;
                    case "niconne":
                        typeface = Typeface.createFromAsset(getAssets(), "fonts/niconne.ttf");
                        break;
                    case "pacifico":
                        typeface = Typeface.createFromAsset(getAssets(), "fonts/pacifico.ttf");
                        break;
                    case "poppins":
                        typeface = Typeface.createFromAsset(getAssets(), "fonts/poppins.ttf");
                        break;
                    case "satisfy":
                        typeface = Typeface.createFromAsset(getAssets(), "fonts/satisfy.ttf");
                        break;
                    case "tangerine":
                        typeface = Typeface.createFromAsset(getAssets(), "fonts/tangerine.ttf");
                        break;
                    case "roboto":
                        typeface = Typeface.createFromAsset(getAssets(), "fonts/roboto.ttf");
                        break;
                }
                paint.setTypeface(typeface);
                Log.i("textColor",textColor);
                // The text color is reordered from "#RRGGBBAA" to "#AARRGGBB" here as well; a
                // short string throws and skips all the text.
                paint.setColor(Color.parseColor(textColor.substring(0,1)+
                        textColor.substring(7,9)+
                        textColor.substring(1,7)));

                paint.setAntiAlias(true);

                // Setting Font Size
                double screenSize = Math.sqrt(canvas.getWidth() * canvas.getHeight()) / 250;
                paint.setTextSize((float) ((fontSize + 4) * screenSize) - 8);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(word, (canvas.getWidth()) / 2f, ((canvas.getHeight()) / 2f) / 1.6f, paint);

                int textWidth = canvas.getWidth() - (int) (15 * screenSize);
                StaticLayout sl;

                //TextPaint used for smooth text & setting Font Size
                TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                tp.setTypeface(typeface);
                tp.setTextSize((float) (fontSize*screenSize) -12);
                tp.setColor(Color.parseColor(textColor.substring(0,1)+
                        textColor.substring(7,9)+
                        textColor.substring(1,7)));

                // Making Text more smooth
                tp.setAntiAlias(true);

                sl = new StaticLayout(meaning, tp, textWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);

                // The offsets match the color wallpaper, so text sits in the same place whichever
                // background is used.
                float offsetX = (float) bitmap.getWidth() / 2 - textWidth / 2;
                float offsetY = (float) bitmap.getHeight() / 2.5f;
                canvas.save();
                canvas.translate(offsetX, offsetY);
                sl.draw(canvas);

                WallpaperUtils.writeLog("MyWallpaperEngine.prepareImageWallpaper: Image Wallpaper prepared", context, debugMode);

            }
            catch(Exception e){
                WallpaperUtils.writeLog("MyWallpaperEngine.prepareImageWallpaper: error -> " + e.toString(), context, debugMode);
            }

            return bitmap;

        }

        /**
         * Screen on/off receivers are registered only for the real wallpaper, not for the preview
         * engine.
         */
        @Override
        public void onCreate(SurfaceHolder holder) {
            try {
                super.onCreate(holder);
                // initially we register screen ON & screen OFF receiver

                if (!isPreview()) {
                    // One receiver object is registered twice, each time with a filter for a
                    // single action.
                    registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
                    registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
                    Log.d("wallyt", "OnCreate Called");
                }
                WallpaperUtils.writeLog("MyWallpaperEngine.OnCreate Called", context, debugMode);
            }
            catch(Exception e ){
                WallpaperUtils.writeLog("MyWallpaperEngine.onCreate: error -> " + e.toString(), context, debugMode);
            }
        }

        /**
         * A preview engine never registered the receiver, so unregisterReceiver throws
         * IllegalArgumentException there; that exception is caught and logged, and super.onDestroy
         * still runs after the try.
         */
        @Override
        public void onDestroy() {
            try {
                if (screenReceiver != null) {
                    unregisterReceiver(screenReceiver);
                    WallpaperUtils.writeLog("MyWallpaperEngine.onDestroy: Receiver unregistered", context, debugMode);
                }
                else{
                    WallpaperUtils.writeLog("MyWallpaperEngine.onDestroy: Receiver is null", context, debugMode);
                }
            }
            catch(Exception e ){
                WallpaperUtils.writeLog("MyWallpaperEngine.onDestroy: error -> " + e.toString(), context, debugMode);
                Log.i("Exception", e.toString());
            }
            super.onDestroy();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            try {
                super.onSurfaceDestroyed(holder);
                // Removing queued draws keeps drawFrame from running after the surface is gone.
                handler.removeCallbacks(drawRunnable);
                WallpaperUtils.writeLog("MyWallpaperEngine.onSurfaceDestroyed: Surface Destroyed", context, debugMode);
            }
            catch(Exception e ){
                WallpaperUtils.writeLog("MyWallpaperEngine.onSurfaceDestroyed: error -> " + e.toString(), context, debugMode);

            }
        }

        /**
         * Becoming visible draws one frame using the count stored at that moment; becoming hidden
         * cancels any queued draw.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
            try {
                super.onVisibilityChanged(visible);
                if (visible) {
                    WallpaperUtils.writeLog("MyWallpaperEngine.onVisibilityChanged: Visibility changed : Visible", context, debugMode);
                    handler.post(drawRunnable);
                } else {
                    WallpaperUtils.writeLog("MyWallpaperEngine.onVisibilityChanged: Visibility changed : Not visible", context, debugMode);
                    handler.removeCallbacks(drawRunnable);
                }
            }
            catch(Exception e ){
                WallpaperUtils.writeLog("MyWallpaperEngine.onVisibilityChanged: error -> " + e.toString(), context, debugMode);

            }
        }

    }

}
