package com.velvator.IELTSEnglishLiveWallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the host's side of a wallpaper engine under Robolectric, whose own surface holder
 * gives no canvas and whose isPreview() throws: every lockCanvas() draws into a new 1080x1920
 * bitmap, kept in {@link #frame}, and the engine is never a preview.
 */
@Implements(WallpaperService.Engine.class)
public class ShadowEngine {

    /**
     * Holds the canvas bitmap from the latest lockCanvas call. It is static and shared, so tests
     * reset it.
     */
    static Bitmap frame;

    @Implementation
    protected SurfaceHolder getSurfaceHolder() {
        // Every other holder method returns null. A caller of one with a primitive result, such as
        // isCreating(), gets a NullPointerException from the proxy.
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas")
                        ? new Canvas(frame = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)) : null);
    }

    @Implementation
    protected boolean isPreview() {
        return false;
    }
}
