/*
 * Turns a picked picture's URI into a file path by its scheme, for callers that need a real file.
 */
package com.milavia.sdk.ui.webview.jsjava;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class MiPictureHelper {

    /**
     * The file path of a picked picture: a file: URI's path, a content: URI's data column, or null.
     */
    public static String getPath(Context context, Uri uri) {
        // A null scheme matches neither branch, so the method returns null.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            // query can return null, which skips straight to the null result.
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                try {
                    int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    // The picture's path is read from the first row only; a missing column or an
                    // empty cursor gives null.
                    if (column >= 0 && cursor.moveToFirst()) {
                        return cursor.getString(column);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return null;
    }
}
