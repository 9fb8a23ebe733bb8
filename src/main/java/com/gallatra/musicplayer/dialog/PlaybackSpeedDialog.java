/*
 * Shows a titled list of the speed strings from a resource array and, on a tap, parses the tapped
 * string as a float and hands it to the hosting activity through SpeedChangeListener. The activity
 * must implement that interface, because the cast at click time is unchecked and fails otherwise.
 */
package com.gallatra.musicplayer.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.audiosmaxs.videoplayer.R;

// A list of speeds; the chosen one goes to the activity that shows the dialog.
public class PlaybackSpeedDialog extends DialogFragment {

    public interface SpeedChangeListener {
        void onPlaybackSpeedChanged(float speed);
    }

    public static PlaybackSpeedDialog newInstance() {
        return new PlaybackSpeedDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Every entry must parse with Float.parseFloat; the tapped row's text, such as "2.0",
        // becomes 2.0f, and a non-numeric entry would throw when tapped.
        final String[] speeds = getResources().getStringArray(R.array.playback_speeds);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.playback_speed)
                .setItems(speeds, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((SpeedChangeListener) getActivity()).onPlaybackSpeedChanged(Float.parseFloat(speeds[which]));
                    }
                })
                .create();
    }
}
