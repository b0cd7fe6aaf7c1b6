/*
 * Shows a splash screen, works out which child record is current, and then opens MainActivity.
 * onCreate reads an optional "jsonResult" notification extra and calls reArrangeData, which uses
 * the details saved in Shared to pick the current child and derive the user profile. It then shows
 * the school logo and name and sets Crashlytics keys. After login the screen only waits a fixed
 * delay, timed through onResume and onPause. Otherwise calRefreshApi posts the account refresh,
 * and its result comes back through notifySuccess or notifyError, which either open MainActivity
 * or start sign-out.
 */
package com.lorrelix.kriyo.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.models.UserProfile;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.LogoutUtils;
import com.lorrelix.kriyo.utils.MyProgressDialog;
import com.lorrelix.kriyo.utils.TextWithSingleButtonPopup;
import com.lorrelix.kriyo.views.TypeWriter;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IResult so VolleyService callbacks land here; the requestType string ("refresh" or
 * "parentinvalid") tells the calls apart in notifyError.
 */
public class SplashActivity extends AppCompatActivity implements IResult {
    //-----------------Widgets-----------------//
    private CoordinatorLayout coordinatorLayout;

    //-----------------String-------------------//
    private String stNotiChildID;
    /**
     * Set together with stNotiChildID only from the "jsonResult" extra; reArrangeData uses the
     * pair only when both are non-null, and notifySuccess clears them after its re-selection.
     */
    private String stNotiSchoolID;
    private CountDownTimer counterThread;
    /**
     * Only assigned on the "fromLogin" path, so a null handler tells onResume and onPause that no
     * timed dismissal is pending.
     */
    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * Delay in milliseconds before the post-login dismissal; 2000 means two seconds.
     */
    private long SPLASH_DURATION = 2000;

    /**
     * Built once on the first status 498 error, then reused by later errors.
     */
    private TextWithSingleButtonPopup alertPopup;

