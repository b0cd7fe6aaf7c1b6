/*
 * Application subclass that stores itself as a static singleton in onCreate and owns the one
 * Volley queue that requests across the app share. The queue is built on first use, with a disk
 * cache and an HTTP stack whose URL rewriter can move API calls to another base. setLogo loads
 * images through the same queue.
 */
package com.lorrelix.kriyo.network;

import android.app.Application;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;

/** The application: the app-wide request queue, toasts and logo loading. */
public class AppController extends Application {
    private static final String API_HOST = "https://api.backend.example";
    private static AppController mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")),
                    new BasicNetwork(new HurlStack(apiRewriter())));
            mRequestQueue.start();
        }
        return mRequestQueue;
    }

    /** With the system property api.base set, requests for the API host go to that base instead. */
    private static HurlStack.UrlRewriter apiRewriter() {
        // Read once, when the queue is first built; changing the property later has no effect on
        // that queue.
        String base = System.getProperty("api.base");
        if (base == null) {
            return null;
        }
        // With base B, a URL made of API_HOST followed by "/login" is sent to B + "/login"; URLs
        // on other hosts pass unchanged.
        return url -> url.startsWith(API_HOST) ? base + url.substring(API_HOST.length()) : url;
    }

    public void setToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    public void setLogo(String url, ImageView imageView) {
        // A maximum width and height of 0 keep the image at full size; with no error listener, a
        // failed load leaves the view as it was.
        getRequestQueue().add(new ImageRequest(url, imageView::setImageBitmap, 0, 0,
                ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, null));
    }
}
