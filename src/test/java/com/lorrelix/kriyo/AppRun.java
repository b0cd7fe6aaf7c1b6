package com.lorrelix.kriyo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import apiserver.ApiServer;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.hbb20.CountryCodePicker;
import com.lorrelix.kriyo.network.AppController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** Runs the app under Robolectric as a phone would: launches, lets requests finish, follows screens. */
public final class AppRun {
    private static final AtomicInteger pending = new AtomicInteger();
    /** How many requests the app has sent since it was launched. */
    public static final AtomicInteger sent = new AtomicInteger();
    private static RequestQueue listened;

    private AppRun() {
    }

    /** Starts the stand-in API server on the given accounts and points the app at it. */
    public static ApiServer server(File accounts) throws IOException {
        ApiServer server = new ApiServer(accounts, new File("stubs/server/files"), 0);
        System.setProperty("api.base", server.base());
        network(true);
        return server;
    }

    public static ApiServer server() throws IOException {
        return server(new File("stubs/server/accounts.json"));
    }

    /** Starts the activity that the manifest's launcher entry names. */
    public static Activity launch(Intent extras) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        pending.set(0);
        sent.set(0);
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        if (queue != listened) {
            listened = queue;
            queue.addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                    pending.incrementAndGet();
                    sent.incrementAndGet();
                } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                    pending.decrementAndGet();
                }
            });
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        return open(intent);
    }

    /** A phone's Wi-Fi and mobile networks, connected or not. */
    public static void network(boolean connected) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadowOf(info).setConnectionStatus(connected);
        }
    }

    static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    /** Runs the main thread until every request has been answered, then lets timers run out. */
    public static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            while (pending.get() > 0 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        } while (pending.get() > 0 && System.currentTimeMillis() < end);
    }

    /** The screen that the activity started last, or the activity itself when it started none. */
    public static Activity follow(Activity activity) throws Exception {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null || next.getComponent() == null ? activity : open(next);
    }

    /** Picks the country, types the number and password on the sign-in screen and taps the button. */
    public static Activity submit(Activity login, int button, String country, String mobile, String password) throws Exception {
        ((CountryCodePicker) login.findViewById(R.id.ccp)).setCountryForNameCode(country);
        ((EditText) login.findViewById(R.id.et_mobile_number)).setText(mobile);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(button).performClick();
        settle();
        return follow(login);
    }

    /** What a person sees: each visible view's id and text, the dialog and the last toast. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        views(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:\n");
            views(dialog.getWindow().getDecorView(), out);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void views(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            out.append("  ").append(view.getResources().getResourceEntryName(view.getId()));
            if (view instanceof TextView) {
                out.append(": ").append(((TextView) view).getText());
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
