// Stand-in for LibVLC's media (see LibVLC.java). The length and the video size are read through
// Android's MediaMetadataRetriever; unreadable media have length 0 (unknown) and no video track.
package org.videolan.libvlc;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

public class Media {

    public static class VideoTrack {
        public int width, height;
    }

    public static class Slave {
        public static class Type {
            public static final int Subtitle = 0;
        }
    }

    long length;
    VideoTrack videoTrack;

    public Media(LibVLC libVLC, Uri uri) {
        this(libVLC, uri, null);
    }

    public Media(LibVLC libVLC, String path) {
        this(libVLC, null, path);
    }

    /**
     * Reads duration and video size at once in the constructor, whereas LibVLC fills them in only
     * after the media has been parsed.
     */
    private Media(LibVLC libVLC, Uri uri, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri != null) {
                retriever.setDataSource(libVLC.context, uri);
            } else {
                retriever.setDataSource(path);
            }
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            length = duration != null ? Long.parseLong(duration) : 0;
            if (width != null && height != null) {
                videoTrack = new VideoTrack();
                videoTrack.width = Integer.parseInt(width);
                videoTrack.height = Integer.parseInt(height);
            }
            retriever.release();
        } catch (Exception e) {
            // unreadable: the length stays unknown
        }
    }
}
