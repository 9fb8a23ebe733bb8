package com.gallatra.musicplayer.activity;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.audiosmaxs.videoplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

// Starts the player as another app would, on the file that -Dvideo names, and lets it play a
// few seconds: mvn test -Dtest=StartPlayer -Dvideo=<file> [-Dlength=<ms>]
@RunWith(RobolectricTestRunner.class)
public class StartPlayer {

    @Test
    public void play() {
        File video = new File(System.getProperty("video"));
        // The host's part: Robolectric's media reader reads no file, so it is told the length.
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, System.getProperty("length", "60000"));
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(video), "video/*");
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        System.out.println("title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        System.out.println("time: " + ((TextView) activity.findViewById(R.id.text_current_duration)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.text_duration)).getText());
        System.out.println("still open: " + !activity.isFinishing());
    }
}
