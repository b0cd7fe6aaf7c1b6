/*
 * Stand-in for Firebase Crashlytics, which can't run here (it needs the maker's project
 * configuration and Google Play services). It only keeps the custom keys that the app sets.
 */
package com.google.firebase.crashlytics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private final Map<String, String> customKeys = new ConcurrentHashMap<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, String.valueOf(value));
    }
}
