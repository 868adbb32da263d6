/*
 * Lets a signed-in user edit account settings (phone, email, password, a shopping-as choice,
 * number of kids and a notification switch) and link a Facebook account. onCreate fills the fields
 * from mConfig and routes every click through onClick, which dispatches by view id. The Facebook
 * user id is written to mConfig from three places: the token present at startup, the token
 * tracker, and the login button callback, which only fires because onActivityResult forwards
 * results to callbackManager. The notification switch and the Let's Go button each send a Volley
 * POST carrying the bearer token from mConfig "AccessToken", and on a reply they write the
 * accepted values back to mConfig. Leaving the screen asks for confirmation when any field holds
 * text.
 */
package com.welrolor.mommedowns.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.StringRequest;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.models.FilterNumsOfKids;
import com.welrolor.mommedowns.models.FilterShoppingAs;
import com.welrolor.mommedowns.web.MDApiType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;


public class SettingsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Codes passed to showFilterPickerDlg; each one picks which enum, dialog title, field and text
     * view the picker reads and writes.
     */
    private static final int FILTER_SHOPPING_AS = 1;
    private static final int FILTER_NUM_OF_KIDS = 2;
    ScrollView scrollView;
    EditText edtPhone, edtEmail, edtConfirmEmail, edtOldPassword;
    EditText edtPassword, edtConfirmPassword;
    SwitchCompat swNotification;
    TextView edtShoppingAs, edtNumOfKids;
    /**
     * Last values picked in the dialog. They start null on each creation even though the text
     * views are filled from mConfig, so the picker then opens with no row checked.
     */
    FilterShoppingAs filterShoppingAs;
    FilterNumsOfKids filterNumsOfKids;
    /**
     * Receives the login button's results, fed from onActivityResult.
     */
    CallbackManager callbackManager;
    AccessTokenTracker accessTokenTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        findViewById(R.id.left_button).setOnClickListener(this);
        findViewById(R.id.btnLetsGo).setOnClickListener(this);

        // Init facebook login
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        // Reports later token changes such as a login or logout. Only a non-null token is saved,
        // so a logout leaves the stored "FacebookUserId" and "FacebookConnected" values as they
        // were.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(
                    AccessToken oldAccessToken,
                    AccessToken currentAccessToken) {
                // No token after logout
                if (currentAccessToken != null) {
                    String userId = currentAccessToken.getUserId();
                    // Save userId to SharePreference
                    mConfig.set("FacebookUserId", userId);
                    mConfig.set("FacebookConnected", 1);
                    Profile.getCurrentProfile();
                }
            }
        };
        // Covers a user already logged in before this screen opened, since the tracker reports
        // only later changes.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            String userId = accessToken.getUserId();
            // Save userId to SharePreference
            mConfig.set("FacebookUserId", userId);
            mConfig.set("FacebookConnected", 1);
            Profile.getCurrentProfile();
        }

        LoginButton loginButton = (LoginButton) findViewById(R.id.btnFacebookLogin);
        loginButton.setReadPermissions(Arrays.asList("public_profile", "email", "user_birthday"));
        // Only success writes to mConfig; cancel and error leave the stored values untouched.
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                String userId = loginResult.getAccessToken().getUserId();
                // Save userId to SharePreference
                mConfig.set("FacebookUserId", userId);
                mConfig.set("FacebookConnected", 1);
                Profile.getCurrentProfile();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
            }
        });

        // Bind Pinterest OnClick
        findViewById(R.id.btnPinterestLogin).setOnClickListener(this);

        edtPhone = (EditText) findViewById(R.id.edtPhone);
        // Phone, email and the two picker texts are prefilled, but the confirm-email and password
        // fields start blank. With a stored email, saving without retyping it in the confirm field
        // fails the match check in saveSettings.
        edtPhone.setText(mConfig.getEnt("CurrentUserPhone"));
        edtEmail = (EditText) findViewById(R.id.edtEmail);
        edtConfirmEmail = (EditText) findViewById(R.id.edtConfirmEmail);
        edtEmail.setText(mConfig.getEnt("CurrentUserEmail"));
        swNotification = (SwitchCompat) findViewById(R.id.swNotification);
        // The switch starts on when the stored "Notification" value is above zero, using 0 when
        // nothing is stored.
        swNotification.setChecked(mConfig.getIntEnt("Notification", 0) > 0);
        // A click listener rather than a checked-change listener, so setChecked calls made in code
        // do not re-enter setSwNotification; only user taps do.
        swNotification.setOnClickListener(this);
        edtOldPassword = (EditText) findViewById(R.id.edtOldPassword);
        edtPassword = (EditText) findViewById(R.id.edtNewPassword);
        edtConfirmPassword = (EditText) findViewById(R.id.edtConfirmPassword);
        edtShoppingAs = (TextView) findViewById(R.id.edtShoppingAs);
        edtShoppingAs.setText(mConfig.getEnt("ShoppingAs"));
        edtNumOfKids = (TextView) findViewById(R.id.edtNumberOfKids);
        edtNumOfKids.setText(mConfig.getEnt("NumberOfKids"));
        edtShoppingAs.setOnClickListener(this);
        edtNumOfKids.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops token callbacks once the activity is destroyed.
        accessTokenTracker.stopTracking();
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here are ignored.
        int id = v.getId();
        if (id == R.id.left_button) onBackPressed();
        else if (id == R.id.swNotification) setSwNotification();
        else if (id == R.id.edtShoppingAs) showFilterPickerDlg(FILTER_SHOPPING_AS);
        else if (id == R.id.edtNumberOfKids) showFilterPickerDlg(FILTER_NUM_OF_KIDS);
        else if (id == R.id.btnLetsGo) saveSettings();
        else if (id == R.id.btnPinterestLogin) pinterestLogin();
    }

    private void showFilterPickerDlg(final int filterOption) {
        // A checked index of -1 makes setSingleChoiceItems show no row as checked.
        int checkedItem = -1;
        Enum[] enums = null;
        String title = null;
        if (filterOption == FILTER_SHOPPING_AS) {
            title = "Shopping as";
            enums = FilterShoppingAs.values();
            if (filterShoppingAs != null)
                checkedItem = filterShoppingAs.ordinal();
        } else if (filterOption == FILTER_NUM_OF_KIDS) {
            title = "Number of kids";
            enums = FilterNumsOfKids.values();
            if (filterNumsOfKids != null)
                checkedItem = filterNumsOfKids.ordinal();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title);
        // Row labels come from each constant's toString, while the chosen value is displayed with
        // getTitle. Rows keep the values() order, so a row index maps straight back to its
        // constant.
        final String[] items = new String[enums.length];
        for (int i = 0; i < enums.length; i++) {
            items[i] = enums[i].toString();
        }
        builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                if (filterOption == FILTER_SHOPPING_AS) {
                    // which is the tapped row index; for example, tapping the second row selects
                    // values()[1].
                    filterShoppingAs = FilterShoppingAs.values()[which];
                    edtShoppingAs.setText(filterShoppingAs.getTitle());
                } else if (filterOption == FILTER_NUM_OF_KIDS) {
                    filterNumsOfKids = FilterNumsOfKids.values()[which];
                    edtNumOfKids.setText(filterNumsOfKids.getTitle());
                }
                // Dismissal waits 300 ms, so the checked radio button stays visible briefly before
                // the dialog closes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                }, 300);

            }
        });
        // A tap applies the choice immediately, so Cancel only closes a dialog in which nothing
        // was tapped.
        builder.setNegativeButton("Cancel", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void pinterestLogin() {
        // Pinterest linking only shows a notice; nothing is sent.
        showAlert("We are working on adding this feature. Check back soon for an update!");
    }

    /**
     * When onClick runs, the switch has already toggled, so isChecked gives the new state. Turning
     * it on sends the request at once. Turning it off puts the switch back on and asks for
     * confirmation; the switch only goes off after the server reports success.
     */
    private void setSwNotification() {
        if (swNotification.isChecked()) {
            updateNotificationSetting(true);
        }
        else {
            swNotification.setChecked(true);
            final Dialog confirmActionDlg = new Dialog(mContext);
            confirmActionDlg.setContentView(R.layout.dialog_confirm);
            ((TextView) confirmActionDlg.findViewById(R.id.chooseActionTitle))
                    .setText(R.string.confirm_cancel_notification);
            final View btnNo = confirmActionDlg.findViewById(R.id.btnNo);
            final View btnYes = confirmActionDlg.findViewById(R.id.btnYes);
            addRippleEffect(btnNo);
            addRippleEffect(btnYes);
            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmActionDlg.dismiss();
                }
            });
            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmActionDlg.dismiss();
                    // Yes sends the "off" request. No leaves the switch on and sends nothing.
                    updateNotificationSetting(false);
                }
            });
            confirmActionDlg.show();
        }
    }

    /**
     * Posts the flag as the form field "notification" with "1" or "0", showing a progress dialog
     * until Volley calls back.
     */
    private void updateNotificationSetting(final boolean notificationSetting) {
        showProgressDialog();
        RequestQueue requestQueue = mMyApp.getRequestQueue();
        StringRequest request =
                new StringRequest(
                        Request.Method.POST,
                        MDApiType.getNotificationSettingUrl(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                hideProgressDialog();
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // An "error" key takes priority. Otherwise "message" is
                                    // compared with "success" ignoring case, and any other message
                                    // is silently ignored. Example: {"message":"Success"} with
                                    // notificationSetting false unchecks the switch and stores 0.
                                    if (jsonObject.has("error")) {
                                        showAlert(jsonObject.getString("error"));
                                    } else if (jsonObject.has("message") && !jsonObject.isNull("message")) {
                                        String message = jsonObject.getString("message");
                                        if (message.toLowerCase().equals("success")) {
                                            // When enabling, the tap already checked the switch,
                                            // so only disabling needs to change it here.
                                            if (!notificationSetting)
                                                swNotification.setChecked(false);
                                            mConfig.set("Notification", notificationSetting ? 1 : 0);
                                        }
                                    }
                                } catch (JSONException e) {
                                    // A body that is not a JSON object shows the generic server
                                    // error, and the stored setting stays as it was.
                                    showMessage(R.string.error_server);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                hideProgressDialog();
                                // On a network or HTTP failure the switch keeps its state. An
                                // enable attempt therefore leaves the switch checked while
                                // "Notification" is not updated.
                                showMessage(error.getMessage());
                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("notification", notificationSetting ? "1" : "0");
                        return params;
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        final Map<String, String> headers = new HashMap<>();
                        headers.put("Accept", "application/json");
                        // Each request reads the bearer token again from mConfig "AccessToken"
                        // when Volley builds the headers.
                        headers.put("Authorization", String.format("Bearer %s", mConfig.getEnt("AccessToken")));
                        return headers;
                    }
                };
        requestQueue.add(request);
    }

    /**
     * Reads every field, hides the keyboard for each text field, checks the inputs, then posts all
     * six values, including empty ones.
     */
    private void saveSettings() {
        final String phone = edtPhone.getText().toString();
        final String email = edtEmail.getText().toString();
        String confirmEmail = edtConfirmEmail.getText().toString();
        final String oldPass = edtOldPassword.getText().toString();
        final String newPass = edtPassword.getText().toString();
        String confirmPass = edtConfirmPassword.getText().toString();
        final String shoppingAs = edtShoppingAs.getText().toString();
        final String numOfKids = edtNumOfKids.getText().toString();

        hideKeyboard(edtPhone);
        hideKeyboard(edtEmail);
        hideKeyboard(edtConfirmEmail);
        hideKeyboard(edtOldPassword);
        hideKeyboard(edtPassword);
        hideKeyboard(edtConfirmPassword);

        // The checks run in order: email match, password match, then length. The first failure
        // shows an alert and returns before any request. Empty new and confirm passwords pass all
        // three, so the password can stay unchanged. Example: "abc12" typed twice fails the length
        // check, since 5 < 6.
        if (!email.equals(confirmEmail)) {
            showAlert(R.string.error_match_email);
            return;
        }
        if (!newPass.equals(confirmPass)) {
            showAlert(R.string.error_match_password);
            return;
        }

        if (!newPass.isEmpty() && newPass.length() < 6) {
            showAlert(R.string.error_length_password);
            return;
        }
        showProgressDialog();
        RequestQueue requestQueue = mMyApp.getRequestQueue();
        StringRequest request =
                new StringRequest(
                        Request.Method.POST,
                        MDApiType.getNotificationSettingUrl(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                hideProgressDialog();
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    if (jsonObject.has("error")) {
                                        showAlert(jsonObject.getString("error"));
                                    } else if (jsonObject.has("message") && !jsonObject.isNull("message")) {
                                        // Whatever the message says, it is shown in lower case and
                                        // the local store is updated. Only non-empty values are
                                        // written, so clearing a field never blanks what mConfig
                                        // already holds.
                                        String message = jsonObject.getString("message").toLowerCase();
                                        showAlert(message);
                                            if (!TextUtils.isEmpty(phone))
                                                mConfig.set("CurrentUserPhone", phone);
                                            if (!TextUtils.isEmpty(email))
                                                mConfig.set("CurrentUserEmail", email);
                                            if (!TextUtils.isEmpty(newPass))
                                                mConfig.set("Password", newPass);
                                            if (!TextUtils.isEmpty(shoppingAs))
                                                mConfig.set("ShoppingAs", shoppingAs);
                                            if (!TextUtils.isEmpty(numOfKids))
                                                mConfig.set("NumberOfKids", numOfKids);
                                    }
                                } catch (JSONException e) {
                                    showMessage(R.string.error_server);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                hideProgressDialog();
                                showMessage(error.getMessage());
                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        // Empty strings are sent as they are. oldPass is blank unless the user
                        // typed it to change the password.
                        params.put("phone_number", phone);
                        params.put("email", email);
                        params.put("shopping_as", shoppingAs);
                        params.put("kids", numOfKids);
                        params.put("old_password", oldPass);
                        params.put("password", newPass);
                        return params;
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        final Map<String, String> headers = new HashMap<>();
                        headers.put("Accept", "application/json");
                        headers.put("Authorization", String.format("Bearer %s", mConfig.getEnt("AccessToken")));
                        return headers;
                    }
                };
        requestQueue.add(request);
    }

    /**
     * Reached by both the system back key and the left toolbar button through onClick.
     */
    @Override
    public void onBackPressed() {
        String phone = edtPhone.getText().toString();
        String email = edtEmail.getText().toString();
        String confirmEmail = edtConfirmEmail.getText().toString();
        String shoppingAs = edtShoppingAs.getText().toString();
        String numOfKids = edtNumOfKids.getText().toString();
        String oldPass = edtOldPassword.getText().toString();
        String newPass = edtPassword.getText().toString();
        String confirmPass = edtConfirmPassword.getText().toString();

        // True when any of the eight fields holds text. Because phone, email and the picker texts
        // are prefilled from mConfig, it is usually true for a user with stored values.
        boolean canSubmit = !(TextUtils.isEmpty(phone) && TextUtils.isEmpty(email) &&
                TextUtils.isEmpty(confirmEmail) &&
                TextUtils.isEmpty(shoppingAs)
                && TextUtils.isEmpty(numOfKids) &&
                TextUtils.isEmpty(oldPass) &&
                TextUtils.isEmpty(newPass) &&
                TextUtils.isEmpty(confirmPass));
        if (canSubmit) {
            // Show dialog to confirm cancel user-setting activity
        final Dialog confirmActionDlg = new Dialog(mContext);
        confirmActionDlg.setContentView(R.layout.dialog_confirm);
        ((TextView) confirmActionDlg.findViewById(R.id.chooseActionTitle))
                .setText(R.string.confirm_cancel_user_setting);
        final View btnNo = confirmActionDlg.findViewById(R.id.btnNo);
        final View btnYes = confirmActionDlg.findViewById(R.id.btnYes);
        addRippleEffect(btnNo);
        addRippleEffect(btnYes);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmActionDlg.dismiss();
            }
        });
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmActionDlg.dismiss();
                // Yes closes the screen and drops unsaved edits. No keeps the user here.
                finish();
            }
        });
        confirmActionDlg.show();
        }
        else finish();
    }

    /**
     * Passes the result of the Facebook login on to the callback manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the result to callbackManager so the login button's registered callback receives
        // it.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

    }
}
