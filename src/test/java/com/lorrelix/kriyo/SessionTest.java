/*
 * Tests what the app does when it starts with a saved session. The @Before step signs in through
 * the login screen with the IN account, so every test begins with a token, details and a current
 * child saved. Each test then alters the saved preferences, the launch extras or the server,
 * relaunches through relaunch(), and checks the splash, toasts, dialogs and saved state. The
 * server is stopped after each test.
 */
package com.lorrelix.kriyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import apiserver.ApiServer;

import com.lorrelix.kriyo.activities.LoginActivity;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.activities.SplashActivity;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.shardpreferences.Shared;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Starts with a saved session: resume, open from a notification, failed refresh, expired session. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Reads and writes the saved session; every call takes a Context, here the application context
     * kept in app, so the values outlive each relaunched activity.
     */
    private final Shared sp = new Shared();
    private ApiServer server;
    private Context app;

    @Before
    public void signIn() throws Exception {
        server = AppRun.server();
        Activity login = AppRun.launch(null);
        app = login.getApplicationContext();
        // Uses the account whose password matches the server's accounts data, then follows the
        // login to its next screen, so the session is saved before any test body runs.
        AppRun.follow(AppRun.submit(login, R.id.btn_login, "IN", "9876543210", "sunrise42"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Launches the app again, as from the launcher, and returns the splash it goes to. */
    private Activity relaunch(Bundle extras) throws Exception {
        // A null bundle gives a null intent, the same as a plain launcher start; otherwise the
        // extras ride on an empty intent.
        Activity login = AppRun.launch(extras == null ? null : new Intent().putExtras(extras));
        Activity splash = AppRun.follow(login);
        // With a saved session the login screen forwards straight to the splash, so this fails
        // early if the session was lost.
        assertEquals(SplashActivity.class, splash.getClass());
        return splash;
    }

    private static Bundle notification(String childId, String schoolId) {
        Bundle extras = new Bundle();
        // Builds the jsonResult extra by joining strings: notification("child-2", "school-2")
        // gives {"childid":"child-2","schoolid":"school-2"}.
        extras.putString("jsonResult", "{\"childid\":\"" + childId + "\",\"schoolid\":\"" + schoolId + "\"}");
        return extras;
    }

    @Test
    public void savedSessionRefreshesAndOpensMain() throws Exception {
        // Empties the saved children, so only a successful refresh can bring the count back to the
        // account's two.
        sp.saveDetails(app, "[]");
        Activity splash = relaunch(notification("child-1", "school-1"));
        assertEquals("Green Valley School", ((TextView) splash.findViewById(R.id.school_name)).getText().toString());
        Activity main = AppRun.follow(splash);
        assertEquals(MainActivity.class, main.getClass());
        assertEquals(2, sp.getDetails(app).size());
        // The notification's jsonResult is passed on from the splash to MainActivity.
        assertTrue(main.getIntent().hasExtra("jsonResult"));
    }

    @Test
    public void refreshWithChangedPasswordToastsAndSignsOut() throws Exception {
        // The refresh sends the saved password; once it differs from the account's, the server
        // answers status false with its text under mesaage, which the app toasts before clearing
        // the token.
        sp.savepassword(app, "changed");
        Activity splash = relaunch(null);
        assertEquals("Your password has changed. Please sign in again", ShadowToast.getTextOfLatestToast());
        // Whatever dialog the refresh showed must be closed again after the failure.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        assertNull(sp.getUserToken(app));
        assertEquals(LoginActivity.class, AppRun.follow(splash).getClass());
    }

    @Test
    public void refreshThatFailsGoesOnWithTheSavedDetails() throws Exception {
        // The app's queue reads api.base when it is made: a new one sends to where the server answers 404.
        System.setProperty("api.base", server.base() + "/moved");
        // Nulling the cached queue makes the app build a new one that reads the changed setting;
        // the path under /moved matches none of the server's cases, so it gets the 404 Not found
        // answer, which is toasted.
        ReflectionHelpers.setField(AppController.getInstance(), "mRequestQueue", null);
        Activity splash = relaunch(null);
        assertEquals("Not found", ShadowToast.getTextOfLatestToast());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        assertEquals(MainActivity.class, AppRun.follow(splash).getClass());

        // Second case: no server at all, so the request gets no HTTP answer, yet the saved details
        // still carry the app to MainActivity.
        server.stop();
        splash = relaunch(null);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        assertEquals(MainActivity.class, AppRun.follow(splash).getClass());

        // Third case: with the network reported as down, the relaunch must still reach
        // MainActivity.
        AppRun.network(false);
        assertEquals(MainActivity.class, AppRun.follow(relaunch(null)).getClass());
    }

    @Test
    public void currentChildIsNotificationsThenFavouriteThenFirst() throws Exception {
        // With no notification and no favourite, the first saved child, child-1, is made current.
        relaunch(null);
        assertEquals("child-1", sp.getCurrentChiled(app).get_id());
        // A notification naming child-2 overrides that, and the profile stays the signed-in
        // parent's.
        relaunch(notification("child-2", "school-2"));
        assertEquals("child-2", sp.getCurrentChiled(app).get_id());
        assertEquals("Asha", sp.getuserProfile(app).getFirstname());

        // The child id still decides when the notification's school id is changed to school-1.
        relaunch(notification("child-2", "school-1"));
        assertEquals("child-2", sp.getCurrentChiled(app).get_id());

        // Writes the favourite straight into kriyo_prefs under user_fav_id, using commit so it is
        // stored before the relaunch.
        app.getSharedPreferences("kriyo_prefs", Context.MODE_PRIVATE).edit().putString("user_fav_id", "child-2").commit();
        relaunch(null);
        assertEquals("child-2", sp.getCurrentChiled(app).get_id());
        // A notification still wins over the favourite.
        relaunch(notification("child-1", "school-1"));
        assertEquals("child-1", sp.getCurrentChiled(app).get_id());
    }

    @Test
    public void appLinkFromNotificationShowsAlert() throws Exception {
        // With no saved session the launch stays on the login screen, and the appLink and message
        // extras alone raise the alert.
        sp.clear(app);
        Bundle extras = new Bundle();
        extras.putString("appLink", "http://applink.example/news");
        extras.putString("message", "A new version of the app is out");
        Activity login = AppRun.launch(new Intent().putExtras(extras));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("A new version of the app is out", ((TextView) alert.findViewById(R.id.txview)).getText().toString());
        alert.findViewById(R.id.buttonexit).performClick();
        assertTrue(!alert.isShowing());

        // A fresh launch raises the alert again; its OK button opens the link as the data of the
        // next started activity.
        login = AppRun.launch(new Intent().putExtras(extras));
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonok).performClick();
        assertEquals("http://applink.example/news", shadowOf(login).getNextStartedActivity().getDataString());
    }

    @Test
    public void expiredSessionIsFlaggedAndSignsOut() throws Exception {
        // A token the server never issued is not in its accountByToken map, so the refresh gets
        // the 498 Session expired answer.
        sp.saveUsertoken(app, "no-longer-known");
        Activity splash = relaunch(null);
        assertEquals("logo, refresh and Parent_Flag_Invalid", 3, AppRun.sent.get());
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Your session has expired.\nPlease login again.",
                ((TextView) popup.findViewById(R.id.txview)).getText().toString());
        // Confirming the popup must clear the token and saved details, start LoginActivity and
        // finish the splash.
        popup.findViewById(R.id.buttonok).performClick();
        assertNull(sp.getUserToken(app));
        assertNull(sp.getDetails(app));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
