/*
 * Runs the phone-and-password login screen. On start it either forwards a user who already has a
 * stored token and details straight to SplashActivity, or builds the form, asks the server for the
 * current app version and listens for input. Button handlers check the number and password against
 * per-country rules, copy them into phoneNumber and passWord, and then start a login or
 * forgot-password request through VolleyService. Replies come back through notifySuccess and
 * notifyError, which switch on the tag given with each request ("login", "fp", "update0",
 * "parentinvalid"). A successful login stores the token, credentials and child details in Shared,
 * picks the current child and opens the splash screen.
 */
package com.lorrelix.kriyo.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorrelix.kriyo.R;
import com.hbb20.CCPCountry;
import com.hbb20.CountryCodePicker;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.models.UserProfile;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.MyProgressDialog;
import com.lorrelix.kriyo.utils.TextWithSingleButtonPopup;
import com.lorrelix.kriyo.utils.UpdatePopUp;
import com.lorrelix.kriyo.utils.VersionCheck;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements IResult {
    EditText mPhoneNumber, mPassword;
    /**
     * Filled by the login and forgot-password click handlers just before calLoginApi or
     * calForgetPasswordApi reads them. They do not follow the text fields while the user types.
     */
    String phoneNumber, passWord;
    Button btnLogin;
    TextView forgetpassword;
    private Shared sp;
    private CoordinatorLayout coordinatorLayout;
    private CountryCodePicker loginCcp;
    private ImageView showHideImage;
    private View columnView;
    /**
     * Set in notifyError from the HTTP status of a ServerError. A value of 499 starts the
     * invalid-parent flow instead of a toast.
     */
    int statuscode;
    /**
     * The update and alert dialogs and the timer are kept in fields so that onDestroy can dismiss
     * or cancel whichever of them is still live.
     */
    private UpdatePopUp updatePopUp;
    private TextWithSingleButtonPopup alertPopup;
    private CountDownTimer counterThread;
    private Dialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tags crash reports from this screen with the environment they came from.
        FirebaseCrashlytics.getInstance().setCustomKey("Environment", "Prod");

        setContentView(R.layout.new_act_login_lay);
        // Status bar colouring needs the Lollipop window APIs, so older devices keep the default
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
        sp = new Shared();

        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        // Runs on both branches below, so the push token is fetched and saved as the device id
        // whether or not the form is shown. The callback is asynchronous, so calLoginApi sends
        // whatever device id has been saved by the time the button is pressed.
        subscribeToPushService();
        // The user counts as logged in only when both the token and the details are stored. If
        // either one is missing, the login form is shown.
        if (sp.getUserToken(LoginActivity.this) == null || sp.getDetails(LoginActivity.this) == null) {
            initView();// Assigning each view to their ID's
            setViewListeners();
            if (haveNetworkConnection()) {
                VolleyService mVolleyService = new VolleyService(LoginActivity.this);
                // Version check tagged "update0". Its reply is handled in notifySuccess, and
                // onStop cancels it if the screen goes away first.
                mVolleyService.Login(Request.Method.GET,
                        "https://api.backend.example/Prod/api/Version/KriyoAndroid", null, "update0");
            } else {
                showSnack();
            }
        } else {
            // Hands off to the splash screen with CLEAR_TOP and passes on any extras this activity
            // was launched with, so they reach the next screen unchanged.
            Intent i = new Intent(this, SplashActivity.class);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (getIntent().getExtras() != null) {
                i.putExtras(getIntent().getExtras());
            }
            startActivity(i);
            finish();
        }
        // This check also runs after finish() on the forward path. There displayAlert sees
        // isFinishing() is true and builds the dialog without showing it.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("appLink")) {
            String appLink = getIntent().getExtras().getString("appLink");
            String message = getIntent().getExtras().getString("message");
            displayAlert(message, appLink);
        }

    }

    /**
     * Wires every input and button on the form. It must run after initView, because it uses the
     * views that initView looks up.
     */
    private void setViewListeners() {
        // Caps the number length by country: IN and US allow 10 digits and every other country
        // allows 12. For example, switching from IN to GB raises the cap from 10 to 12 and changes
        // the hint from "Mobile Number" to "Phone Number".
        loginCcp.setOnCountryChangeListener(() -> {
            if (loginCcp.getSelectedCountryNameCode().equals("IN")) {
                setEditTextMaxLength(mPhoneNumber, 10);
                mPhoneNumber.setHint("Mobile Number");
            } else {
                mPhoneNumber.setHint("Phone Number");
                if (loginCcp.getSelectedCountryNameCode().equals("US")) {
                    setEditTextMaxLength(mPhoneNumber, 10);
                } else {
                    setEditTextMaxLength(mPhoneNumber, 12);
                }
            }
        });
        // Runs after the change listener is attached, then picks the starting country from the
        // network or the locale.
        setDefaultCountryCode();

        mPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The country picker and its separator are visible only while the number field
                // holds non-blank text. A field of only spaces hides them again.
                if (s.toString().trim().length() == 0) {
                    loginCcp.setVisibility(View.GONE);
                    columnView.setVisibility(View.GONE);
                } else {
                    loginCcp.setVisibility(View.VISIBLE);
                    columnView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The show/hide eye is enabled only while the password has non-blank content, so
                // an empty field cannot be toggled.
                if (s.toString().trim().length() == 0) {
                    disableShowImage();
                } else {
                    enableShowImage();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        showHideImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null transformation means the password is currently shown in clear text. Each
                // click flips between masked and visible, swaps the icon to match, and puts the
                // cursor back at the end of the text.
                if (mPassword.getTransformationMethod() == null) {
                    mPassword.setTransformationMethod(new PasswordTransformationMethod());
                    showShowImage();
                    mPassword.setSelection(mPassword.getText().length());
                    hideKeyboard(LoginActivity.this);
                } else {
                    mPassword.setTransformationMethod(null);
                    showHideImage();
                    mPassword.setSelection(mPassword.getText().length());
                    hideKeyboard(LoginActivity.this);
                }
            }
        });

        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Masks off the action bits so that flags combined with the IME action do not stop
                // the DONE or NEXT cases from matching.
                int result = actionId & EditorInfo.IME_MASK_ACTION;
                switch (result) {
                    case EditorInfo.IME_ACTION_DONE:
                        hideKeyboard(LoginActivity.this);
                        break;
                    case EditorInfo.IME_ACTION_NEXT:
                        break;
                    default:
                }
                // Returning false leaves the default editor handling in place, such as moving
                // focus on NEXT.
                return false;
            }
        });

        mPhoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                int result = actionId & EditorInfo.IME_MASK_ACTION;
                switch (result) {
                    case EditorInfo.IME_ACTION_DONE:
                        break;
                    case EditorInfo.IME_ACTION_NEXT:
                        // Moving from the number to the password field forces the password back to
                        // masked and sets the icon to its "show" state, so the icon and the mask
                        // always agree.
                        showShowImage();
                        mPassword.setTransformationMethod(new PasswordTransformationMethod());
                        mPassword.setCursorVisible(true);
                        break;
                    default:
                }
                return false;
            }
        });

        // Validation order: empty number, then a number check for IN and US only, then password
        // empty, then password under 6 characters. For example, IN with "9876543210" and password
        // "abc12" gets "Invalid Password", while "0876543210" gets "Enter a valid Mobile Number".
        // For other countries only the length cap limits the number.
        btnLogin.setOnClickListener(v -> {
            phoneNumber = mPhoneNumber.getText().toString().trim(); // Fetch from EditText and assigns to variable
            // Trimming means a password of only spaces counts as empty, and surrounding spaces are
            // never sent.
            passWord = mPassword.getText().toString().trim();
            if (phoneNumber.length() == 0) {
                if (loginCcp.getSelectedCountryNameCode().equals("IN")) {
                    AppController.getInstance().setToast("Enter Mobile Number");
                } else {
                    AppController.getInstance().setToast("Enter Phone Number");
                }
            } else if (loginCcp.getSelectedCountryNameCode().equals("IN")
                    || loginCcp.getSelectedCountryNameCode().equals("US")) {
                if (mPhoneNumber.getText().toString().trim().length() == 10
                        && !mPhoneNumber.getText().toString().trim().startsWith("0")) {
                    if (passWord.length() == 0) {
                        AppController.getInstance().setToast("Enter Password");
                    } else if (passWord.length() < 6) {
                        AppController.getInstance().setToast("Invalid Password");
                    } else {
                        calLoginApi();
                    }
                } else {
                    if (loginCcp.getSelectedCountryNameCode().equals("IN")) {
                        AppController.getInstance().setToast("Enter a valid Mobile Number");
                    } else {
                        AppController.getInstance().setToast("Enter a valid Phone Number");
                    }
                }
            } else {
                if (passWord.length() == 0) {
                    AppController.getInstance().setToast("Enter Password");
                } else if (passWord.length() < 6) {
                    AppController.getInstance().setToast("Invalid Password");
                } else {
                    calLoginApi();
                }
            }
        });
        // Uses the same number rules as login but needs no password. For IN and US the number must
        // be exactly 10 digits and must not start with 0 before the request is sent.
        forgetpassword.setOnClickListener(v -> {
            phoneNumber = mPhoneNumber.getText().toString().trim(); // Fetch from EditText and assigns to variable
            if (phoneNumber.length() == 0) {
                if (loginCcp.getSelectedCountryNameCode().equals("IN")) {
                    AppController.getInstance().setToast("Enter Mobile Number");
                } else {
                    AppController.getInstance().setToast("Enter Phone Number");
                }
            } else if (loginCcp.getSelectedCountryNameCode().equals("IN")
                    || loginCcp.getSelectedCountryNameCode().equals("US")) {
                if (mPhoneNumber.getText().toString().trim().length() == 10
                        && !mPhoneNumber.getText().toString().startsWith("0")) {
                    calForgetPasswordApi();
                } else {
                    if (loginCcp.getSelectedCountryNameCode().equals("IN")) {
                        AppController.getInstance().setToast("Enter a valid Mobile Number");
                    } else {
                        AppController.getInstance().setToast("Enter a valid Phone Number");
                    }
                }
            } else {
                calForgetPasswordApi();
            }
        });
    }

    /**
     * Turns the eye on or off as a control; the icon it shows is set separately by showShowImage
     * and showHideImage.
     */
    private void enableShowImage() {
        showHideImage.setClickable(true);
        showHideImage.setEnabled(true);
    }

    private void disableShowImage() {
        showHideImage.setClickable(false);
        showHideImage.setEnabled(false);
    }

    /**
     * Icon shown while the password is masked, offering to reveal it.
     */
    private void showShowImage() {
        showHideImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_noun_show_password));
    }

    /**
     * Icon shown while the password is visible, offering to mask it.
     */
    private void showHideImage() {
        showHideImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_noun_hide_icon));
    }

    /**
     * Picks the first country found among the network country, then the device locale country,
     * then "IN". A code is used only if the picker library's master list knows it; otherwise "IN"
     * is set.
     */
    private void setDefaultCountryCode() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        String countryISO = tm.getNetworkCountryIso();
        if (countryISO == null || countryISO.isEmpty()) {
            Configuration config = getResources().getConfiguration();
            countryISO = config.locale.getCountry();
        }
        if (countryISO == null || countryISO.isEmpty()) {
            loginCcp.setCountryForNameCode("IN");
        } else {
            CCPCountry country = CCPCountry.getCountryForNameCodeFromLibraryMasterList(this, CountryCodePicker.Language.ENGLISH, countryISO);
            if (country == null) {
                loginCcp.setCountryForNameCode("IN");
            } else {
                loginCcp.setCountryForNameCode(countryISO);
            }
        }
    }

    /**
     * Saves the mobile number and dialling code in Shared before the request, then posts them with
     * the tag "fp". The progress dialog is shown only after both JSON fields are put, so a
     * JSONException leaves no dialog to dismiss.
     */
    private void calForgetPasswordApi() {
        if (haveNetworkConnection()) {
            sp.saveUserMobile(LoginActivity.this, phoneNumber);
            sp.saveCcp(LoginActivity.this, loginCcp.getSelectedCountryCodeWithPlus());
            // Attaches the full international number to crash reports, for example "+91" followed
            // by the ten digits.
            FirebaseCrashlytics.getInstance().setCustomKey("Mobile Number", loginCcp.getSelectedCountryCodeWithPlus() + phoneNumber);
            JSONObject jsonobj = new JSONObject();
            try {
                jsonobj.put("mobile", phoneNumber);
                jsonobj.put("countryCode", loginCcp.getSelectedCountryCodeWithPlus());
                MyProgressDialog.show(LoginActivity.this, R.string.wait_message);
                VolleyService mVolleyService = new VolleyService(LoginActivity.this);
                mVolleyService.tokenBase(Request.Method.POST,
                        "https://api.backend.example/Prod/api/ParentForgotPassword", jsonobj, "fp", null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            showSnack();
        }
    }

    /**
     * Builds the login body from the entered credentials, the stored device id and device details,
     * then posts it with the tag "login" when a network is up. The keyboard is hidden whether or
     * not the request goes out.
     */
    private void calLoginApi() {
        String deviceid = sp.getDeviceId(this);
        String model = Build.BRAND + " " + Build.MODEL;
        String osVer = Build.VERSION.RELEASE;
        String version = null;
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the package lookup fails, version stays null and the body carries no usable app
            // version.
            version = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("countryCode", loginCcp.getSelectedCountryCodeWithPlus());
            jsonobj.put("mobile", phoneNumber);
            jsonobj.put("password", passWord);
            // Prefixing with an empty string turns a missing device id into the text "null" rather
            // than leaving it out.
            jsonobj.put("deviceid", "" + deviceid);
            jsonobj.put("platform", "android");
            jsonobj.put("AndroidmodelName", model);
            jsonobj.put("Androidappversion", version);
            jsonobj.put("AndroidOS", osVer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        hideKeyboard(LoginActivity.this);
        if (haveNetworkConnection()) {
            MyProgressDialog.show(LoginActivity.this, R.string.wait_message);
            VolleyService mVolleyService = new VolleyService(LoginActivity.this);
            mVolleyService.Login(Request.Method.POST,
                    "https://api.backend.example/Prod/api/parent_Login", jsonobj, "login");
        } else {
            showSnack();
        }
    }

    /**
     * Looks up the form views and binds the number field to the country picker. The picker and its
     * separator start hidden until a number is typed.
     */
    private void initView() {
        mPhoneNumber = findViewById(R.id.et_mobile_number);
        mPassword = findViewById(R.id.et_password);
        forgetpassword = findViewById(R.id.forget_password);
        btnLogin = findViewById(R.id.btn_login);
        loginCcp = findViewById(R.id.ccp);
        loginCcp.registerCarrierNumberEditText(mPhoneNumber);
        showHideImage = findViewById(R.id.show_hide_image);
        columnView = findViewById(R.id.column_separate);
        loginCcp.registerCarrierNumberEditText(mPhoneNumber);
        loginCcp.setVisibility(View.GONE);
        columnView.setVisibility(View.GONE);
    }

    /**
     * Handles successful replies by request tag. Every branch falls through to the dismiss at the
     * end, so the progress dialog closes even when a branch returns early through an exception.
     */
    @Override
    public void notifySuccess(String requestType, Object response) {
        switch (requestType) {
            case "login":
                JSONObject responseJ = (JSONObject) response;
                try {
                    // The token is saved before status is read, so a reply with status false still
                    // overwrites the stored token.
                    String usertoken = responseJ.getString("token");
                    sp.saveUsertoken(LoginActivity.this, usertoken);
                    Boolean status = responseJ.getBoolean("status");
                    if (status) {
                        // Stores the current field contents, trimmed, together with the dialling
                        // code. They are read back by reArrangeData and by the 499 handling in
                        // notifyError.
                        sp.saveUserMobile(LoginActivity.this, mPhoneNumber.getText().toString().trim());
                        sp.savepassword(LoginActivity.this, mPassword.getText().toString().trim());
                        sp.saveCcp(LoginActivity.this, loginCcp.getSelectedCountryCodeWithPlus());
                        JSONArray jsonDetailsArray = responseJ.getJSONArray("details");
                        // Keeps the raw details array as JSON text and also parses it with a
                        // TypeToken so Gson can build a List of Details for reArrangeData.
                        sp.saveDetails(LoginActivity.this, jsonDetailsArray.toString());
                        Gson gson = new Gson();
                        Type listType = new TypeToken<List<Details>>() {
                        }.getType();
                        List<Details> listDetails = gson.fromJson(jsonDetailsArray.toString(), listType);
                        // The current child and the user profile must be stored before the splash
                        // screen starts, since that screen is launched right after.
                        reArrangeData(listDetails);
                        MyProgressDialog.dismiss();
                        Intent i = new Intent(this, SplashActivity.class);
                        // Tells the splash screen that it was reached by a fresh login rather than
                        // from a stored session.
                        i.putExtra("fromLogin", true);
                        i.addCategory(Intent.CATEGORY_HOME);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        if (getIntent().getExtras() != null) {
                            i.putExtras(getIntent().getExtras());
                        }
                        startActivity(i);
                        finish();
                    } else {
                        MyProgressDialog.dismiss();
                        String error = responseJ.getString("mesaage");
                        if (error != null) {
                            AppController.getInstance().setToast(error);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // With status true there are three outcomes. An empty url and no email shows the
            // message as a toast. An empty url with an email opens CheckPinActivity with that
            // email. A non-empty url is first fetched with GET under the tag "126" and then
            // CheckPinActivity opens. A false status only closes the progress dialog.
            case "fp":
                JSONObject jObjectFP = (JSONObject) response;
                try {
                    Boolean status = jObjectFP.getBoolean("status");
                    if (status) {
                        String url = jObjectFP.getString("url");
                        String mailId = null;
                        if (!jObjectFP.isNull("email")) {
                            mailId = jObjectFP.getString("email");
                        }
                        String message = jObjectFP.getString("message");
                        MyProgressDialog.dismiss();
                        if (url.isEmpty()) {
                            if (mailId == null || mailId.isEmpty()) {
                                AppController.getInstance().setToast(message);
                            } else {
                                Intent i = new Intent(LoginActivity.this, CheckPinActivity.class);
                                i.putExtra("email", mailId);
                                i.putExtra("isshowNo", false);
                                startActivity(i);
                                finish();
                            }
                        } else {
                            if (haveNetworkConnection()) {
                                VolleyService mVolleyService = new VolleyService(LoginActivity.this);
                                // The tag "126" has no case of its own, so its reply reaches the
                                // default branch and only closes the progress dialog.
                                mVolleyService.Login(Request.Method.GET, url, null, "126");
                                Intent i = new Intent(LoginActivity.this, CheckPinActivity.class);
                                if (mailId != null) {
                                    i.putExtra("email", mailId);
                                }
                                i.putExtra("isShowNo", true);
                                startActivity(i);
                                finish();
                            } else {
                                showSnack();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // Saves the store version and offers an update only when the version strings differ
            // and the server flags a forced or recommended update. Any difference counts, not only
            // an older device version: "2.1" against "2.0" still opens the popup.
            case "update0":
                JSONObject jObjectF = (JSONObject) response;
                try {
                    Boolean status = jObjectF.getBoolean("status");
                    if (status) {
                        JSONObject details = jObjectF.getJSONObject("details");
                        String playstoreVer = details.getString("version");
                        Boolean forceUpdate = details.getBoolean("forceUpdate");
                        Boolean recommendUpdate = details.getBoolean("recommendUpdate");
                        String deviceVer = new VersionCheck(LoginActivity.this).getDeviceVersion();
                        sp.savePlayStoreVer(LoginActivity.this, playstoreVer);
                        if (!deviceVer.equals(playstoreVer)) {
                            if (forceUpdate || recommendUpdate) {
                                String messages = "You are using version " + deviceVer + "\n" + "Latest version available is " + playstoreVer;
                                // The popup button opens the store listing and then closes the
                                // popup. Touching outside the popup does not close it.
                                updatePopUp = new UpdatePopUp(LoginActivity.this, () -> {
                                    gotoPlayStore();
                                    updatePopUp.dismiss();
                                }, messages, forceUpdate, recommendUpdate);
                                updatePopUp.setCanceledOnTouchOutside(false);
                                // Showing a dialog on an activity that is finishing would fail, so
                                // the popup is built but shown only while the screen is alive.
                                if (!this.isFinishing()) {
                                    updatePopUp.show();
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        // Also covers tags such as "update0" that never showed the dialog.
        MyProgressDialog.dismiss();
    }

    /**
     * Opens the store link in whatever app handles it. If no app can, a toast is shown instead of
     * crashing.
     */
    private void gotoPlayStore() {
        try {
            Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("http://applink.example"));
            startActivity(in);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(getApplicationContext(), "No activity found .", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Chooses the current child from the login details. The favourite id is matched against each
     * entry's _id, so with favourite "b" and ids a, b, c, entry b is saved. With no favourite, the
     * first entry is used. The first entry is also the fallback when no current child is stored at
     * all.
     */
    private void reArrangeData(List<Details> listDetails) {
        String favChildId = sp.getUserFavID(LoginActivity.this);
        if (favChildId != null) {
            for (int i = 0; i < listDetails.size(); i++) {
                if (favChildId.equals(listDetails.get(i).get_id())) {
                    sp.saveCurentChiled(LoginActivity.this, listDetails.get(i));
                    break;
                }
            }
        } else {
            sp.saveCurentChiled(LoginActivity.this, listDetails.get(0));
        }
        // If the favourite id matched nothing, this saves the first entry only when no earlier
        // current child is still stored.
        if (sp.getCurrentChiled(LoginActivity.this) == null) {
            sp.saveCurentChiled(LoginActivity.this, listDetails.get(0));
        }
        Details currentChild = sp.getCurrentChiled(LoginActivity.this);
        FirebaseCrashlytics.getInstance().setCustomKey("School Name", currentChild.getSchoolname());

        String userMObile = sp.getUserMobile(LoginActivity.this);
        FirebaseCrashlytics.getInstance().setCustomKey("Mobile Number", sp.getUserMobile(LoginActivity.this));

        // Finds the first parent of the current child whose mobile equals the stored user mobile
        // and saves that parent as the user profile in JSON form. If no parent matches, no profile
        // is saved.
        for (Details.Parents items : currentChild.getParents()) {
            if (!items.getMobile().equals(userMObile)) {
                continue;
            }
            UserProfile userProfile = new UserProfile();
            userProfile.set_id(items.get_id());
            userProfile.setEmail(items.getEmail());
            userProfile.setFirstname(items.getFirstname());
            userProfile.setLastname(items.getLastname());
            userProfile.setEmail(items.getEmail());
            userProfile.setPassword(items.getPassword());
            userProfile.setRelation(items.getRelation());
            userProfile.setMobile(items.getMobile());
            userProfile.setCountryCode(items.getCountryCode());
            userProfile.setCountry(items.getCountry());
            userProfile.setCoupon(items.getCoupon());
            userProfile.setColorcode(items.getColorcode());
            Gson gson = new Gson();
            String profileJsonStr = gson.toJson(userProfile);
            sp.saveUserProfle(LoginActivity.this, profileJsonStr);

            FirebaseCrashlytics.getInstance().setCustomKey("User Name", items.getFirstname());
            break;
        }
    }

    /**
     * Connection and network errors show the offline snackbar. Server errors are decoded from the
     * UTF-8 response body as JSON, and its "message" field is read. Other error types only close
     * the progress dialog.
     */
    @Override
    public void notifyError(String requestType, VolleyError error) {
        MyProgressDialog.dismiss();
        if (error instanceof NoConnectionError) {
            showSnack();
        } else if (error instanceof NetworkError) {
            showSnack();
        } else if (error instanceof ServerError) {
            MyProgressDialog.dismiss();
            String errorJData = null;
            String errDetails = null;
            JSONObject jData = null;
            try {
                errorJData = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                // The status is taken before the body is parsed, so it is set even when the body
                // is not valid JSON.
                statuscode = error.networkResponse.statusCode;
                jData = new JSONObject(errorJData);
                errDetails = jData.getString("message");
            } catch (JSONException e) {
            }
            // Status 499: if a mobile number is stored, the stored mobile, dialling code, device
            // id and token are posted under the tag "parentinvalid". Then details[0].appLink is
            // read from the error body and shown in an alert together with the message.
            if (statuscode == 499) {
                JSONObject jsonDeleteacnt = new JSONObject();
                String deviceid = sp.getDeviceId(this);
                try {
                    if (!(sp.getUserMobile(LoginActivity.this) == null)) {
                        String userToken = sp.getUserToken(this);
                        jsonDeleteacnt.put("mobile", sp.getUserMobile(LoginActivity.this));
                        jsonDeleteacnt.put("countryCode", sp.getCcp(this));
                        jsonDeleteacnt.put("deviceid", "" + deviceid);
                        jsonDeleteacnt.put("token", userToken);
                        jsonDeleteacnt.put("platform", "android");
                        if (haveNetworkConnection()) {
                            VolleyService mVolleyService = new VolleyService(LoginActivity.this);
                            mVolleyService.tokenBase(Request.Method.POST,
                                    "https://api.backend.example/Prod/api/Parent_Flag_Invalid",
                                    jsonDeleteacnt, "parentinvalid", null);
                        } else {
                            showSnack();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONArray jsonDetailsArray = jData.getJSONArray("details");
                    JSONObject jsonObject = jsonDetailsArray.getJSONObject(0);
                    String appLink = jsonObject.getString("appLink");
                    displayAlert(errDetails, appLink);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // Any other status shows the server message as a toast. Failures of the
                // "parentinvalid" call itself are kept silent.
                if (errDetails != null && !requestType.equals("parentinvalid")) {
                    AppController.getInstance().setToast(errDetails);
                }
            }
        }
    }

    /**
     * Opens the given link in an external app, with a toast fallback when no app can open it.
     */
    private void goToLoadUrl(String url) {
        try {
            Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(in);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(getApplicationContext(), "No activity found .", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hides the keyboard when a tap ends outside the focused EditText. Focus is checked before
     * dispatch but measured after, since the touch may move it. The raw point is turned into
     * parent coordinates: with left 40, right 680 and screen x 40, a raw x of 20 gives 20 + 40 -
     * 40 = 20, which is below 40 and so outside.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(event);
        if (v instanceof EditText) {
            View w = getCurrentFocus();
            int[] scrcoords = new int[2];
            w.getLocationOnScreen(scrcoords);
            float x = event.getRawX() + w.getLeft() - scrcoords[0];
            float y = event.getRawY() + w.getTop() - scrcoords[1];
            if (event.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom())) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getWindow().getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                }
            }
        }
        return ret;
    }

    /**
     * Fetches the push registration token and saves it as the device id that login and the
     * invalid-parent call send. On failure only a warning is logged and the old id stays.
     */
    private void subscribeToPushService() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("LoginActivity "
                                    , "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        Shared sp = new Shared();
                        sp.saveDeviceId(LoginActivity.this, token);
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Returns true if any network of type WIFI or MOBILE reports itself connected. Other types,
     * such as ethernet, are ignored, so a device on only those counts as offline.
     */
    public boolean haveNetworkConnection() {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
                if (ni.isConnected()) {
                    haveConnectedWifi = true;
                }
            }
            if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (ni.isConnected()) {
                    haveConnectedMobile = true;
                }
            }
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    /**
     * Returns without showing anything when the layout is missing or detached. Text centring uses
     * the text-alignment API from Marshmallow on and gravity before it.
     */
    public void showSnack() {
        if (coordinatorLayout == null || coordinatorLayout.getParent() == null) {
            return;
        }
        Snackbar snackbar = Snackbar
                .make(coordinatorLayout, "No internet connection!", Snackbar.LENGTH_LONG);
        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(ContextCompat.getColor(this, R.color.not_in));
        TextView textView = snackBarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        } else {
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        snackbar.show();
    }

    /**
     * Only the version check is cancelled here, so its reply cannot open the update popup after
     * the screen stops. Login and forgot-password requests are left to finish.
     */
    @Override
    protected void onStop() {
        super.onStop();
        VolleyService mVolleyService = new VolleyService(this);
        mVolleyService.cancelRequest("update0");
    }

    /**
     * Replaces every existing input filter on the field with a single length cap.
     */
    public void setEditTextMaxLength(EditText editText, int length) {
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    /**
     * Dismisses any popup or dialog still showing and cancels the timer, so no window stays
     * attached to a destroyed activity. Fields are cleared so that later callbacks see null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (updatePopUp != null && updatePopUp.isShowing()) {
            updatePopUp.dismissDilog();
            updatePopUp = null;
        }
        if (alertPopup != null && alertPopup.isShowing()) {
            alertPopup.dismissDilog();
            alertPopup = null;
        }
        if (counterThread != null) {
            counterThread.cancel();
            counterThread = null;
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        MyProgressDialog.dismiss();
    }

    /**
     * Uses the decor view's window token, so the keyboard is hidden whichever view holds focus. A
     * null activity or window is ignored.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Builds a titleless alert from its layout. PROCEED closes it and opens the url; the other
     * button or a tap outside only closes it. The dialog is kept in alertDialog for onDestroy and
     * shown only while the activity is not finishing.
     */
    private void displayAlert(String bodyText, String url) {
        alertDialog = new Dialog(this);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setContentView(R.layout.sms_charge_alert);

        TextView header = alertDialog.findViewById(R.id.headertext);
        TextView text = alertDialog.findViewById(R.id.txview);
        header.setText("Alert!");
        text.setText(bodyText);


        Button ok = alertDialog.findViewById(R.id.buttonok);
        Button cancel = alertDialog.findViewById(R.id.buttonexit);
        ok.setText("PROCEED");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                goToLoadUrl(url);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        if (!this.isFinishing()) {
            alertDialog.show();
        }
    }

}
