/*
 * Outcome of MainActivity.requestPermissions: the request code, or the names that were refused.
 */
package com.lorrelix.kriyo.utils;

import java.util.List;

public interface PermissionListener {
    void onGranted(int requestCode);

    void onDenied(List<String> deniedPermissions);
}
