// Stand-in for LibVLC's media player (see LibVLC.java). Nothing is decoded: the position runs on
// the system clock while playing, and events reach the listener later on the main looper.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;

public class MediaPlayer {

    public static class Event extends VLCEvent {
        public static final int Opening = 1;
        public static final int Playing = 2;
        public static final int Paused = 3;
        public static final int Stopped = 4;

        Event(int type) {
            super(type);
        }
    }

    public interface EventListener extends VLCEvent.Listener<MediaPlayer.Event> {
    }

    // How long opening the media takes before it plays.
    private static final long OPEN_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final IVLCVout vout = new IVLCVout();
    private final ArrayList<String> slaves = new ArrayList<>();
    private EventListener listener;
    private Media media;
    private boolean playing;
    // The position at startedAt (uptime ms), the moment the clock last (re)started.
    private long position, startedAt;
    private float rate = 1, scale;
    private String aspectRatio;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * The Playing event always follows a fixed 500 ms, whatever the media; in LibVLC it comes when
     * playback actually starts.
     */
    public void play() {
        send(Event.Opening);
        handler.postDelayed(started, OPEN_MILLIS);
    }

    public void pause() {
        position = getTime();
        playing = false;
        handler.removeCallbacks(started);
        handler.removeCallbacks(ended);
        send(Event.Paused);
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getTime() {
        long time = playing ? position + (long) ((SystemClock.uptimeMillis() - startedAt) * rate) : position;
        return getLength() > 0 ? Math.min(time, getLength()) : time;
    }

    public void setTime(long time) {
        position = time;
        restartClock();
    }

    public long getLength() {
        return media.length;
    }

    public void setRate(float rate) {
        position = getTime();
        this.rate = rate;
        restartClock();
    }

    public float getRate() {
        return rate;
    }

    /**
     * Aspect ratio and scale are only stored here; in LibVLC they change how the video output fits
     * the picture.
     */
    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public Media.VideoTrack getCurrentVideoTrack() {
        return media.videoTrack;
    }

    // Adds a subtitle file; false when the path is not a readable file.
    public boolean addSlave(int type, String path, boolean select) {
        // The type and select arguments are ignored, so the added subtitle is never selected,
        // unlike LibVLC, where select makes it the active track.
        File file = new File(path);
        return file.isFile() && file.canRead() && slaves.add(path);
    }

    public ArrayList<String> getSlaves() {
        return slaves;
    }

    public void release() {
        playing = false;
        handler.removeCallbacksAndMessages(null);
    }

    private void send(final int type) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onEvent(new Event(type));
                }
            }
        });
    }

    // The clock restarts from position; a known length schedules the end of the media.
    private void restartClock() {
        startedAt = SystemClock.uptimeMillis();
        handler.removeCallbacks(ended);
        if (playing && getLength() > 0) {
            handler.postDelayed(ended, (long) ((getLength() - position) / rate));
        }
    }

    private final Runnable started = new Runnable() {
        @Override
        public void run() {
            playing = true;
            restartClock();
            send(Event.Playing);
        }
    };

    private final Runnable ended = new Runnable() {
        @Override
        public void run() {
            position = getLength();
            playing = false;
            send(Event.Stopped);
        }
    };
}
