/*
 * Hosts the signed-in screens. Fragments swap in and out of R.id.fragment_container through
 * replaceFragment, and permission requests from those screens pass through requestPermissions. If
 * every permission is already held, the request is answered at once. Otherwise one waiting
 * listener sits in permissionListener until onRequestPermissionsResult hands it the outcome and
 * forgets it.
 */
package com.lorrelix.kriyo.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.utils.PermissionListener;

import java.util.ArrayList;
import java.util.List;

/** The screen after sign-in: a container for the app's fragments. */
public class MainActivity extends AppCompatActivity {
    private PermissionListener permissionListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    public void replaceFragment(Fragment fragment) {
        // The fragment goes on the back stack, so Back restores the previous one. commit() is
        // asynchronous, so the new fragment is in place only after the main looper runs.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /** Reports at once when every permission is held; else asks and reports the answer. */
    public void requestPermissions(Activity activity, String[] permissions, int requestCode, PermissionListener listener) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onGranted(requestCode);
        } else {
            // Only one listener waits at a time: a second request made before the answer replaces
            // the first, which then never hears back.
            permissionListener = listener;
            // Only the missing permissions are asked for: with CAMERA held and RECORD_AUDIO not,
            // the system is asked for RECORD_AUDIO alone, and a refusal reaches onDenied as
            // [RECORD_AUDIO].
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionListener == null) {
            return;
        }
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        PermissionListener listener = permissionListener;
        // The field is cleared before the listener is called, so a listener that asks again
        // installs itself instead of being wiped.
        permissionListener = null;
        // A cancelled request answers with empty arrays: nothing was granted.
        if (grantResults.length > 0 && denied.isEmpty()) {
            listener.onGranted(requestCode);
        } else {
            listener.onDenied(denied);
        }
    }
}
