/*
 * Fetches the users the current user has talked with and shows them with the same adapter as the
 * user search. onResume starts the request, and the callback clears and refills usersList, which
 * the adapter holds by reference. A tapped row passes its UserInfo to CustomChatActivity under
 * "user_info".
 */
package com.welrolor.mommedowns.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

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
 * Lists the users the current user has conversations with, with a dot on an unread last message.
 * Tapping a row opens the chat. The list reloads each time the screen shows.
 */
public class InboxActivity extends BaseActivity implements View.OnClickListener {

    ListView lvUsers;
    BrowseUsersListViewAdapter adapter;
    /**
     * Shared with the adapter, so it must stay the same object; new contents show only after
     * notifyDataSetChanged.
     */
    ArrayList<UserInfo> usersList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox);

        findViewById(R.id.btnBack).setOnClickListener(this);

        lvUsers = (ListView) findViewById(R.id.lvUsers);
        adapter = new BrowseUsersListViewAdapter(mContext, usersList, mImageLoader, mProfileImageOptions, mUserId);
        lvUsers.setAdapter(adapter);

        lvUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(mContext, CustomChatActivity.class);
                i.putExtra("user_info", usersList.get(position));
                startActivity(i);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so this covers the first showing as well as every
        // return; each call sends a new request.
        getRecentUsers();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnBack) {
            finish();
        }
    }

    private void getRecentUsers() {
        // Repeated resumes reuse the one progress dialog, and the first answer to arrive hides it.
        showProgressDialog();

        RequestQueue queue = mMyApp.getRequestQueue();
        StringRequest strReq = new StringRequest(Request.Method.POST, MDApiType.getRecentConnectUsersWithCheckMessageDeletedUrl(), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                hideProgressDialog();

                try {
                    JSONObject rootObject = new JSONObject(response);
                    if (rootObject.has("error")) {
                        showAlert(rootObject.getString("error"));
                    } else {
                        usersList.clear();
                        // The list comes under "Data" here, not "users" as in the search. A
                        // missing or non-array value leaves the list empty, because it was already
                        // cleared.
                        if (rootObject.has("Data") && rootObject.get("Data") instanceof JSONArray) {
                            JSONArray users = (JSONArray) rootObject.get("Data");
                            for (int i = 0; i < users.length(); i++) {
                                // Each element's JSON text becomes one UserInfo, in the server's
                                // order.
                                usersList.add(new UserInfo(users.getString(i)));
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    // A body that does not parse as JSON shows the generic server error.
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
                // No form fields are sent; the request carries only the headers below.
                return new HashMap<String, String>();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", mConfig.getEnt("AccessToken")));
                return headers;
            }
        };

        // Tagged with this screen's class name through REQUEST_TAG, so the queue can match or
        // cancel the request by that tag.
        strReq.setTag(REQUEST_TAG);
        queue.add(strReq);
    }
}
