package com.lorrelix.kriyo.remote;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class FileOpen {

    /** Opens the file in a viewer for its type (pdf, audio or video), with read access granted. */
    public static void openFile(Context context, Uri uri, String type) {
        String mimeType;
        switch (type) {
            case "pdf":
                mimeType = "application/pdf";
                break;
            case "audio":
                mimeType = "audio/*";
                break;
            case "video":
                mimeType = "video/*";
                break;
            default:
                mimeType = "*/*";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
