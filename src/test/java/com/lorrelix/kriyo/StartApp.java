package com.lorrelix.kriyo;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start command: launches the app and prints each screen it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = AppRun.launch(null);
        System.out.print(AppRun.screen(activity));
        for (Activity next = AppRun.follow(activity); next != activity; next = AppRun.follow(activity)) {
            activity = next;
            System.out.print(AppRun.screen(activity));
        }
    }
}
