package com.gallatra.musicplayer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

public class TimeUtils {

    // The app's preferences, where the sleep timer keys live.
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // 65000 -> 01:05, 3725000 -> 1:02:05
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    // A seek bar progress (0..100) to ms of the total. The product is taken in long.
    public static int progressToTime(int progress, int totalDuration) {
        return (int) ((long) progress * totalDuration / 100);
    }

    // The position as 0..100 of the total, 0 while the total is unknown.
    public static int getProgressPercentage(long current, long total) {
        return total > 0 ? (int) (current * 100 / total) : 0;
    }
}
