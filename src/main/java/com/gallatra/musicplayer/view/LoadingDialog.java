package com.gallatra.musicplayer.view;

import android.app.ProgressDialog;
import android.content.Context;

// An indeterminate spinner with a message, shown while the video opens.
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context, String message) {
        super(context);
        setIndeterminate(true);
        setMessage(message);
    }
}
