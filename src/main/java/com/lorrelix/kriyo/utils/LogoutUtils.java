package com.lorrelix.kriyo.utils;

import android.app.Activity;
import android.content.Intent;

import com.lorrelix.kriyo.activities.LoginActivity;
import com.lorrelix.kriyo.shardpreferences.Shared;

public class LogoutUtils {

    /** Signs out: clears the saved session and opens the sign-in screen as a new task. */
    public static void errorHandle(Activity activity) {
        new Shared().clear(activity);
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
