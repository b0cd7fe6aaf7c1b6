/*
 * Shows a spinner dialog that can't be cancelled, kept in a static field so that each new show
 * first closes the previous one.
 */
package com.lorrelix.kriyo.utils;

import android.app.Activity;
import android.app.ProgressDialog;

/** The one progress dialog the app shows at a time. */
public class MyProgressDialog {
    private static ProgressDialog dialog;

    public static void show(Activity activity, int message) {
        dismiss();
        dialog = ProgressDialog.show(activity, null, activity.getString(message), true, false);
    }

    public static void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Reset even when the dialog was already closed, so a later dismiss does nothing.
        dialog = null;
    }
}
