/*
 * Works out a display file name for a Uri, asking the content resolver only when the Uri is a
 * content Uri.
 */
package com.lorrelix.kriyo.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

public class FileUtils {

    /** The display name of a content Uri, else the Uri's last path segment. */
    public static String getFileName(Uri uri, Context context) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // try-with-resources closes the cursor, and a null cursor returned by query passes
            // through without error.
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            }
        }
        // Also reached when the query finds no row. For example, a file Uri ending in /docs/a.pdf
        // gives "a.pdf".
        return uri.getLastPathSegment();
    }
}
