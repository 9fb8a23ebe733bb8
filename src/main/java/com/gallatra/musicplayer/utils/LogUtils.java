/*
 * Writes debug-level messages to logcat under one fixed tag.
 */
package com.gallatra.musicplayer.utils;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "VideoPlayer";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