    //----------------Shared----------------//
    private Shared sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
        instance.setCustomKey("Environment", "Prod");

        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
        sp = new Shared();
        // Every branch below ends in reArrangeData, so a current child is stored before curDetail
        // is read further down.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("jsonResult")) {
                try {
                    // getString throws when a key is absent; if "childid" parses but "schoolid" is
                    // missing, only stNotiChildID is set and the notification match is skipped
                    // because it needs both.
                    JSONObject jsonObject = new JSONObject(getIntent().getExtras().getString("jsonResult"));
                    stNotiChildID = jsonObject.getString("childid");
                    stNotiSchoolID = jsonObject.getString("schoolid");
                    reArrangeData();
                } catch (JSONException e) {
                    e.printStackTrace();
                    reArrangeData();
                }
            } else {
                reArrangeData();
            }
        } else {
            reArrangeData();
        }
        // Read after reArrangeData so the school name and logo come from the freshly chosen child.
        Details curDetail = sp.getCurrentChiled(this);
        instance.setCustomKey("Mobile Number", sp.getUserMobile(this));
        instance.setCustomKey("School Name", curDetail.getSchoolname());
        if (sp.getuserProfile(this) != null) {
            instance.setCustomKey("User Name", sp.getuserProfile(this).getFirstname());
        }

        ImageView schoolLogo = findViewById(R.id.logo);
        TypeWriter schoolName = findViewById(R.id.school_name);
        if (curDetail.getSchoollogo() != null && !curDetail.getSchoollogo().isEmpty()) {
            AppController.getInstance().setLogo(curDetail.getSchoollogo(), schoolLogo);
        } else {
            schoolLogo.setImageResource(R.drawable.kriyologo);
        }

        if (curDetail.getSchoolname() != null && !curDetail.getSchoolname().isEmpty()) {
            schoolName.setText("");
            schoolName.setCharacterDelay(50);
            schoolName.animateText(curDetail.getSchoolname());
        }

        // After login the saved details are already current, so only the delay runs; any other
        // start refreshes from the server first.
        if (getIntent().hasExtra("fromLogin")) {
            SPLASH_DURATION = 2000;
            mHandler = new Handler();
            // Only prepared here; onResume does the posting.
            mRunnable = () -> dismissSplash();
        } else {
            calRefreshApi();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mHandler != null) {
            // Posted on every resume and removed on every pause, so leaving the screen before two
            // seconds stops navigation, and returning restarts the full delay.
            mHandler.postDelayed(mRunnable, SPLASH_DURATION);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mHandler != null) {
            if (mRunnable != null) {
                mHandler.removeCallbacks(mRunnable);
            }
        }
    }

    /**
     * Forwards all original extras, including "jsonResult", to MainActivity and finishes so Back
     * does not return to the splash.
     */
    private void dismissSplash() {
        Intent secondActivity = new Intent(this, MainActivity.class);
        secondActivity.addCategory(Intent.CATEGORY_HOME);
        secondActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (getIntent().getExtras() != null) {
            secondActivity.putExtras(getIntent().getExtras());
        }
        startActivity(secondActivity);
        finish();
    }

    private void calRefreshApi() {
        JSONObject jsonObject = new JSONObject();
        // For example, brand "Pixel" and model "7" give "Pixel 7".
        String model = Build.BRAND + " " + Build.MODEL;
        String android_Os_Version = Build.VERSION.RELEASE;
        String token = sp.getDeviceId(this);
        // Stays null if the package lookup fails; Android's JSONObject.put with a null value then
        // leaves the "Androidappversion" key out.
        String androidVersion = null;
        try {
            androidVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            jsonObject.put("mobile", sp.getUserMobile(this));
            jsonObject.put("password", sp.getpassword(this));
            jsonObject.put("countryCode", sp.getCcp(this));
            jsonObject.put("platform", "android");
            jsonObject.put("AndroidmodelName", model);
            jsonObject.put("Androidappversion", androidVersion);
            jsonObject.put("AndroidOS", android_Os_Version);
            // Concatenation turns a null device id into the text "null" rather than dropping the
            // key.
            jsonObject.put("deviceid", "" + token);
            if (haveNetworkConnection()) {
                String utoken = sp.getUserToken(this);
                MyProgressDialog.show(this, R.string.wait_message);
                VolleyService mVolleyService = new VolleyService(this);
                mVolleyService.tokenBase(Request.Method.POST, "https://api.backend.example/Prod/api/Refreshing_Parent_Account", jsonObject, "refresh", utoken);
            } else {
                showSnack();
                dismissSplash();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans every network the system reports and returns true if any one of type WIFI or MOBILE is
     * connected; other types do not count.
     */
    public boolean haveNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        for (NetworkInfo nInfo : networkInfos) {
            if (nInfo.getTypeName().equalsIgnoreCase("WIFI"))
                if (nInfo.isConnected())
                    haveConnectedWifi = true;
            if (nInfo.getTypeName().equalsIgnoreCase("MOBILE"))
                if (nInfo.isConnected())
                    haveConnectedMobile = true;
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    @Override
    public void notifySuccess(String requestType, Object response) {
        // requestType is not read here, so any successful response is parsed as a refresh result
        // with "status" and "details".
        JSONObject responseJson = (JSONObject) response;
        try {
            if (responseJson.getBoolean("status")) {
                JSONArray jsonArray = responseJson.getJSONArray("details");
                // The fresh list replaces the saved details before reArrangeData runs, so the
                // selection uses server data while the notification ids are still set, and the
                // notified child wins over the favourite.
                sp.saveDetails(this, jsonArray.toString());
                reArrangeData();

                stNotiSchoolID = null;
                stNotiChildID = null;


                MyProgressDialog.dismiss();
                // Same navigation as dismissSplash, with the progress dialog closed first.
                Intent secondActivity = new Intent(this, MainActivity.class);
                secondActivity.addCategory(Intent.CATEGORY_HOME);
                secondActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (getIntent().getExtras() != null) {
                    secondActivity.putExtras(getIntent().getExtras());
                }
                startActivity(secondActivity);
                finish();

            } else {
                MyProgressDialog.dismiss();
                // A false status signs the user out; the toast then reads the "mesaage" key, and
                // if that key is absent getString throws, so no toast is shown.
                LogoutUtils.errorHandle(this);
                String message = responseJson.getString("mesaage");
                if (message != null) {
                    AppController.getInstance().setToast(message);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the current child by priority: the notification child/school pair, then the stored
     * favourite id, then the first saved entry.
     */
    private void reArrangeData() {
        List<Details> mDetailsList = sp.getDetails(this);

        if (stNotiChildID != null && stNotiSchoolID != null) {
            for (Details details : mDetailsList) {
                if (details.get_id().equals(stNotiChildID) && details.getSchoolid().equals(stNotiSchoolID)) {
                    sp.saveCurentChiled(this, details);
                    break;
                }
            }
        } else {
            String userFavChildId = sp.getUserFavID(this);
            if (userFavChildId != null) {
                // If the favourite id matches nothing, no save happens here, and a previously
                // stored current child stays in place.
                for (int i = 0; i < mDetailsList.size(); i++) {
                    if (userFavChildId.equals(mDetailsList.get(i).get_id())) {
                        sp.saveCurentChiled(this, mDetailsList.get(i));
                        break;
                    }
                }
            } else {
                // Expects at least one saved detail; with none stored, get(0) throws.
                sp.saveCurentChiled(this, mDetailsList.get(0));
            }
        }

        // Last fallback: when no rule stored anything, the first entry becomes current.
        if (sp.getCurrentChiled(this) == null) {
            sp.saveCurentChiled(this, mDetailsList.get(0));
        }

        // store current profile details in to shared preference
        Details curDetails = sp.getCurrentChiled(this);

        String phoneNumber = sp.getUserMobile(this);

        List<Details.Parents> mParentsList = curDetails.getParents();
        // The profile comes from the first parent whose mobile equals the signed-in mobile; with
        // no match, the previously saved profile is left unchanged.
        for (Details.Parents parent : mParentsList) {
            if (parent.getMobile().equals(phoneNumber)) {
                UserProfile userProfile = new UserProfile();
                userProfile.set_id(parent.get_id());
                userProfile.setEmail(parent.getEmail());
                userProfile.setFirstname(parent.getFirstname());
                userProfile.setLastname(parent.getLastname());
                userProfile.setEmail(parent.getEmail());
                userProfile.setPassword(parent.getPassword());
                userProfile.setRelation(parent.getRelation());
                userProfile.setMobile(parent.getMobile());
                userProfile.setCountryCode(parent.getCountryCode());
                userProfile.setCountry(parent.getCountry());
                userProfile.setCoupon(parent.getCoupon());
                userProfile.setColorcode(parent.getColorcode());
                Gson gson = new Gson();
                String json = gson.toJson(userProfile);
                sp.saveUserProfle(this, json);
                break;
            }
        }
    }

    @Override
    public void notifyError(String requestType, VolleyError error) {
        // Connection failures only warn here; the refresh check at the end of this method still
        // sends the user on.
        if (error instanceof NoConnectionError) {
            showSnack();
        } else if (error instanceof NetworkError) {
            showSnack();
        } else if (error instanceof ServerError) {

            MyProgressDialog.dismiss();
            // The status code is read right after the body is decoded and before JSON parsing, so
            // a 498 with a non-JSON body still reaches the branch below; only a decoding failure
            // leaves it at 0.
            int errorcode = 0;
            try {
                String responseString = new String(error.networkResponse.data, "utf-8");
                errorcode = error.networkResponse.statusCode;
                JSONObject jsonObject = new JSONObject(responseString);
                String message = jsonObject.getString("message");
                if (message != null) {
                    AppController.getInstance().setToast(message);
                }
            } catch (JSONException | UnsupportedEncodingException e) {
            }


            // For status 498 the server is told through a separate "parentinvalid" request, sent
            // with a null token argument, and a sign-out popup is shown instead of navigating.
            if (errorcode == 498) {
                JSONObject jsonObject = new JSONObject();

                String token = sp.getDeviceId(this);

                try {
                    if (sp.getUserMobile(this) != null) {
                        String utoken = sp.getUserToken(this);
                        jsonObject.put("mobile", sp.getUserMobile(this));
                        jsonObject.put("countryCode", sp.getCcp(this));
                        jsonObject.put("deviceid", "" + token);
                        jsonObject.put("token", utoken);
                        jsonObject.put("platform", "android");
                        if (haveNetworkConnection()) {
                            VolleyService mVolleyService = new VolleyService(this);
                            mVolleyService.tokenBase(Request.Method.POST, "https://api.backend.example/Prod/api/Parent_Flag_Invalid", jsonObject, "parentinvalid", null);
                        } else {
                            showSnack();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The popup cannot be cancelled by touch or Back, so its button, which calls
                // LogoutUtils.errorHandle, is the only way out.
                if (alertPopup == null) {
                    String message = "Your session has expired.\nPlease login again.";
                    alertPopup = new TextWithSingleButtonPopup(this, message, new TextWithSingleButtonPopup.btnClickListener() {
                        @Override
                        public void onClickBtn() {
                            LogoutUtils.errorHandle(SplashActivity.this);
                        }
                    });
                    alertPopup.setCanceledOnTouchOutside(false);
                    alertPopup.setCancelable(false);
                }

                // Showing a dialog on an activity that is finishing would fail, so the popup is
                // skipped then.
                if (!isFinishing() && alertPopup != null) {
                    alertPopup.show();
                }
            }
        }
        // Any other failed refresh goes on with the saved details; an expired session signs out above.
        if (requestType.equals("refresh") && (error.networkResponse == null || error.networkResponse.statusCode != 498)) {
            // Connection errors never dismissed the progress dialog in the branches above, so it
            // is closed here before leaving.
            MyProgressDialog.dismiss();
            dismissSplash();
        }
    }

    public void showSnack() {
        // Returns early when the layout is not attached to a parent, since the Snackbar needs an
        // attached view.
        if (coordinatorLayout == null || coordinatorLayout.getParent() == null) {
            return;
        }

        Snackbar snackbar = Snackbar
                .make(coordinatorLayout, "No internet connection!", Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(this, R.color.not_in));

        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        // Text alignment needs API 23 (M); older versions center the message with gravity instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        } else {
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        if (!isFinishing()) {
            snackbar.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the popup and the progress dialog so neither stays attached to the destroyed
        // activity.
        if (alertPopup != null && alertPopup.isShowing()) {
            alertPopup.dismissDilog();
        }
        if (counterThread != null) {
            counterThread.cancel();
        }
        MyProgressDialog.dismiss();
    }
}
