package com.lorrelix.kriyo;

import android.app.Activity;

import apiserver.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start command: starts the stand-in API server, launches the app against it and prints each screen it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer server = AppRun.server();
        Activity activity = AppRun.launch(null);
        System.out.print(AppRun.screen(activity));
        for (Activity next = AppRun.follow(activity); next != activity; next = AppRun.follow(activity)) {
            activity = next;
            System.out.print(AppRun.screen(activity));
        }
        server.stop();
    }
}
