/*
 * Tests the sign-in screen's actions against the local ApiServer: the update check on launch,
 * signing in, a wrong password, an account moved to another app, the input checks, PIN delivery
 * for a forgotten password, the password eye and working offline. Most tests call start() to
 * launch with the default accounts file, while the update and offline tests first change the
 * server's data or the network and then launch themselves. Every test must set server, since
 * stopServer stops it after each one.
 */
package com.lorrelix.kriyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import apiserver.ApiServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hbb20.CountryCodePicker;
import com.lorrelix.kriyo.activities.CheckPinActivity;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.activities.SplashActivity;
import com.lorrelix.kriyo.shardpreferences.Shared;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

/** The jobs that start on the sign-in screen, run against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private ApiServer server;
    private Activity login;

    @After
    public void stopServer() {
        server.stop();
    }

    private void start() throws Exception {
        server = AppRun.server();
        login = AppRun.launch(null);
    }

    /**
     * Returns login itself when the click opened nothing, which the assertEquals(login, ...)
     * checks rely on.
     */
    private Activity submit(int button, String country, String mobile, String password) throws Exception {
        return AppRun.submit(login, button, country, mobile, password);
    }

    @Test
    public void updateCheckShowsForcedUpdateThatOpensTheStore() throws Exception {
        // The path is relative to the working directory; the copy keeps every account and changes
        // only the version entry that the server returns for Version/KriyoAndroid.
        JsonObject accounts = JsonParser.parseString(Files.readString(new File("stubs/server/accounts.json").toPath())).getAsJsonObject();
        accounts.getAsJsonObject("version").addProperty("version", "2.0");
        accounts.getAsJsonObject("version").addProperty("forceUpdate", true);
        File changed = File.createTempFile("accounts", ".json");
        Files.writeString(changed.toPath(), accounts.toString());
        // The server reads the changed file once, in its constructor, so it must be written before
        // this call.
        server = AppRun.server(changed);
        login = AppRun.launch(null);

        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // The installed version shows as 1.0 against the server's 2.0.
        assertEquals("You are using version 1.0\nLatest version available is 2.0",
                ((TextView) popup.findViewById(R.id.txview)).getText().toString());
        // With forceUpdate true the exit button is hidden and the popup cannot be cancelled, so OK
        // is the only way out.
        assertEquals(View.GONE, popup.findViewById(R.id.buttonexit).getVisibility());
        assertFalse(shadowOf(popup).isCancelable());
        popup.findViewById(R.id.buttonok).performClick();
        Intent store = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://applink.example", store.getDataString());
    }

    @Test
    public void signInSavesTheSessionAndGoesThroughTheSplash() throws Exception {
        start();
        // With the unchanged accounts file, no update popup appears on launch.
        assertNull(ShadowDialog.getLatestDialog());
        Activity splash = submit(R.id.btn_login, "IN", "9876543210", "sunrise42");

        assertEquals(SplashActivity.class, splash.getClass());
        assertEquals("Green Valley School", ((TextView) splash.findViewById(R.id.school_name)).getText().toString());
        // The server rewrites each child's schoollogo to base()/files/<name>, served from its
        // files folder, so a bitmap here shows the logo was fetched and decoded.
        assertTrue(((ImageView) splash.findViewById(R.id.logo)).getDrawable() instanceof BitmapDrawable);
        assertEquals(MainActivity.class, AppRun.follow(splash).getClass());
        Shared sp = new Shared();
        assertFalse(sp.getUserToken(login).isEmpty());
        // The picker's IN is saved as the dialling code +91.
        assertEquals("+91", sp.getCcp(login));
        assertEquals("child-1", sp.getCurrentChiled(login).get_id());
        assertEquals(2, sp.getDetails(login).size());
        assertEquals("Asha", sp.getuserProfile(login).getFirstname());
    }

    @Test
    public void wrongPasswordToastsTheServersMessage() throws Exception {
        start();
        // sunrise43 differs from the saved password, so the server answers 200 with status false
        // and the text under mesaage; the app stays on login and toasts it.
        assertEquals(login, submit(R.id.btn_login, "IN", "9876543210", "sunrise43"));
        assertEquals("Mobile number or password is incorrect", ShadowToast.getTextOfLatestToast());
        assertNull(new Shared().getDetails(login));
    }

    @Test
    public void accountMovedToAnotherAppShowsAlertWhoseProceedOpensItsLink() throws Exception {
        start();
        // This account has movedTo, so the server answers 499 with movedTo's message and a details
        // array holding its appLink.
        submit(R.id.btn_login, "IN", "9000000001", "moved123");
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Your school now uses another app. Please install it.",
                ((TextView) alert.findViewById(R.id.txview)).getText().toString());
        alert.findViewById(R.id.buttonok).performClick();
        assertEquals("http://applink.example/other-app", shadowOf(login).getNextStartedActivity().getDataString());
    }

    @Test
    public void fieldChecksAndPickerRules() throws Exception {
        start();
        EditText mobile = login.findViewById(R.id.et_mobile_number);
        // Each row is country, mobile, password and the expected toast. IN refuses nine digits
        // (987654321) and a leading 0 (0876543210), US refuses nine digits, an empty mobile asks
        // for a Mobile Number in IN but a Phone Number in US, and five characters (short) give
        // Invalid Password.
        String[][] cases = {
                {"IN", "", "", "Enter Mobile Number"},
                {"US", "", "", "Enter Phone Number"},
                {"IN", "987654321", "sunrise42", "Enter a valid Mobile Number"},
                {"IN", "0876543210", "sunrise42", "Enter a valid Mobile Number"},
                {"US", "202555012", "maple2024", "Enter a valid Phone Number"},
                {"US", "2025550123", "", "Enter Password"},
                {"GB", "7700900123", "short", "Invalid Password"},
        };
        for (String[] c : cases) {
            assertEquals(login, submit(R.id.btn_login, c[0], c[1], c[2]));
            // The country and mobile label the failing row in the assertion message.
            assertEquals(c[0] + " " + c[1], c[3], ShadowToast.getTextOfLatestToast());
        }
        // The forgotten-password button runs the same mobile check, so 98765 is refused.
        submit(R.id.forget_password, "IN", "98765", "");
        assertEquals("Enter a valid Mobile Number", ShadowToast.getTextOfLatestToast());
        // Only one request is counted after all these clicks, so every refused submit was stopped
        // before it reached the server.
        assertEquals(1, AppRun.sent.get());

        ((CountryCodePicker) login.findViewById(R.id.ccp)).setCountryForNameCode("GB");
        // The picker sets the field's length cap and hint: under GB the 15 typed digits are cut to
        // 12 and the hint reads Phone Number.
        mobile.setText("123456789012345");
        assertEquals("123456789012", mobile.getText().toString());
        assertEquals("Phone Number", mobile.getHint().toString());
        ((CountryCodePicker) login.findViewById(R.id.ccp)).setCountryForNameCode("IN");
        // Under IN the same input is cut to 10 digits, with the hint Mobile Number.
        mobile.setText("123456789012345");
        assertEquals("1234567890", mobile.getText().toString());
        assertEquals("Mobile Number", mobile.getHint().toString());
    }

    @Test
    public void forgottenPasswordFollowsEachWayThePinIsSent() throws Exception {
        start();
        // System.out is captured because the server prints the SMS, PIN included, instead of
        // sending it.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        Activity pin = submit(R.id.forget_password, "IN", "9876543210", "");
        // Restored straight after the submit, before any assertion can fail, so output is not left
        // captured.
        System.setOut(out);
        assertEquals(CheckPinActivity.class, pin.getClass());
        // The PIN is four random digits, so only the text before it is matched; the server prints
        // it only when the app calls the sms url from the forgot-password answer.
        assertTrue(printed.toString(), printed.toString().contains("SMS to +91 9876543210: your PIN is "));
        assertEquals("PIN sent by SMS to +91 9876543210", ((TextView) pin.findViewById(R.id.tx_mobile)).getText().toString());

        // Relaunched because the previous submit left the PIN screen in front.
        login = AppRun.launch(null);
        pin = submit(R.id.forget_password, "US", "2025550123", "");
        // The US account's pinBy is email, so the answer carries its email address and no SMS url,
        // and the mobile line stays empty.
        assertEquals("PIN sent to jordan@example.com", ((TextView) pin.findViewById(R.id.tx_email)).getText().toString());
        assertEquals("", ((TextView) pin.findViewById(R.id.tx_mobile)).getText().toString());

        login = AppRun.launch(null);
        // This account's pinBy is neither sms nor email, so the server's office message is toasted
        // and the screen stays.
        assertEquals(login, submit(R.id.forget_password, "GB", "7700900123", ""));
        assertEquals("Please collect your new PIN from the school office", ShadowToast.getTextOfLatestToast());
        // No account has 7700900999, so the answer keeps status true but carries the no-account
        // message.
        assertEquals(login, submit(R.id.forget_password, "GB", "7700900999", ""));
        assertEquals("No account is registered with this number", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eyeTogglesThePasswordBetweenHiddenAndShown() throws Exception {
        start();
        EditText password = login.findViewById(R.id.et_password);
        ImageView eye = login.findViewById(R.id.show_hide_image);
        password.setText("sunrise42");
        // The first click shows the password as plain text and switches to the hide icon; the
        // second click restores the masking and the show icon.
        eye.performClick();
        assertNull(password.getTransformationMethod());
        assertEquals(R.drawable.ic_noun_hide_icon, shadowOf(eye.getDrawable()).getCreatedFromResId());
        eye.performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.ic_noun_show_password, shadowOf(eye.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withoutNetworkShowsSnackbarAndSendsNothing() throws Exception {
        server = AppRun.server();
        // The network is set down before launch, so the launch itself must show the snackbar.
        AppRun.network(false);
        login = AppRun.launch(null);
        assertTrue(AppRun.screen(login).contains("snackbar_text: No internet connection!"));
        submit(R.id.btn_login, "IN", "9876543210", "sunrise42");
        submit(R.id.forget_password, "IN", "9876543210", "");
        // Neither button sends anything without a network, and the snackbar is still shown after
        // both.
        assertEquals(0, AppRun.sent.get());
        assertTrue(AppRun.screen(login).contains("snackbar_text: No internet connection!"));
    }
}
