/*
 * Shows one user's profile header and the products that user has posted, either for the signed-in
 * user or for another user passed in through the intent. onCreate paints the header at once from
 * local data: stored config entries for the own profile, or the passed UserInfo otherwise.
 * loadUserInfo then posts to the user-details endpoint, and its response overwrites the rating,
 * member-since year and follow state and refills mProductList for the adapter. The follow button
 * toggles through followUnfollowUser using followingStatus, which that response sets. The share
 * buttons use the first entry of mProductList, so they only work once products have loaded.
 * Tapping a product opens its details with request code 104, and returning from there reloads the
 * whole profile.
 */
package com.welrolor.mommedowns.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.StaggeredGridLayoutManager;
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
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.models.ProductInfo;
import com.welrolor.mommedowns.models.UserInfo;
import com.welrolor.mommedowns.ui.adapters.UserProductItemsAdapter;
import com.welrolor.mommedowns.ui.views.CustomStaggeredGridLayoutManager;
import com.welrolor.mommedowns.ui.views.ExpandableRecyclerView;
import com.welrolor.mommedowns.web.MDApiType;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewProfileActivity extends BaseActivity implements View.OnClickListener, UserProductItemsAdapter.ProductItemClickListener {

    ExpandableRecyclerView gridView;
    UserProductItemsAdapter productGridViewAdapter;

    TextView tvUserName, tvMemeberSince, tvAboutMe;
    ImageView ivAvatar, ivCover;
    RatingBar ratingBarUser;
    Button btnFollow;
    ImageView btnSwitchView;
    ScrollView mScrollView;

    /**
     * Set only from the "user_info" extra and read only on paths where mIsCurrentUserInfo is
     * false, so it must be present whenever that flag is false.
     */
    UserInfo mOtherUserInfo;
    UserInfo mCurrentUserInfo;
    /**
     * Taken from the "my_info" extra and false when that extra is absent. It picks the header
     * source, decides whether user_id is sent empty, and turns followUnfollowUser into a no-op.
     */
    boolean mIsCurrentUserInfo;

    CustomStaggeredGridLayoutManager staggeredGridLayoutManager;
    /**
     * Scrolls the page back to the top. It is posted with a short delay after the product list
     * changes, so it runs after the current message and not in the middle of the adapter refresh.
     */
    Runnable mScrollUpRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScrollView != null) {
                mScrollView.fullScroll(View.FOCUS_UP);
            }
        }
    };

    /**
     * 1 means the viewer follows this user and 0 means not. The follow request sends 1 -
     * followingStatus as the wanted state, so 0 asks to follow and 1 asks to unfollow.
     */
    int followingStatus = 0;
    /**
     * Starts as list mode to match the one-span layout manager built in onCreate. btnSwitchView
     * flips between list mode with 1 span and grid mode with 3 spans.
     */
    int productViewMode = UserProductItemsAdapter.VIEW_MODE_LIST;

    /**
     * The response clears and refills this same list instead of assigning a new one, then notifies
     * the adapter that was given it in onCreate.
     */
    ArrayList<ProductInfo> mProductList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewprofile);

        Intent intent = getIntent();
        // Missing extras give false and null. A false flag with no "user_info" extra would fail in
        // showOtherInfo.
        mIsCurrentUserInfo = intent.getBooleanExtra("my_info", false);
        mOtherUserInfo = intent.getParcelableExtra("user_info");

        mScrollView = (ScrollView) findViewById(R.id.scrollView);

        ivCover = (ImageView) findViewById(R.id.ivCover);
        ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
        tvUserName = (TextView) findViewById(R.id.tvUserName);
        ratingBarUser = (RatingBar) findViewById(R.id.ratingBarUser);
        tvMemeberSince = (TextView) findViewById(R.id.tvMemeberSince);
        tvAboutMe = (TextView) findViewById(R.id.tvAboutMe);
        btnFollow = (Button) findViewById(R.id.btnFollow);

        // Every button routes to onClick, which tells them apart by view id.
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnFBShare).setOnClickListener(this);
        findViewById(R.id.btnPTShare).setOnClickListener(this);
        findViewById(R.id.btnShare).setOnClickListener(this);
        findViewById(R.id.btnFollow).setOnClickListener(this);
        findViewById(R.id.btnSwitchView).setOnClickListener(this);

        btnSwitchView = (ImageView) findViewById(R.id.btnSwitchView);
        gridView = (ExpandableRecyclerView) findViewById(R.id.gvGoods);
        gridView.setHasFixedSize(false);
        gridView.setExpanded(true);
        // Starts with one span to match VIEW_MODE_LIST.
        staggeredGridLayoutManager = new CustomStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        // With GAP_HANDLING_NONE the layout manager does not move items to close gaps between
        // spans. invalidateSpanAssignments drops any cached span choices before the adapter is
        // attached.
        staggeredGridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        staggeredGridLayoutManager.invalidateSpanAssignments();

        gridView.setLayoutManager(staggeredGridLayoutManager);
        productGridViewAdapter = new UserProductItemsAdapter(mContext, mProductList, mImageLoader, mImageOptions, this);
        gridView.setAdapter(productGridViewAdapter);

        // The header is painted from local data first, and then loadUserInfo refreshes it from the
        // server.
        if (!mIsCurrentUserInfo) {
            showOtherInfo();
            loadUserInfo(false);
        } else {
            showMyInfo();
            loadUserInfo(true);
        }
    }

    /**
     * Fills the header from the passed UserInfo. Images load only for non-empty URLs, and an empty
     * about-me text leaves the view's existing text, so missing data keeps the layout defaults.
     */
    private void showOtherInfo() {

        String coverImageUrl = mOtherUserInfo.getCoverImageUrl();
        if (!TextUtils.isEmpty(coverImageUrl)) {
            mImageLoader.displayImage(coverImageUrl, ivCover, mCoverImageOptions);
        }

        String profileImageUrl = mOtherUserInfo.getProfileImageUrl();
        if (!TextUtils.isEmpty(profileImageUrl)) {
            mImageLoader.displayImage(profileImageUrl, ivAvatar, mProfileImageOptions);
        }

        String fullName = mOtherUserInfo.getFullName();
        tvUserName.setText(fullName);

        float rating = mOtherUserInfo.getRating();
        ratingBarUser.setRating(rating);

        tvMemeberSince.setText(String.format(getString(R.string.title_format_member_since), mOtherUserInfo.getYearCreateAt()));

        String aboutMe = mOtherUserInfo.getAboutMe();
        if (!TextUtils.isEmpty(aboutMe)) {
            tvAboutMe.setText(aboutMe);
        }
    }

    /**
     * Fills the header from stored config entries for the signed-in user and hides the follow
     * button, because the own profile has no follow action.
     */
    private void showMyInfo() {
        btnFollow.setVisibility(View.GONE);

        // MDApiType turns the stored image names into URLs, and an empty result skips loading so
        // the default image stays.
        String coverImageUrl = MDApiType.getCoverImageUrl(mConfig.getEnt("CurrentUserCoverImageName"));
        if (!TextUtils.isEmpty(coverImageUrl)) {
            mImageLoader.displayImage(coverImageUrl, ivCover, mCoverImageOptions);
        }

        String profileImageUrl = MDApiType.getProfileImageUrl(mConfig.getEnt("CurrentUserImageName"));
        if (!TextUtils.isEmpty(profileImageUrl)) {
            mImageLoader.displayImage(profileImageUrl, ivAvatar, mProfileImageOptions);
        }

        // The name is the first name plus the first letter of the last name: "Anna" and "Smith"
        // give "Anna S". When both names are empty it falls back to the stored user name.
        String fullName = "";
        String firstName = mConfig.getEnt("CurrentUserFirstName");
        String lastName = mConfig.getEnt("CurrentUserLastName");
        String userName = mConfig.getEnt("CurrentUserName");

        if (!TextUtils.isEmpty(firstName)) {
            fullName = firstName;
        }

        if (!TextUtils.isEmpty(lastName)) {
            fullName = fullName + " " + lastName.substring(0, 1);
        }

        if (TextUtils.isEmpty(fullName)) {
            fullName = userName;
        }

        tvUserName.setText(fullName);

        // The rating is stored as text. A value that does not parse as a number leaves the rating
        // bar as it was.
        try {
            float rating = Float.parseFloat(mConfig.getEnt("CurrentUserRating"));
            ratingBarUser.setRating(rating);
        }catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // Only the text before the first "-" is shown, which is the year in a year-month-day
        // string. A value with no dash is shown whole.
        String date = mConfig.getEnt("Member-Since");
        if (!TextUtils.isEmpty(date)) {
            String[] split = date.split("-");
            tvMemeberSince.setText(String.format(getString(R.string.title_format_member_since), split[0]));
        }

        String aboutMe = mConfig.getEnt("CurrentUserAboutInfo");
        if (!TextUtils.isEmpty(aboutMe)) {
            tvAboutMe.setText(aboutMe);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnBack) {
            finish();
        } else if (id == R.id.btnFBShare) {
            shareOnFacebook();
        } else if (id == R.id.btnPTShare) {
            shareOnPinterest();
        } else if (id == R.id.btnShare) {
            shareProduct();
        } else if (id == R.id.btnFollow) {
            followUnfollowUser();
        } else if (id == R.id.btnSwitchView) {
            // Each branch keeps three things in step: the span count, the adapter's item mode, and
            // the icon. The icon shows the mode a tap will switch to, so grid mode shows the list
            // icon.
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
     * Always returns true. For the own profile user_id is sent empty. Each request carries the
     * stored access token as a Bearer header.
     */
    private boolean loadUserInfo(final boolean isCurrentUser) {

        // The dialog is hidden in both the success and the error listener.
        showProgressDialog();

        RequestQueue requestQueue = mMyApp.getRequestQueue();
        // Volley calls these listeners on the main thread, so they can change views directly.
        StringRequest request = new StringRequest(Request.Method.POST, MDApiType.getGetUserDetailsUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideProgressDialog();
                try {
                    JSONObject responseJsonObject = new JSONObject(response);
                    // An "error" key takes priority over everything else in the body and is shown
                    // as an alert.
                    if (responseJsonObject.has("error")) {
                        showAlert(responseJsonObject.getString("error"));
                    } else {
                        if (responseJsonObject.has("user_detail")) {
                            // Only an array-shaped "user_detail" with at least one entry is used,
                            // and only its first entry. Any other shape leaves the screen as it
                            // was painted locally.
                            if (responseJsonObject.get("user_detail") instanceof JSONArray) {
                                JSONArray userDetailJsonArray = (JSONArray) responseJsonObject.get("user_detail");
                                if (userDetailJsonArray.length() > 0) {
                                    JSONObject userDetailJson = userDetailJsonArray.getJSONObject(0);

                                    // The full user record is kept only for the own profile.
                                    if (mIsCurrentUserInfo) {
                                        mCurrentUserInfo = new UserInfo(userDetailJson.toString());
                                    }

                                    // Each field is applied only when it is present and not null,
                                    // so a missing field keeps the value painted by showMyInfo or
                                    // showOtherInfo.
                                    if (userDetailJson.has("average_rating") && !userDetailJson.isNull("average_rating")) {
                                        float rating = (float) userDetailJson.getDouble("average_rating");
                                        ratingBarUser.setRating(rating);
                                    }

                                    // A value of 1 shows "Following" and any other value shows
                                    // "Follow". The stored value decides what the next follow tap
                                    // asks for.
                                    if (userDetailJson.has("me_following") && !userDetailJson.isNull("me_following")) {
                                        followingStatus = userDetailJson.getInt("me_following");
                                        if (followingStatus == 1) {
                                            btnFollow.setText("Following");
                                        } else {
                                            btnFollow.setText("Follow");
                                        }
                                    }

                                    if (userDetailJson.has("created_at") && !userDetailJson.isNull("created_at")) {
                                        String customerSince = userDetailJson.getString("created_at");
                                        String[] split = customerSince.split("-");
                                        tvMemeberSince.setText(String.format(getString(R.string.title_format_member_since), split[0]));
                                    }

                                    // The list is replaced only when "userproductinfo" is present,
                                    // so a response without it keeps the earlier products. Each
                                    // element is turned back into a string for ProductInfo to
                                    // parse.
                                    if (userDetailJson.has("userproductinfo") && !userDetailJson.isNull("userproductinfo")) {
                                        mProductList.clear();

                                        JSONArray userProductJsonArray = userDetailJson.getJSONArray("userproductinfo");
                                        int productCount = userProductJsonArray.length();
                                        for (int i = 0; i < productCount; i++) {
                                            ProductInfo productInfo = new ProductInfo(userProductJsonArray.get(i).toString());
                                            mProductList.add(productInfo);
                                        }

                                        productGridViewAdapter.notifyDataSetChanged();
                                        mScrollView.postDelayed(mScrollUpRunnable, 10);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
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
                // Volley calls this when it builds the form body, so it reads mOtherUserInfo at
                // send time.
                Map<String, String> params = new HashMap<>();
                String userId = "";
                if (!isCurrentUser) {
                    userId = mOtherUserInfo.getUserId();
                }
                params.put("user_id", userId);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                String authKey = String.format("Bearer %s", mConfig.getEnt("AccessToken"));
                headers.put("Authorization", authKey);
                return headers;
            }
        };
        requestQueue.add(request);

        return true;
    }

    /**
     * Asks the server to flip the follow state toward 1 - followingStatus. Only a recognised reply
     * message updates followingStatus and the button label, so a failed or unrecognised reply
     * keeps the old state.
     */
    private void followUnfollowUser() {
        if (mIsCurrentUserInfo) {
            return;
        }

        showProgressDialog();

        RequestQueue requestQueue = mMyApp.getRequestQueue();
        StringRequest request = new StringRequest(Request.Method.POST, MDApiType.getFollowUnfollowUserUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.has("error")) {
                        String errorString = jsonObject.getString("error");
                        showAlert(errorString);
                    } else {
                        if (jsonObject.has("message") && !jsonObject.isNull("message")) {
                            // The message is lowercased before it is compared with the two fixed
                            // words. Any other message leaves the status and the label unchanged.
                            String message = jsonObject.getString("message").toLowerCase();
                            if ("follwed".equals(message)) {
                                followingStatus = 1;
                                btnFollow.setText("Following");
                            } else if ("unfollowed".equals(message)) {
                                followingStatus = 0;
                                btnFollow.setText("Follow");
                            }
                        }
                    }
                } catch (JSONException e) {
                    showMessage(R.string.error_login_server);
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
                Map<String, String> params = new HashMap<>();

                params.put("followed_id", mOtherUserInfo.getUserId());
                // A followingStatus of 0 sends "1" and a status of 1 sends "0".
                params.put("status", String.valueOf(1 - followingStatus));

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                String authKey = String.format("Bearer %s", mConfig.getEnt("AccessToken"));
                headers.put("Authorization", authKey);
                return headers;
            }
        };
        requestQueue.add(request);
    }

    /**
     * Shares the first product's image URL as the link of a Facebook share dialog, with a fixed
     * quote. AUTOMATIC mode lets the SDK pick how to show the dialog. An empty list shows an alert
     * instead.
     */
    private void shareOnFacebook() {
        if (mProductList.size() > 0) {
            String imageUrl = mProductList.get(0).getImageUrl();
            ShareLinkContent content = new ShareLinkContent.Builder().setQuote(getString(R.string.content_share_product_and_app))
                    .setContentUrl(Uri.parse(imageUrl)).build();

            ShareDialog shareDialog = new ShareDialog(this);
            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
        }else {
            showAlert(R.string.error_no_sharing_item);
        }
    }

    private void shareOnPinterest() {
        if (mProductList.size() > 0) {
            ProductInfo productInfo = mProductList.get(0);
            String imageUrl = productInfo.getImageUrl();

            String description = getString(R.string.content_share_app);
            String imageDescription = productInfo.getItemTitle();
            // Each value is URL-encoded so that spaces or "&" inside the title or image URL cannot
            // break the query string.
            String pinIt = String.format("https://www.pinterest.com/pin/create/button/?url=%s&media=%s&description=%s",
                    urlEncode(description),
                    urlEncode(imageUrl),
                    urlEncode(imageDescription));
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pinIt));
            filterByPackageName(mContext, intent, "com.pinterest");

            mContext.startActivity(intent);
        }else {
            showAlert(R.string.error_no_sharing_item);
        }
    }

    /**
     * Loads the first product's image at a 200 by 200 target size, then opens a share chooser. A
     * successful load shares the image with the text, and a failed load shares the text alone as
     * plain text.
     */
    private void shareProduct() {
        if (mProductList.size() > 0) {
            final ProductInfo firstProduct = mProductList.get(0);
            String imageUrl = firstProduct.getImageUrl();
            ImageSize imageSize = new ImageSize(200, 200);
            mImageLoader.loadImage(imageUrl, imageSize, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    hideProgressDialog();

                    // Writing the bitmap to MediaStore gives the receiving app a content Uri it
                    // can read. Each share adds another image there.
                    // A failed insert gives null: the text is shared without the image.
                    String path = MediaStore.Images.Media.insertImage(getContentResolver(), loadedImage, "Image Description", null);
                    Uri uri = path == null ? null : Uri.parse(path);

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/jpeg");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, firstProduct.getItemTitle());
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.content_share_product_and_app));
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    String title = getResources().getString(R.string.share_title);
                    Intent chooser = Intent.createChooser(shareIntent, title);

                    startActivity(chooser);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    hideProgressDialog();
                    // Fallback when the image cannot be loaded: the same subject and text are
                    // shared without an attachment.
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_SUBJECT, firstProduct.getItemTitle());
                    share.putExtra(Intent.EXTRA_TEXT, getString(R.string.content_share_product_and_app));
                    share.setType("text/plain");
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    String title = getResources().getString(R.string.share_title);
                    Intent chooser = Intent.createChooser(share, title);
                    startActivity(chooser);
                }
            });
        }else {
            showAlert(R.string.error_no_sharing_item);
        }
    }

    /**
     * Request code 104 is the product details screen opened from onProductItemClick. On any result
     * code the header is repainted and the profile reloaded, so changes made there show up here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 104) {
            if (!mIsCurrentUserInfo) {
                showOtherInfo();
                loadUserInfo(false);
            } else {
                showMyInfo();
                loadUserInfo(true);
            }
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onProductItemClick(ProductInfo productInfo) {
        // Passes the product and the own-profile flag on. Request code 104 must match the check in
        // onActivityResult.
        Intent intent = new Intent(mContext, PostDetailsActivity.class);
        intent.putExtra("product_info", productInfo);
        intent.putExtra("my_info", mIsCurrentUserInfo);
        startActivityForResult(intent, 104);
    }

    @Override
    public void onProductRemoveClick(ProductInfo productInfo) {

    }
}
