// Stand-in for LibVLC's engine instance: the real engine is native Android code that cannot load
// in the JVM. It only keeps the context that the media reader needs.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {

    final Context context;

    public LibVLC(Context context, ArrayList<String> options) {
        this.context = context;
    }

    public void release() {
    }
}
