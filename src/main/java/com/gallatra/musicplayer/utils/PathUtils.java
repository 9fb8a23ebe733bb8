/*
 * Resolves a URI to a file-system path: a file URI gives its own path, and a content URI is
 * queried for the media DATA column.
 */
package com.gallatra.musicplayer.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class PathUtils {

    // The file path behind a file: or content: URI, or null when there is none.
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // Only DATA is asked for; a provider without that column gives index -1, so the method
            // returns null.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    // moveToFirst is false on an empty result, which also yields null; only the
                    // first row is read.
                    if (index >= 0 && cursor.moveToFirst()) {
                        return cursor.getString(index);
                    }
                } finally {
                    // Runs even on the early return from inside the try.
                    cursor.close();
                }
            }
        }
        return null;
    }
}
