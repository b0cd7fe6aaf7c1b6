/*
 * Reads the installed app's versionName from the PackageManager, using the Context it was given.
 */
package com.lorrelix.kriyo.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class VersionCheck {
    private final Context context;

    public VersionCheck(Context context) {
        this.context = context;
    }

    /** The installed versionName. */
    public String getDeviceVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string when the package lookup fails; a manifest without a
            // versionName yields null instead.
            return "";
        }
    }
}
