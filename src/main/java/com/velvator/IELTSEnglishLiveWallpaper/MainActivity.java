package com.velvator.IELTSEnglishLiveWallpaper;

import android.app.Activity;

/**
 * Stand-in for the app's settings screen, which is Flutter code that is not part of this project.
 * Every notification opens it.
 */
public class MainActivity extends Activity {
}
