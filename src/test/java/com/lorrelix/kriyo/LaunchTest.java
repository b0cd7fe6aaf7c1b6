/*
 * Robolectric test that starts the local ApiServer, launches the app with no intent, and checks
 * that LoginActivity opens with each expected view, some with their text, in its printed screen.
 */
package com.lorrelix.kriyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import apiserver.ApiServer;

import com.lorrelix.kriyo.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensSignInScreen() throws Exception {
        ApiServer server = AppRun.server();
        Activity activity = AppRun.launch(null);
        // Stopped before the assertions, so a failing check cannot leave the server's port open.
        server.stop();
        assertEquals(LoginActivity.class, activity.getClass());
        String screen = AppRun.screen(activity);
        for (String view : new String[]{"et_mobile_number", "et_password", "forget_password: Forgot password?",
                "btn_login: Sign in", "show_hide_image"}) {
            assertTrue(screen, screen.contains(view));
        }
    }
}
