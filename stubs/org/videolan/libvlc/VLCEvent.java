// Stand-in for LibVLC's event base class (see LibVLC.java).
package org.videolan.libvlc;

public class VLCEvent {

    public final int type;

    VLCEvent(int type) {
        this.type = type;
    }

    public interface Listener<T extends VLCEvent> {
        void onEvent(T event);
    }
}
