/*
 * Runs the login screen. A click handler routes the four buttons, and two methods each check the
 * fields, show a progress dialog and post a form-encoded request through the app's Volley queue.
 * Each response and error listener hides the dialog before reading the reply, so every outcome
 * closes it. A login reply carrying an access token stores the session through SignupActivity,
 * answers RESULT_OK and opens the first screen. The forgotten-password reply only shows a message.
 */
package com.welrolor.mommedowns.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.StringRequest;
import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.web.MDApiType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen: email (or username) and password. A success stores the session as sign-up does and
 * answers RESULT_OK. It also sends a forgotten-password request and leads to SignupActivity.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read on each button press rather than kept in sync; both request methods take a fresh
     * snapshot of the text.
     */
    EditText edtEmail, edtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        edtEmail = (EditText) findViewById(R.id.edtEmail);
        edtPassword = (EditText) findViewById(R.id.edtPassword);

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnLogin).setOnClickListener(this);
        findViewById(R.id.btnForgotPassword).setOnClickListener(this);
        findViewById(R.id.btnSignup).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnBack) {
            finish();
        } else if (id == R.id.btnLogin) {
            tryToLogin();
        } else if (id == R.id.btnForgotPassword) {
            forgotPassword();
        } else if (id == R.id.btnSignup) {
            startActivity(new Intent(mContext, SignupActivity.class));
        }
    }

    /**
     * The email is trimmed but the password is sent exactly as typed, so spaces around it reach
     * the server. Both strings are final so the anonymous request can read them later in
     * getParams. If either field is empty, an alert is shown and no request is queued.
     */
    private void tryToLogin() {
        final String strEmail = edtEmail.getText().toString().trim();
        final String strPassword = edtPassword.getText().toString();

        hideKeyboard(edtEmail);
        hideKeyboard(edtPassword);

        if (TextUtils.isEmpty(strEmail)) {
            showAlert(R.string.error_input_login);
            return;
        }
        if (TextUtils.isEmpty(strPassword)) {
            showAlert(R.string.error_input_password);
            return;
        }

        showProgressDialog();

        RequestQueue queue = mMyApp.getRequestQueue();
        StringRequest sr = new StringRequest(Request.Method.POST, MDApiType.getLoginUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideProgressDialog();

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // Keys are checked in this order, so a reply carrying both
                            // access_token and error counts as a login. A reply that is not JSON,
                            // or has neither key, falls to the generic login error.
                            if (jsonObject.has("access_token")) {
                                SignupActivity.storeSession(mConfig, jsonObject);
                                // The result is set before the first screen opens, so it is
                                // already in place when this activity finishes.
                                setResult(RESULT_OK);
                                SignupActivity.openFirstScreen(LoginActivity.this);
                            } else if (jsonObject.has("error")) {
                                showAlert(jsonObject.getString("error"));
                            } else {
                                showAlert(R.string.error_login_server);
                            }
                        } catch (JSONException e) {
                            showAlert(R.string.error_login_server);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                // Network and HTTP failures show Volley's error message as it comes.
                showAlert(error.getMessage());
            }
        }) {
            // Volley uses this map as the POST body, encoded as the form fields email and
            // password.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", strEmail);
                params.put("password", strPassword);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        queue.add(sr);
    }

    /**
     * Needs a well-formed email, unlike login, which takes any non-empty text. The password field
     * is not read here.
     */
    private void forgotPassword() {
        final String strEmail = edtEmail.getText().toString().trim();

        hideKeyboard(edtEmail);

        if (TextUtils.isEmpty(strEmail)) {
            showAlert(R.string.error_input_email);
            return;
        }
        if (!isValidEmail(strEmail)) {
            showAlert(R.string.error_email_format);
            return;
        }

        showProgressDialog();

        RequestQueue queue = mMyApp.getRequestQueue();
        StringRequest sr = new StringRequest(Request.Method.POST, MDApiType.getForgetPasswordUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideProgressDialog();

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // An error key wins over message. Either text comes from the server
                            // and is shown as it is; anything else, including non-JSON, gives the
                            // generic server error.
                            if (jsonObject.has("error")) {
                                showAlert(jsonObject.getString("error"));
                            } else if (jsonObject.has("message")) {
                                showAlert(jsonObject.getString("message"));
                            } else {
                                showAlert(R.string.error_server);
                            }
                        } catch (JSONException e) {
                            showAlert(R.string.error_server);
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
                Map<String, String> params = new HashMap<>();
                params.put("email", strEmail);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        queue.add(sr);
    }
}
