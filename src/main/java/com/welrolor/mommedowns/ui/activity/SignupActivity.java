/*
 * Collects sign-up details, checks them, posts them to the sign-up URL with Volley, and on success
 * saves the returned session and opens the next screen. onCreate binds the fields. The focus-loss
 * checks warn early about the password and email fields. tryToSignup repeats a full set of checks
 * in a fixed order before any request goes out. The birthday and shopping-as values are chosen
 * through dialogs that write text into TextViews, and tryToSignup reads that text back as the DOB
 * and shopping_as parameters. The two static helpers at the end work only from their arguments, so
 * any BaseActivity with a parsed answer can use them.
 */
package com.welrolor.mommedowns.ui.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.StringRequest;
import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.utils.Config;
import com.welrolor.mommedowns.web.MDApiType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends BaseActivity implements View.OnClickListener {

    ScrollView scrollView;

    EditText edtFirstName, edtLastName;
    EditText edtUserName;
    /**
     * These are TextViews, not EditTexts. In this screen their text comes from the date picker and
     * the shopping-as dialog, and tryToSignup sends that text as it stands.
     */
    TextView edtDateOfBirth, edtShoppingAs;
    EditText edtPassword, edtConfirmPassword;
    EditText edtEmail, edtConfirmEmail;

    TextView txtTermsConditionsLink, txtPrivacyLink;

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_signup);

        scrollView = (ScrollView)findViewById(R.id.scrollView);

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnSignin).setOnClickListener(this);
        findViewById(R.id.btnLetsGo).setOnClickListener(this);

        edtFirstName = (EditText)findViewById(R.id.edtFirstName);
        edtLastName = (EditText)findViewById(R.id.edtLastName);
        edtUserName = (EditText)findViewById(R.id.edtUsername);
        edtPassword = (EditText)findViewById(R.id.edtPassword);
        edtConfirmPassword = (EditText)findViewById(R.id.edtConfirmPassword);
        edtEmail = (EditText)findViewById(R.id.edtEmail);
        edtConfirmEmail = (EditText)findViewById(R.id.edtConfirmEmail);

        edtDateOfBirth = (TextView)findViewById(R.id.edtBirthday);
        edtShoppingAs = (TextView)findViewById(R.id.edtShoppingAs);

        txtTermsConditionsLink = (TextView)findViewById(R.id.btnTermsAndCond);
        txtPrivacyLink = (TextView)findViewById(R.id.btnPrivacyPolicy);

        /// Add OnFocusChanged event

        edtPassword.setOnFocusChangeListener(focusChangeListener);
        edtConfirmPassword.setOnFocusChangeListener(focusChangeListener);
        edtEmail.setOnFocusChangeListener(focusChangeListener);
        edtConfirmEmail.setOnFocusChangeListener(focusChangeListener);


        // OR-ing in UNDERLINE_TEXT_FLAG adds an underline while keeping every paint flag the view
        // already had.
        txtTermsConditionsLink.setPaintFlags(txtTermsConditionsLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtPrivacyLink.setPaintFlags(txtPrivacyLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        edtDateOfBirth.setOnClickListener(this);
        edtShoppingAs.setOnClickListener(this);
        txtTermsConditionsLink.setOnClickListener(this);
        txtPrivacyLink.setOnClickListener(this);

        // Users must be at least 13 years old
        limitUserBirthCalendar.set(Calendar.YEAR, myCalendar.get(Calendar.YEAR) - 13);
        // myCalendar moves back 13 years as well, so the date picker opens there.
        // limitUserBirthCalendar stays fixed as the cutoff, while myCalendar is overwritten with
        // each accepted birthday.
        myCalendar.set(Calendar.YEAR, myCalendar.get(Calendar.YEAR) - 13);
    }

    View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            int mViewId = view.getId();

            // Checks run only when a field loses focus. A failing check just shows an alert and
            // leaves focus and text unchanged, so the user can still move on; tryToSignup repeats
            // the checks before sending.
            if(hasFocus == false) {
                if (mViewId == R.id.edtPassword) {
                    String pass1 = edtPassword.getText().toString().trim();

                    if (inputsCanBePassword(pass1) == false) {
                        showAlert(R.string.error_password_format);
                    }
                }
                else if (mViewId == R.id.edtConfirmPassword) {
                    // Unlike the format check above, this comparison uses the untrimmed texts, so
                    // "abc " and "abc" count as different.
                    String pass1 = edtPassword.getText().toString();
                    String pass2 = edtConfirmPassword.getText().toString();

                    if (pass1.equals(pass2) != true) {
                        showAlert(R.string.error_match_password);
                    }
                }
                else if (mViewId == R.id.edtEmail) {
                    String email = edtEmail.getText().toString();
                    if (isValidEmail(email) == false) {
                        showAlert(R.string.error_email_format);
                    }
                }
                else if (mViewId == R.id.edtConfirmEmail) {
                    String email1 = edtEmail.getText().toString();
                    String email2 = edtConfirmEmail.getText().toString();
                    if (email1.equals(email2) != true) {
                        showAlert(R.string.error_match_email);
                    }
                }
            }
        }
    };

    public void onClick(View view) {
        int mViewId = view.getId();

        // Back and sign-in both just close this screen, returning to whichever screen started it.
        if(mViewId == R.id.btnBack || mViewId == R.id.btnSignin) {
            finish();
        }
        else if(mViewId == R.id.edtBirthday) {
            // The picker opens at myCalendar. On first use that is 13 years before today; after
            // that it is the last accepted birthday.
            DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, R.style.MyDatePickerDialogTheme, datePickListener, myCalendar
                    .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH));

            datePickerDialog.show();
        }
        else if(mViewId == R.id.edtShoppingAs) {
            chooseShoppingAs();
        }
        else if(mViewId == R.id.btnLetsGo) {
            tryToSignup();
        } else if (mViewId == R.id.btnTermsAndCond) {
            openPDFFileFromAssets("TermsAndConditions.pdf");
        } else if (mViewId == R.id.btnPrivacyPolicy){
            openPDFFileFromAssets("Privacy_Policy.pdf");

        }
    }


    /**
     * Both calendars are field initializers, so they already hold the current date and time when
     * onCreate shifts them back 13 years.
     */
    Calendar limitUserBirthCalendar = Calendar.getInstance();
    Calendar myCalendar = Calendar.getInstance();
    DatePickerDialog.OnDateSetListener datePickListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {

            // pickedCal keeps the current time of day and takes only the picked date, so time
            // counts in the comparisons. Picking exactly today's date 13 years back gives a moment
            // a little later than limitUserBirthCalendar's, so it is rejected; the day before is
            // accepted.
            Calendar currentCal = Calendar.getInstance();
            Calendar pickedCal = Calendar.getInstance();
            pickedCal.set(Calendar.YEAR, year);
            pickedCal.set(Calendar.MONTH, monthOfYear);
            pickedCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // Dates that are not before now are rejected first, and a past date must also fall
            // before the 13-year cutoff. Both failures show the same alert and leave myCalendar
            // and the label unchanged.
            if (pickedCal.before(currentCal)) {
                if (pickedCal.before(limitUserBirthCalendar)) {
                    myCalendar.set(Calendar.YEAR, year);
                    myCalendar.set(Calendar.MONTH, monthOfYear);
                    myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    updateLabel();
                } else {
                    showAlert(R.string.error_pick_correct_birthday);
                }
            } else {
                showAlert(R.string.error_pick_correct_birthday);
            }
        }
    };

    private void updateLabel() {

        String myFormat = "MM-dd-yyyy";
        // Locale.US keeps the digits and layout fixed whatever the device locale. The resulting
        // text is sent as DOB; for example, month 3, day 5 prints as 03-05 followed by a dash and
        // the four-digit year.
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        edtDateOfBirth.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * -1 means no item is checked the first time the dialog opens. After a pick it holds the
     * chosen index, so reopening the dialog shows that item checked.
     */
    int mShoppingAsIdx = -1;
    private void chooseShoppingAs() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle("I am shopping as a:");

        final String familyMembers[] = {
                "Mother",
                "Father",
                "Grandmother",
                "Grandfather",
                "Aunt",
                "Uncle"
        };

        builder.setSingleChoiceItems(familyMembers, mShoppingAsIdx, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, int which)
            {
                mShoppingAsIdx = which;
                // The label gets the option's English name, and that text is what tryToSignup
                // sends as shopping_as.
                edtShoppingAs.setText(familyMembers[mShoppingAsIdx]);

                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    public void run() {
                        dialog.dismiss();
                    }
                };
                // The dialog stays open for 300 ms after the tap, then closes. Cancel closes it
                // without changing the current choice.
                handler.postDelayed(runnable, 300);

            }
        });

        builder.setNegativeButton("Cancel", null);

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void tryToSignup() {

        // The texts are copied into final locals so the anonymous request below can capture them.
        // getParams later sends these copies, not whatever the fields hold when Volley builds the
        // body.
        final String strFirstName = edtFirstName.getText().toString();
        final String strLastName = edtLastName.getText().toString();
        final String strUserName = edtUserName.getText().toString();
        final String strPassword = edtPassword.getText().toString();
        final String strRePassword = edtConfirmPassword.getText().toString();
        final String strEmail = edtEmail.getText().toString();
        final String strReEmail = edtConfirmEmail.getText().toString();
        final String strBirthday = edtDateOfBirth.getText().toString();
        final String strShoppingAs = edtShoppingAs.getText().toString();

        hideKeyboard(edtFirstName);
        hideKeyboard(edtLastName);
        hideKeyboard(edtUserName);
        hideKeyboard(edtPassword);
        hideKeyboard(edtConfirmPassword);
        hideKeyboard(edtEmail);
        hideKeyboard(edtConfirmEmail);

        // Checks run in this order and stop at the first failure with its alert, so no request is
        // sent until every check passes. Here the email is checked only for being non-empty and
        // matching its confirmation; its format is checked only in the focus listener.
        if(TextUtils.isEmpty(strFirstName)) {
            showAlert(R.string.error_input_firstname);
            return;
        }
        if(TextUtils.isEmpty(strLastName)) {
            showAlert(R.string.error_input_lastname);
            return;
        }
        if(TextUtils.isEmpty(strUserName)) {
            showAlert(R.string.error_input_username);
            return;
        }

        // As in the focus listener, the format check uses the trimmed password. The match check
        // below and the value that is sent both use the untrimmed text.
        String pass1 = edtPassword.getText().toString().trim();

        if (inputsCanBePassword(pass1) == false) {
            showAlert(R.string.error_password_format);
            return;
        }

        if(strPassword.equals(strRePassword) != true) {
            showAlert(R.string.error_match_password);
            return;
        }
        if(TextUtils.isEmpty(strEmail)) {
            showAlert(R.string.error_input_email);
            return;
        }
        if(strEmail.equals(strReEmail) != true) {
            showAlert(R.string.error_match_email);
            return;
        }
        if(TextUtils.isEmpty(strBirthday)) {
            showAlert(R.string.error_input_dob);
            return;
        }
        if(TextUtils.isEmpty(strShoppingAs)) {
            showAlert(R.string.error_input_shopping_as);
            return;
        }

        // Both the success and the error listener hide this dialog first, so every path through
        // the request ends with it closed.
        showProgressDialog();

        RequestQueue queue = mMyApp.getRequestQueue();

        StringRequest sr = new StringRequest(Request.Method.POST, MDApiType.getSignupUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    hideProgressDialog();

                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        // An access_token marks a successful answer; any other answer is handled
                        // as a failure.
                        if(jsonObject.has("access_token")) {
                            // storeSession throws JSONException when a required user field is
                            // missing. The catch below then shows the server error alert, and the
                            // next screen does not open.
                            storeSession(mConfig, jsonObject);
                            openFirstScreen(SignupActivity.this);
                        } else {
                            if (jsonObject.has("errors") && !jsonObject.isNull("errors")) {
                                JSONObject errors = jsonObject.getJSONObject("errors");

                                // Only one message is shown: the one under the first key that
                                // names() returns.
                                String key = (String)errors.names().get(0);

                                // A value such as the array ["Username taken"] comes back from
                                // getString as its JSON text. Stripping the leading [" and the
                                // trailing "] leaves Username taken.
                                String message = errors.getString(key).replace("[\"", "").replace("\"]", "");
                                showAlert(message);
                            } else {
                                showAlert(R.string.error_login_server);
                            }
                        }

                    } catch (JSONException e) {
                        showAlert(R.string.error_login_server);
                    }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                showAlert(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the POST body and encodes these pairs as a
                // form, which matches the Content-Type header set below.
                Map<String, String> params = new HashMap<>();
                params.put("username", strUserName);
                params.put("email", strEmail);
                params.put("password", strPassword);
                params.put("password_confirmation", strRePassword);

                params.put("first_name", strFirstName);
                params.put("last_name", strLastName);
                params.put("DOB", strBirthday);
                params.put("shopping_as", strShoppingAs);

                return params;
            }

            @Override public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("Content-Type","application/x-www-form-urlencoded");

                return params;
            }
        };

        queue.add(sr);
    }

    // After a sign-up or a log-in: every screen closes and the first one of the session opens.
    static void openFirstScreen(BaseActivity screen) {
        // The success message is shown before closeAllScreens runs. The next screen is then
        // started from the activity that was passed in.
        screen.showMessage(R.string.success_login);

        screen.closeAllScreens();

        // first_launch defaults to 1 when it was never stored, so a first sign-in goes to
        // WelcomeActivity. A stored value of 0 or less goes to MainActivity.
        int isFirstLaunch = screen.mConfig.getIntEnt("first_launch", 1);
        if (isFirstLaunch > 0) {
            screen.startActivity(new Intent(screen, WelcomeActivity.class));
        } else {
            screen.startActivity(new Intent(screen, MainActivity.class));
        }
    }

    /**
     * Stores the session of a sign-up or login answer ({access_token, user}) in config. Shared by
     * SignupActivity and LoginActivity.
     */
    static void storeSession(Config mConfig, JSONObject jsonObject) throws JSONException {
        // access_token, user, username and first_name are read with getters that throw
        // JSONException if the key is absent. All four are read before the first write, so a
        // failed parse here leaves config untouched.
        String strAccessToken = jsonObject.getString("access_token");

        JSONObject userInfo = jsonObject.getJSONObject("user");

        String strUserName = userInfo.getString("username");
        String strFirstName = userInfo.getString("first_name");
        mConfig.set("CurrentFirstName", strFirstName);
        mConfig.set("CurrentUserName", strUserName);
        if(userInfo.has("full_name")) {
            mConfig.set("CurrentUserFullName", userInfo.getString("full_name"));
        } else {
            mConfig.set("CurrentUserFullName", strUserName);
        }

        // Member-Since, the first and last name keys and the follower and following counts are
        // written only when present. When an answer omits them, values from an earlier session
        // stay.
        if(userInfo.has("created_at")) {
            mConfig.set("Member-Since", userInfo.getString("created_at"));
        }

        if(userInfo.has("first_name")) {
            mConfig.set("CurrentUserFirstName", userInfo.getString("first_name"));
        }

        if(userInfo.has("last_name")) {
            mConfig.set("CurrentUserLastName", userInfo.getString("last_name"));
        }

        if(userInfo.has("full_name")) {
            mConfig.set("CurrentUserFullName", userInfo.getString("full_name"));
        } else {
            mConfig.set("CurrentUserFullName", strUserName);
        }

        // From here on, optional fields are reset when they are absent or null: 0.0 for the rating
        // and empty text for the rest. This way an earlier user's values do not remain in those
        // keys.
        if(userInfo.has("average_rating") && !userInfo.isNull("average_rating")) {
            double mRating = userInfo.getDouble("average_rating");
            mConfig.set("CurrentUserRating", mRating);
        } else {
            mConfig.set("CurrentUserRating", 0.0);
        }

        if(userInfo.has("profile_pic") && !userInfo.isNull("profile_pic")) {
            String strProfileUrl = userInfo.getString("profile_pic");

            mConfig.set("CurrentUserImageName", strProfileUrl);
        } else {
            mConfig.set("CurrentUserImageName", "");
        }

        if(userInfo.has("cover_pic") && !userInfo.isNull("cover_pic")) {
            String strProfileCoverUrl = userInfo.getString("cover_pic");

            mConfig.set("CurrentUserCoverImageName", strProfileCoverUrl);
        } else {
            mConfig.set("CurrentUserCoverImageName", "");
        }

        if(userInfo.has("about_me") && !userInfo.isNull("about_me")) {
            String strProfileAbout = userInfo.getString("about_me");
            mConfig.set("CurrentUserAboutInfo", strProfileAbout);
        } else {
            mConfig.set("CurrentUserAboutInfo", "");
        }

        if(userInfo.has("phone_number") && !userInfo.isNull("phone_number")) {
            String strProfilePhone = userInfo.getString("phone_number");
            mConfig.set("CurrentUserPhone", strProfilePhone);
        } else {
            mConfig.set("CurrentUserPhone", "");
        }

        if(userInfo.has("country") && !userInfo.isNull("country")) {
            String strCountry = userInfo.getString("country");
            mConfig.set("CurrentUserCountryName", strCountry);
        } else {
            mConfig.set("CurrentUserCountryName", "");
        }

        if(userInfo.has("city") && !userInfo.isNull("city")) {
            String strCity = userInfo.getString("city");

            mConfig.set("CurrentUserCityName", strCity);
        } else {
            mConfig.set("CurrentUserCityName", "");
        }

        if(userInfo.has("email") && !userInfo.isNull("email")) {
            String strEmailAdress = userInfo.getString("email");
            mConfig.set("CurrentUserEmail", strEmailAdress);
        } else {
            mConfig.set("CurrentUserEmail", "");
        }

        if(userInfo.has("gender") && !userInfo.isNull("gender")) {
            String strGender = userInfo.getString("gender");
            mConfig.set("CurrentUserGender", strGender);
        } else {
            mConfig.set("CurrentUserGender", "");
        }

        if(userInfo.has("about_bio") && !userInfo.isNull("about_bio")) {
            String strProfileBio = userInfo.getString("about_bio");
            mConfig.set("CurrentUserBio", strProfileBio);
        } else {
            mConfig.set("CurrentUserBio", "");
        }

        if(userInfo.has("id") && !userInfo.isNull("id")) {
            String strProfileId = userInfo.getString("id");
            mConfig.set("CurrentUserId", strProfileId);
        } else {
            mConfig.set("CurrentUserId", "");
        }

        if (userInfo.has("followers_count") && !userInfo.isNull("followers_count")) {
            mConfig.set("CurrentUserFollowers", userInfo.getString("followers_count"));
        }

        if (userInfo.has("following_count") && !userInfo.isNull("following_count")) {
            mConfig.set("CurrentUserFollowing", userInfo.getString("following_count"));
        }

        // A facebook_id that is present but empty counts as not connected. FacebookId is written
        // only when the id is non-empty.
        if (userInfo.has("facebook_id") && !userInfo.isNull("facebook_id")) {
            String faceBookId = userInfo.getString("facebook_id");
            if (TextUtils.isEmpty(faceBookId)) {
                mConfig.set("Facebook-Connected", 0);
            } else {
                mConfig.set("Facebook-Connected", 1);
                mConfig.set("FacebookId", faceBookId);
            }
        } else {
            mConfig.set("Facebook-Connected", 0);
        }

        // The token and LoginStatus are written only after every profile key above has been
        // stored.
        mConfig.set("AccessToken", strAccessToken);
        mConfig.set("LoginStatus", 1);

        if (userInfo.has("role") && !userInfo.isNull("role")) {
            String strRole = userInfo.getString("role");

            // This method only ever sets AdminLoginStatus to 1, and only for a role of exactly
            // "1". Other roles leave any stored value as it is.
            if (strRole.equals("1")) {
                mConfig.set("AdminLoginStatus", 1);
            }
        }

        mConfig.set("RememberMeStatus", 1);
    }
}
