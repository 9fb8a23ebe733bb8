/*
 * Overrides screen brightness for one activity's window by rewriting its layout attributes.
 */
package com.gallatra.musicplayer.utils;

import android.app.Activity;
import android.view.WindowManager;

public class ScreenUtils {

    // Sets the brightness of this activity's window only (0..1).
    public static void setScreenBrightness(Activity activity, float brightness) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.screenBrightness = brightness;
        // Setting the params back is what applies the change.
        activity.getWindow().setAttributes(params);
    }
}
