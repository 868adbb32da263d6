/*
 * Lists the users who follow the current account and opens a profile when a row is tapped.
 * onCreate binds an adapter to an empty list, then starts a POST request. Its callback fills that
 * same list from the server's JSON and tells the adapter to redraw. The tapped row's position
 * indexes that list, so the list and the adapter must stay the same object.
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
import com.welrolor.mommedowns.ui.adapters.FollowersFollowingsListViewAdapter;
import com.welrolor.mommedowns.web.MDApiType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowersActivity extends BaseActivity implements View.OnClickListener{

    ListView lvFollowers;
    FollowersFollowingsListViewAdapter adapter;
    /**
     * Shared by the adapter and the click handler; the response handler only appends to it.
     */
    ArrayList<UserInfo> followersList = new ArrayList<UserInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_followers);
        findViewById(R.id.left_button).setOnClickListener(this);

        lvFollowers = (ListView)findViewById(R.id.lvFollowers);
        adapter = new FollowersFollowingsListViewAdapter(mContext, followersList, mImageLoader, mProfileImageOptions);
        lvFollowers.setAdapter(adapter);

        lvFollowers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(mContext, ViewProfileActivity.class);
                // Passes the UserInfo for the tapped row to the profile screen under the key
                // user_info.
                i.putExtra("user_info", followersList.get(position));
                startActivity(i);
            }
        });

        // Called last, after the adapter is attached, so the callback's notifyDataSetChanged has a
        // bound adapter to refresh.
        getMyFollowersList();
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.left_button){
            finish();
        }
    }
    private void getMyFollowersList(){
        showProgressDialog();

        RequestQueue queue = mMyApp.getRequestQueue();
        StringRequest strReq = new StringRequest(Request.Method.POST, MDApiType.getMyFollowersListUrl(), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Volley delivers this on the main thread, so the dialog, list and adapter can be
                // touched directly.
                hideProgressDialog();

                try {
                    JSONObject obj_response = new JSONObject(response);
                    // A reply with an error key is shown to the user; no rows are added.
                    if(obj_response.has("error")){
                        showAlert(obj_response.getString("error"));
                    }else{

                        // If data is missing or not an array, nothing is added and the list stays
                        // empty without any message.
                        if(obj_response.has("data") && obj_response.get("data") instanceof JSONArray){

                            JSONArray messages = (JSONArray)obj_response.get("data");

                            for(int i=0;i<messages.length();i++) {
                                JSONObject obj = messages.getJSONObject(i);

                                // userinfo wins when an entry has both keys; entries with neither
                                // key, or only null values, are skipped.
                                if(obj.has("userinfo") && !obj.isNull("userinfo")) {
                                    followersList.add(new UserInfo(obj.getString("userinfo")));
                                }else if(obj.has("followingusers") && !obj.isNull("followingusers")) {
                                    followersList.add(new UserInfo(obj.getString("followingusers")));
                                }

                            }
                            adapter.notifyDataSetChanged();
                        }

                    }
                } catch (JSONException e) {
                    // Malformed JSON anywhere aborts parsing at that entry; rows already added
                    // stay in the list but the adapter is not notified.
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

                // The request sends no form fields; the caller is identified only by the header.
                Map<String, String> params = new HashMap<String, String>();

                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                headers.put("Accept", "application/json");
                // Sends the value stored under AccessToken as a bearer token.
                headers.put("Authorization", String.format("Bearer %s", mConfig.getEnt("AccessToken")));
                return headers;
            }
        };

        queue.add(strReq);
    }
}
