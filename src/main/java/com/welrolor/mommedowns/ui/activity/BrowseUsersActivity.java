/*
 * Posts the trimmed keyword to the user search endpoint and shows the matching users. The adapter
 * and the response callback share usersList: each successful answer clears and refills it, then
 * notifyDataSetChanged redraws. The search button and the keyboard's search action both call
 * searchUsers. Each row passes its UserInfo to the profile screen, with a flag saying whether it
 * is the signed-in user.
 */
package com.welrolor.mommedowns.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.StringRequest;
import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.models.UserInfo;
import com.welrolor.mommedowns.ui.adapters.BrowseUsersListViewAdapter;
import com.welrolor.mommedowns.web.MDApiType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches users by the typed words. Tapping a row opens that user's profile.
 */
public class BrowseUsersActivity extends BaseActivity implements View.OnClickListener {

    EditText edtKeyword;
    ListView lvUsers;
    BrowseUsersListViewAdapter adapter;
    /**
     * Handed to the adapter by reference in onCreate, so it must stay the same object; changes
     * show once notifyDataSetChanged is called.
     */
    ArrayList<UserInfo> usersList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_users);

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnSearch).setOnClickListener(this);

        edtKeyword = (EditText) findViewById(R.id.edtKeyword);
        edtKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action runs a search; returning false for other actions leaves
                // them to the field's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchUsers();
                    return true;
                }
                return false;
            }
        });

        lvUsers = (ListView) findViewById(R.id.lvUsers);
        adapter = new BrowseUsersListViewAdapter(mContext, usersList, mImageLoader, mProfileImageOptions, mUserId);
        lvUsers.setAdapter(adapter);

        lvUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UserInfo userInfo = usersList.get(position);
                Intent i = new Intent(mContext, ViewProfileActivity.class);
                i.putExtra("user_info", userInfo);
                // True when the tapped user's id equals mUserId, telling the profile screen it
                // shows the signed-in user.
                i.putExtra("my_info", userInfo.getUserId().equals(mUserId));
                startActivity(i);
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnBack) {
            finish();
        } else if (id == R.id.btnSearch) {
            searchUsers();
        }
    }

    private void searchUsers() {
        // Read once here and captured by getParams, so later edits do not change a request in
        // flight; an empty keyword is still sent.
        final String strKeyword = edtKeyword.getText().toString().trim();

        // The keyboard is hidden first so it does not cover the results or the progress dialog.
        hideKeyboard(edtKeyword);
        showProgressDialog();

        RequestQueue queue = mMyApp.getRequestQueue();
        StringRequest strReq = new StringRequest(Request.Method.POST, MDApiType.getSearchUserUrl(), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Volley delivers responses on the main thread, so the dialog and the list can be
                // touched directly here.
                hideProgressDialog();

                try {
                    JSONObject obj_response = new JSONObject(response);
                    // The server reports failure through an "error" key; its text is shown and the
                    // previous results stay.
                    if (obj_response.has("error")) {
                        showAlert(obj_response.getString("error"));
                    } else {
                        // Cleared before filling, so an answer without a "users" array shows an
                        // empty list rather than the old results.
                        usersList.clear();
                        if (obj_response.has("users") && obj_response.get("users") instanceof JSONArray) {
                            JSONArray users = obj_response.getJSONArray("users");
                            for (int i = 0; i < users.length(); i++) {
                                // Each array element is passed to the UserInfo constructor as its
                                // JSON text, keeping the server's order.
                                usersList.add(new UserInfo(users.getString(i)));
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    // A body that does not parse as JSON shows the generic server error instead.
                    showMessage(R.string.error_server);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                showMessage(error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Sent as a form-encoded POST body with the single field keyword.
                Map<String, String> params = new HashMap<String, String>();
                params.put("keyword", strKeyword);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                // The token is read from the settings each time headers are built, so a token
                // stored later is used without rebuilding the screen.
                headers.put("Authorization", String.format("Bearer %s", mConfig.getEnt("AccessToken")));
                return headers;
            }
        };

        queue.add(strReq);
    }
}
