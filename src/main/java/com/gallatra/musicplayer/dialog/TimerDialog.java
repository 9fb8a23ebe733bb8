/*
 * Shows the sleep-timer choices as a list and, on a tap, writes the chosen countdown into the
 * default shared preferences, then notifies the hosting activity, which must implement
 * TimerChangeListener. The listener takes no arguments, so the activity learns the new state only
 * by reading those preferences back after the write.
 */
package com.gallatra.musicplayer.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.audiosmaxs.videoplayer.R;
import com.gallatra.musicplayer.utils.TimeUtils;

// A list of sleep times. The choice is stored as the activity reads it: the start time in ms
// and the countdown in minutes, or 0, 0 and disabled for off.
public class TimerDialog extends DialogFragment {

    public interface TimerChangeListener {
        void onSleepTimerChanged();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // timer_minutes is read by the same index as the timer_options labels, so the two arrays
        // must keep the same length and order.
        final int[] minutes = getResources().getIntArray(R.array.timer_minutes);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.action_timer)
                .setItems(R.array.timer_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean enabled = minutes[which] > 0;
                        // apply() updates the in-memory preferences at once, even though the disk
                        // write happens later, so the listener called next already reads the new
                        // values.
                        TimeUtils.getPreferences(getActivity()).edit()
                                .putLong("pref_video_start_timer", enabled ? System.currentTimeMillis() : 0)
                                .putInt("pref_video_time_countdown", minutes[which])
                                .putBoolean("pref_enable_video_timer", enabled)
                                .apply();
                        ((TimerChangeListener) getActivity()).onSleepTimerChanged();
                    }
                })
                .create();
    }
}
