/*
 * Stores the signed-in session as string entries in one private SharedPreferences file: plain
 * strings under fixed keys, plus JSON for the children's details, the selected child and the
 * parent's profile. Each getter returns null when its key was never written or after clear, which
 * wipes every key. Gson turns the stored JSON back into Details and UserProfile objects on each
 * read, so every call returns a new object.
 */
package com.lorrelix.kriyo.shardpreferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.models.UserProfile;

import java.util.List;

/** The saved session, kept in the app's SharedPreferences. Unset values read as null. */
public class Shared {
    private static final String PREFS = "kriyo_prefs";
    private static final String USER_TOKEN = "user_token";
    private static final String USER_MOBILE = "user_mobile";
    private static final String PASSWORD = "password";
    private static final String CCP = "ccp";
    private static final String DEVICE_ID = "device_id";
    private static final String PLAY_STORE_VER = "play_store_ver";
    private static final String DETAILS = "details";
    private static final String CURRENT_CHILD = "current_child";
    private static final String USER_PROFILE = "user_profile";
    private static final String USER_FAV_ID = "user_fav_id";

    /**
     * Each caller builds its own Shared, and so its own Gson, but all of them read and write the
     * same file.
     */
    private final Gson gson = new Gson();

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void save(Context context, String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // get right after a save sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    private String get(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    /** Forgets the whole saved session. */
    public void clear(Context context) {
        // Removes every key, including the device id and the stored version.
        prefs(context).edit().clear().apply();
    }

    public void saveUsertoken(Context context, String token) {
        save(context, USER_TOKEN, token);
    }

    public String getUserToken(Context context) {
        return get(context, USER_TOKEN);
    }

    public void saveUserMobile(Context context, String mobile) {
        save(context, USER_MOBILE, mobile);
    }

    public String getUserMobile(Context context) {
        return get(context, USER_MOBILE);
    }

    public void savepassword(Context context, String password) {
        save(context, PASSWORD, password);
    }

    public String getpassword(Context context) {
        return get(context, PASSWORD);
    }

    public void saveCcp(Context context, String ccp) {
        save(context, CCP, ccp);
    }

    public String getCcp(Context context) {
        return get(context, CCP);
    }

    public void saveDeviceId(Context context, String deviceId) {
        save(context, DEVICE_ID, deviceId);
    }

    public String getDeviceId(Context context) {
        return get(context, DEVICE_ID);
    }

    public void savePlayStoreVer(Context context, String version) {
        save(context, PLAY_STORE_VER, version);
    }

    public String getUserFavID(Context context) {
        return get(context, USER_FAV_ID);
    }

    /** The children's details, as the JSON array the server sent. */
    public void saveDetails(Context context, String detailsJson) {
        save(context, DETAILS, detailsJson);
    }

    public List<Details> getDetails(Context context) {
        String json = get(context, DETAILS);
        // The TypeToken carries List<Details> past type erasure; with a plain List, Gson would
        // return generic maps instead of Details. Malformed JSON makes Gson throw
        // JsonSyntaxException.
        return json == null ? null : gson.fromJson(json, new TypeToken<List<Details>>() {
        }.getType());
    }

    public void saveCurentChiled(Context context, Details details) {
        // The object is stored through Gson rather than as the server sent it, so the stored JSON
        // holds exactly the Details fields that getCurrentChiled reads back.
        save(context, CURRENT_CHILD, gson.toJson(details));
    }

    public Details getCurrentChiled(Context context) {
        String json = get(context, CURRENT_CHILD);
        return json == null ? null : gson.fromJson(json, Details.class);
    }

    public void saveUserProfle(Context context, String profileJson) {
        // Stored as given and parsed only when getuserProfile runs, so malformed JSON fails there,
        // not here.
        save(context, USER_PROFILE, profileJson);
    }

    public UserProfile getuserProfile(Context context) {
        String json = get(context, USER_PROFILE);
        return json == null ? null : gson.fromJson(json, UserProfile.class);
    }
}
