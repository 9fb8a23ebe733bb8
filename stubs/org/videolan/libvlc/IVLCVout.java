// Stand-in for LibVLC's video output (see LibVLC.java). Nothing is drawn: attaching and detaching
// views tell the callbacks, later on the main looper, that surfaces were created or destroyed.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.util.ArrayList;

public class IVLCVout {

    public interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<Callback> callbacks = new ArrayList<>();
    private SurfaceView videoView;
    private boolean attached;
    int windowWidth, windowHeight;

    public void setVideoView(SurfaceView videoView) {
        this.videoView = videoView;
    }

    public void attachViews() {
        attached = videoView != null;
        notifySurfaces();
    }

    public void detachViews() {
        attached = false;
        notifySurfaces();
    }

    public boolean areViewsAttached() {
        return attached;
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    /**
     * Only stores the size; in LibVLC the window size goes on to the native video output, which
     * uses it to fit the picture.
     */
    public void setWindowSize(int width, int height) {
        windowWidth = width;
        windowHeight = height;
    }

    private void notifySurfaces() {
        final boolean created = attached;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Callback callback : new ArrayList<>(callbacks)) {
                    if (created) {
                        callback.onSurfacesCreated(IVLCVout.this);
                    } else {
                        callback.onSurfacesDestroyed(IVLCVout.this);
                    }
                }
            }
        });
    }
}
