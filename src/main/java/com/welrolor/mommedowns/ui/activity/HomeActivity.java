/*
 * Builds the user's home screen: a profile header with three tabs for account options, the
 * watchlist and archived products, which share one product list view. onCreate wires every button
 * to the single onClick dispatcher, shows the options tab, then sends two authenticated Volley
 * POST requests in parallel. refreshUserInfo fills the header and watchlistData, and
 * getArchiveProducts fills archivesData. selectViewMode decides which of the two lists the shared
 * adapter displays. Returning from product details or profile editing reloads both lists, and
 * logout confirmation hands a flag back to the calling activity instead of signing out here.
 */
package com.welrolor.mommedowns.ui.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.StringRequest;
import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.models.ProductInfo;
import com.welrolor.mommedowns.models.UserInfo;
import com.welrolor.mommedowns.ui.adapters.UserProductItemsAdapter;
import com.welrolor.mommedowns.ui.views.CustomStaggeredGridLayoutManager;
import com.welrolor.mommedowns.ui.views.ExpandableRecyclerView;
import com.welrolor.mommedowns.web.MDApiType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for every button and as the adapter's item listener, so all
 * navigation from this screen runs through onClick, onProductItemClick and onActivityResult.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener, UserProductItemsAdapter.ProductItemClickListener {
    /**
     * Tab ids for selectViewMode; VIEW_NONE is only the starting value, so the first
     * selectViewMode call is never skipped by its same-mode check.
     */
    private static final int VIEW_NONE = -1;
    private static final int VIEW_OPTIONS = 0;
    private static final int VIEW_WATCHLIST = 1;
    private static final int VIEW_ARCHIVES = 2;

    ScrollView mScrollView;
    ImageView ivAvatar, ivCover;
    TextView tvUserName, tvMemeberSince;
    RatingBar ratingBarUser;
    Button btnOptions, btnWatchlist, btnArchives;
    View panelOptions, panelItemList;
    TextView btnFollowers, btnFollowings;
    ExpandableRecyclerView gridView;

    ImageView btnSwitchView;
    CustomStaggeredGridLayoutManager staggeredGridLayoutManager;
    UserProductItemsAdapter productGridViewAdapter;

    /**
     * Set only from the first element of the "userinfo" array in a successful watchlist response,
     * so it is null until that response arrives and is passed as-is to the edit profile screen.
     */
    UserInfo myInfo;

    /**
     * Tracks the visible tab; onProductItemClick reads it to tell archive items apart from
     * watchlist items.
     */
    int currentViewMode = VIEW_NONE;
    int productViewMode = UserProductItemsAdapter.VIEW_MODE_LIST;

    /**
     * Both lists are cleared and refilled in place by the response handlers rather than replaced,
     * so these fields keep pointing at the same objects that selectViewMode passes to the adapter.
     */
    ArrayList<ProductInfo> watchlistData = new ArrayList<>();
    ArrayList<ProductInfo> archivesData = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        findViewById(R.id.btnBack).setOnClickListener(this);

        mScrollView = (ScrollView) findViewById(R.id.scrollView);
        ivCover = (ImageView) findViewById(R.id.ivCover);
        ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
        tvUserName = (TextView) findViewById(R.id.tvUserName);
        ratingBarUser = (RatingBar) findViewById(R.id.ratingBarUser);
        tvMemeberSince = (TextView) findViewById(R.id.tvMemeberSince);

        btnOptions = (Button) findViewById(R.id.btnOptions);
        btnWatchlist = (Button) findViewById(R.id.btnWatchlist);
        btnArchives = (Button) findViewById(R.id.btnArchives);
        btnOptions.setOnClickListener(this);
        btnWatchlist.setOnClickListener(this);
        btnArchives.setOnClickListener(this);

        panelOptions = findViewById(R.id.panelOptions);

        btnFollowers = (TextView) findViewById(R.id.btnFollowers);
        btnFollowings = (TextView) findViewById(R.id.btnFollowings);
        addRippleEffect(findViewById(R.id.btnViewEditProfile));
        addRippleEffect(btnFollowers);
        addRippleEffect(btnFollowings);
        addRippleEffect(findViewById(R.id.btnBrowseUsers));
        addRippleEffect(findViewById(R.id.btnSettings));
        addRippleEffect(findViewById(R.id.btnHelp));
        addRippleEffect(findViewById(R.id.btnAboutApp));
        addRippleEffect(findViewById(R.id.btnReportIncident));
        addRippleEffect(findViewById(R.id.btnProductSafetyInfo));
        addRippleEffect(findViewById(R.id.btnLogout));
        findViewById(R.id.btnViewEditProfile).setOnClickListener(this);
        btnFollowers.setOnClickListener(this);
        btnFollowings.setOnClickListener(this);
        findViewById(R.id.btnBrowseUsers).setOnClickListener(this);
        findViewById(R.id.btnSettings).setOnClickListener(this);
        findViewById(R.id.btnHelp).setOnClickListener(this);
        findViewById(R.id.btnAboutApp).setOnClickListener(this);
        findViewById(R.id.btnReportIncident).setOnClickListener(this);
        findViewById(R.id.btnProductSafetyInfo).setOnClickListener(this);
        findViewById(R.id.btnLogout).setOnClickListener(this);

        findViewById(R.id.btnTermsAndCond).setOnClickListener(this);
        findViewById(R.id.btnPrivacyPolicy).setOnClickListener(this);

        panelItemList = findViewById(R.id.panelItemList);
        btnSwitchView = (ImageView) findViewById(R.id.btnSwitchView);
        btnSwitchView.setOnClickListener(this);

        gridView = (ExpandableRecyclerView) findViewById(R.id.gvGoods);
        gridView.setExpanded(true);
        // One span matches VIEW_MODE_LIST. The switch button changes this to 3 spans for
        // grid mode.
        staggeredGridLayoutManager = new CustomStaggeredGridLayoutManager(1, CustomStaggeredGridLayoutManager.VERTICAL);
        staggeredGridLayoutManager.setGapStrategy(CustomStaggeredGridLayoutManager.GAP_HANDLING_NONE);
        staggeredGridLayoutManager.invalidateSpanAssignments();
        gridView.setLayoutManager(staggeredGridLayoutManager);
        // The adapter starts out bound to the watchlist, and selectViewMode swaps in the archive
        // list when that tab is chosen.
        productGridViewAdapter = new UserProductItemsAdapter(mContext, watchlistData, mImageLoader, mImageOptions, this);
        gridView.setAdapter(productGridViewAdapter);

        // The tab is set before the requests are sent, and both requests finish asynchronously in
        // either order, each notifying the adapter when its own list changes.
        selectViewMode(VIEW_OPTIONS);
        refreshUserInfo();
        getArchiveProducts();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnBack) {
            finish();
        } else if (id == R.id.btnOptions) {
            selectViewMode(VIEW_OPTIONS);
        } else if (id == R.id.btnWatchlist) {
            selectViewMode(VIEW_WATCHLIST);
        } else if (id == R.id.btnArchives) {
            selectViewMode(VIEW_ARCHIVES);
        } else if (id == R.id.btnViewEditProfile) {
            // Request code 105 makes onActivityResult reload the profile and both lists when the
            // editor returns, whatever its result code.
            Intent intent = new Intent(mContext, EditProfileActivity.class);
            intent.putExtra("user_info", myInfo);
            startActivityForResult(intent, 105);
        } else if (id == R.id.btnFollowers) {
            startActivity(new Intent(mContext, FollowersActivity.class));
        } else if (id == R.id.btnFollowings) {
            startActivity(new Intent(mContext, FollowingsActivity.class));
        } else if (id == R.id.btnBrowseUsers) {
            startActivity(new Intent(mContext, BrowseUsersActivity.class));
        } else if (id == R.id.btnSettings) {
            startActivity(new Intent(mContext, SettingsActivity.class));
        } else if (id == R.id.btnHelp) {
            startActivity(new Intent(mContext, FaqHelpActivity.class));
        } else if (id == R.id.btnAboutApp) {
            startActivity(new Intent(mContext, AboutUsActivity.class));
        } else if (id == R.id.btnReportIncident) {
            try {
                // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps, and the
                // recipient, subject and body are passed as extras.
                Intent sendTo = new Intent(Intent.ACTION_SENDTO);
                sendTo.setData(Uri.parse("mailto:"));

                sendTo.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@store.example"});
                sendTo.putExtra(Intent.EXTRA_SUBJECT, "Report Incident");
                sendTo.putExtra(Intent.EXTRA_TEXT, "Send email...");
                startActivity(Intent.createChooser(sendTo, "Send Email"));
            } catch (ActivityNotFoundException ex) {
                String msg = ex.getMessage();
                // Falls back to a fixed hint when the exception carries no message, for example
                // when no email app is installed.
                showAlert(TextUtils.isEmpty(msg) ? "Please set your email on the device." : msg);
            }
        } else if (id == R.id.btnProductSafetyInfo) {
            // The three PDF buttons differ only in the asset file name handed to
            // openPDFFileFromAssets.
            openPDFFileFromAssets("Product_Safety_Information.pdf");
        } else if (id == R.id.btnLogout) {
            // Asks for confirmation first; the actual logout is left to whichever activity started
            // this one.
            logout();
        } else if (id == R.id.btnTermsAndCond) {
            openPDFFileFromAssets("TermsAndConditions.pdf");
        } else if (id == R.id.btnPrivacyPolicy) {
            openPDFFileFromAssets("Privacy_Policy.pdf");
        } else if (id == R.id.btnSwitchView) {
            // Toggles between list (one span) and grid (three spans). The icon shows the
            // mode the next tap switches to, not the current one.
            if (productViewMode == UserProductItemsAdapter.VIEW_MODE_LIST) {
                productViewMode = UserProductItemsAdapter.VIEW_MODE_GRID;
                staggeredGridLayoutManager.setSpanCount(3);
                productGridViewAdapter.setShowMode(productViewMode);
                btnSwitchView.setImageResource(R.drawable.ic_listview);
            } else {
                productViewMode = UserProductItemsAdapter.VIEW_MODE_LIST;
                staggeredGridLayoutManager.setSpanCount(1);
                productGridViewAdapter.setShowMode(productViewMode);
                btnSwitchView.setImageResource(R.drawable.ic_gridview);
            }
        }
    }

    /**
     * Loads the profile header and the watchlist in one call. It always returns true, so the value
     * only says the request was queued.
     */
    private boolean refreshUserInfo() {
        // The progress dialog is hidden in both the success and error listeners, so it stays up
        // until the request ends one way or the other.
        showProgressDialog();
        RequestQueue queue = mMyApp.getRequestQueue();
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, MDApiType.getGetWatchListUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideProgressDialog();
                try {
                    JSONObject rootObject = new JSONObject(response);
                    // An "error" key short-circuits the whole response: the header, watchlist and
                    // adapter are left untouched.
                    if (rootObject.has("error"))
                        showAlert(rootObject.getString("error"));
                    else {
                        // The header is updated only when "userinfo" is a non-empty array, and
                        // only its first element is used; otherwise the old header values remain.
                        if (rootObject.has("userinfo") && rootObject.get("userinfo") instanceof JSONArray) {
                            JSONArray userInfoArray = (JSONArray) rootObject.get("userinfo");
                            if (userInfoArray.length() > 0) {
                                JSONObject userInfoObject = userInfoArray.getJSONObject(0);
                                myInfo = new UserInfo(userInfoObject.toString());

                                ratingBarUser.setRating(myInfo.getRating());
                                tvMemeberSince.setText(String.format(getString(R.string.title_format_member_since), myInfo.getYearCreateAt()));
                                tvUserName.setText(myInfo.getFullName());

                                mImageLoader.displayImage(myInfo.getCoverImageUrl(), ivCover, mCoverImageOptions);
                                mImageLoader.displayImage(myInfo.getProfileImageUrl(), ivAvatar, mProfileImageOptions);

                                int follower = myInfo.getFollowers();
                                int following = myInfo.getFollowings();
                                btnFollowers.setText(String.format(getString(R.string.title_format_followers), follower));
                                btnFollowings.setText(String.format(getString(R.string.title_format_following), following));
                            }
                        }

                        // The list is cleared even when "watchlist" is missing or not an array, so
                        // such a response leaves an empty watchlist.
                        watchlistData.clear();
                        if (rootObject.has("watchlist") && rootObject.get("watchlist") instanceof JSONArray) {
                            JSONArray dataArray = rootObject.getJSONArray("watchlist");
                            int size = dataArray.length();
                            for (int i = 0; i < size; i++) {
                                JSONObject itemObject = dataArray.getJSONObject(i);
                                // Entries whose "productinfo" is absent or JSON null are skipped,
                                // so three entries with one null give two products.
                                if (itemObject.has("productinfo") && !itemObject.isNull("productinfo")) {
                                    watchlistData.add(new ProductInfo(itemObject.getString("productinfo")));
                                }
                            }
                        }
                        // Scrolls back to the top once the new rows are in place, in the same way
                        // selectViewMode does.
                        productGridViewAdapter.notifyDataSetChanged();
                        mScrollView.postDelayed(mScrollUpRunnable, 5);
                    }
                } catch (JSONException e) {
                    // Work already done before the exception stays: if the third watchlist entry
                    // is malformed, the header is updated and the list holds two items, but the
                    // adapter is not notified.
                    showMessage(R.string.error_server);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Shows Volley's error message, which can be empty for some failures, such as a
                // timeout.
                hideProgressDialog();
                showMessage(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The POST carries no form parameters; the server identifies the user from the
                // bearer token alone.
                return new HashMap<>();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                // Volley asks for the headers when it performs the request, so the token read
                // through mConfig.getEnt is the one stored at send time rather than at
                // construction.
                headers.put("Authorization", String.format("Bearer %s", mConfig.getEnt("AccessToken")));
                return headers;
            }
        };
        queue.add(stringRequest);
        return true;
    }

    private void getArchiveProducts() {
        RequestQueue queue = mMyApp.getRequestQueue();
        // Runs without a progress dialog, so it never hides the one shown by refreshUserInfo,
        // which is running at the same time.
        final StringRequest postRequest = new StringRequest(Request.Method.POST, MDApiType.getGetMyProductsUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject rootObject = new JSONObject(response);
                    if (rootObject.has("error"))
                        showAlert(rootObject.getString("error"));
                    else {
                        archivesData.clear();
                        // Products sit two levels deep, in "Data" then "data"; if either level is
                        // missing or null, the archive list stays empty after the clear.
                        if (rootObject.has("Data") && !rootObject.isNull("Data")) {
                            JSONObject dataObject = rootObject.getJSONObject("Data");
                            if (dataObject.has("data") && !dataObject.isNull("data")) {
                                JSONArray dataArray = dataObject.getJSONArray("data");
                                int size = dataArray.length();
                                // getString turns each array element, including a JSON object,
                                // into its JSON text, which is the form the ProductInfo
                                // constructor takes.
                                for (int i = 0; i < size; i++)
                                    archivesData.add(new ProductInfo(dataArray.getString(i)));
                            }
                        }
                        // The archives tab may be showing this list.
                        productGridViewAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    // The archive list may be partly filled at this point, and the adapter is not
                    // notified.
                    showMessage(R.string.error_server);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("status", "2");
                return parameters;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", mConfig.getEnt("AccessToken")));
                return headers;
            }
        };
        queue.add(postRequest);
    }

    private void selectViewMode(int mode) {
        // Re-selecting the current tab does nothing, so there is no redundant data swap and no
        // scroll jump.
        if (currentViewMode == mode)
            return;

        currentViewMode = mode;
        if (currentViewMode == VIEW_OPTIONS) {
            btnOptions.setSelected(true);
            btnWatchlist.setSelected(false);
            btnArchives.setSelected(false);
            panelOptions.setVisibility(View.VISIBLE);
            panelItemList.setVisibility(View.INVISIBLE);
        } else if (currentViewMode == VIEW_WATCHLIST) {
            btnOptions.setSelected(false);
            btnWatchlist.setSelected(true);
            btnArchives.setSelected(false);
            panelOptions.setVisibility(View.INVISIBLE);
            panelItemList.setVisibility(View.VISIBLE);
            // The archive flag is set before the data swap, so the adapter has its display mode
            // when it receives the new list.
            productGridViewAdapter.setArchiveShowMode(false);
            productGridViewAdapter.setData(watchlistData);
        } else if (currentViewMode == VIEW_ARCHIVES) {
            btnOptions.setSelected(false);
            btnWatchlist.setSelected(false);
            btnArchives.setSelected(true);
            panelOptions.setVisibility(View.INVISIBLE);
            panelItemList.setVisibility(View.VISIBLE);
            productGridViewAdapter.setArchiveShowMode(true);
            productGridViewAdapter.setData(archivesData);
        }
        // The scroll is posted rather than run directly, so it happens after the pending
        // visibility and data changes on the UI thread, and the panel that was just shown opens at
        // its top.
        mScrollView.postDelayed(mScrollUpRunnable, 5);
    }

    private void logout() {
        // A plain Dialog built from the shared confirm layout, with its title text replaced by the
        // logout prompt.
        final Dialog confirmActionDlg = new Dialog(mContext);
        confirmActionDlg.setContentView(R.layout.dialog_confirm);
        ((TextView) confirmActionDlg.findViewById(R.id.chooseActionTitle)).setText(R.string.confirm_logout);

        View btnNo = confirmActionDlg.findViewById(R.id.btnNo);
        View btnYes = confirmActionDlg.findViewById(R.id.btnYes);

        addRippleEffect(btnNo);
        addRippleEffect(btnYes);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmActionDlg.dismiss();
            }
        });
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmActionDlg.dismiss();
                // Sends back the same intent that started this activity, with a "logout" extra
                // added, so the caller sees its original extras together with the flag.
                Intent startIntent = HomeActivity.this.getIntent();
                startIntent.putExtra("logout", true);
                setResult(RESULT_OK, startIntent);
                finish();
            }
        });
        confirmActionDlg.show();
    }

    @Override
    public void onProductItemClick(ProductInfo productInfo) {
        Intent intent = new Intent(mContext, PostDetailsActivity.class);
        intent.putExtra("product_info", productInfo);
        // The "my_info" flag is added only for items opened from the archives tab; watchlist items
        // are opened without it.
        if (currentViewMode == VIEW_ARCHIVES) {
            intent.putExtra("my_info", true);
        }
        startActivityForResult(intent, 104);
    }

    @Override
    public void onProductRemoveClick(ProductInfo productInfo) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 104: product details, 105: edit profile
        if (requestCode == 104 || requestCode == 105) {
            // Both lists are reloaded whatever the result code, so cancelling the details or edit
            // screen still triggers two requests.
            refreshUserInfo();
            getArchiveProducts();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shared by selectViewMode and refreshUserInfo, and the null check covers a post that arrives
     * when the scroll view is not set.
     */
    Runnable mScrollUpRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScrollView != null)
                mScrollView.fullScroll(ScrollView.FOCUS_UP);
        }
    };
}
