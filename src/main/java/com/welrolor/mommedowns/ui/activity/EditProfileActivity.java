/*
 * Lets the signed-in user edit their own profile and manage their listed products. Cached values
 * read through mConfig fill the header first, then loadUserInfo refreshes the rating, member-since
 * text and product list from the server. Image edits run through activity results: a camera or
 * gallery result starts a crop, and the crop result stores the file path that saveProfileChanges
 * later uploads along with the about text. The remove dialog on each product either archives it or
 * starts a sale: pick a buyer, call markSold, then markAsSold, reload the profile and open the
 * buyer rating screen. The sale steps pass their product and buyer through the soldoutProduct and
 * soldoutUserInfo fields, so both must be set before markSold runs.
 */
package com.welrolor.mommedowns.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.SimpleMultiPartRequest;
import com.android.volley.request.StringRequest;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.models.ProductInfo;
import com.welrolor.mommedowns.models.UserInfo;
import com.welrolor.mommedowns.ui.adapters.BrowseUsersListViewAdapter;
import com.welrolor.mommedowns.ui.adapters.UserProductItemsAdapter;
import com.welrolor.mommedowns.ui.views.CustomStaggeredGridLayoutManager;
import com.welrolor.mommedowns.ui.views.ExpandableHeightListView;
import com.welrolor.mommedowns.ui.views.ExpandableRecyclerView;
import com.welrolor.mommedowns.utils.Utility;
import com.welrolor.mommedowns.web.MDApiType;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the screen's buttons and as the product adapter's listener, so
 * taps on a product or on its remove control are handled here.
 */
public class EditProfileActivity extends BaseActivity implements View.OnClickListener, UserProductItemsAdapter.ProductItemClickListener {
    ImageView ivCover, ivAvatar;
    TextView tvUserName;

    TextView tvMemeberSince;
    EditText edtAboutMe;
    TextView tvAboutMeCount;

    ExpandableRecyclerView gridView;
    UserProductItemsAdapter productGridViewAdapter;

    /**
     * Set from the launching intent's "user_info" extra, then replaced by the first user_detail
     * entry of each successful loadUserInfo reply.
     */
    UserInfo mCurrentUserInfo;

    RatingBar ratingBarUser;
    Button btnSave;
    ScrollView mScrollView;

    /**
     * Posted with a short delay when a product array arrives, so the scroll to the top runs on a
     * later pass of the UI thread, after notifyDataSetChanged in the same reply has run.
     */
    Runnable mScrollUpRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScrollView != null) {
                mScrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        }
    };

    CustomStaggeredGridLayoutManager staggeredGridLayoutManager;
    int followingStatus = 0;

    /**
     * Current product layout. btnSwitchView changes this value together with the span count and
     * the adapter's show mode, so the three stay in step.
     */
    int productViewMode = UserProductItemsAdapter.VIEW_MODE_LIST;
    /**
     * The same list object is handed to productGridViewAdapter, so it is cleared and refilled in
     * place rather than replaced. The three share actions use only its first item.
     */
    ArrayList<ProductInfo> mProductList = new ArrayList<ProductInfo>();

    ImageView btnSwitchView;

    /**
     * Paths of cropped images waiting to be uploaded. The crop result in onActivityResult sets
     * them, and saveProfileChanges attaches each one only when it is non-empty. Nothing here
     * clears them, so every later save on this screen attaches the same files again.
     */
    String coverImageFilePath, profileImageFilePath;

    /**
     * Buyer picker for the sale flow. It starts hidden, showRecentUserInfo shows it, and it is
     * hidden again on a pick, on btnCancelSold or on back.
     */
    View panelSelectUsers;
    ExpandableHeightListView lvUsers;
    BrowseUsersListViewAdapter usersListViewAdapter;
    /**
     * Recent users fetched by showRecentUserInfo. The list is kept for the life of the activity
     * and reused by later sales without a new request.
     */
    ArrayList<UserInfo> mUserList = new ArrayList<UserInfo>();

    /**
     * Sale-flow state. The Sold button in the remove dialog sets soldoutProduct, and a tap in the
     * buyer panel sets soldoutUserInfo. markSold, markAsSold and rateBuyer read both fields.
     */
    ProductInfo soldoutProduct;
    UserInfo soldoutUserInfo;

    /**
     * Binds views and wires listeners, then shows cached data before starting the network load, so
     * the screen has content while the request runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_editprofile);

        // getParcelableExtra gives null when the extra is absent; loadUserInfo replaces the value
        // once its reply arrives.
        mCurrentUserInfo = getIntent().getParcelableExtra("user_info");

        mScrollView = (ScrollView) findViewById(R.id.scrollView);
        ivCover = (ImageView) findViewById(R.id.ivCover);
        ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
        findViewById(R.id.btnEditCover).setOnClickListener(this);
        findViewById(R.id.btnEditAvatar).setOnClickListener(this);

        tvUserName = (TextView) findViewById(R.id.tvUserName);
        ratingBarUser = (RatingBar) findViewById(R.id.ratingBarUser);

        tvMemeberSince = (TextView) findViewById(R.id.tvMemeberSince);

        edtAboutMe = (EditText) findViewById(R.id.tvAboutMe);
        tvAboutMeCount = (TextView) findViewById(R.id.tvAboutMeCount);

        // Keeps the n/160 counter in step with every change, including the setText call in
        // showMyInfo.
        edtAboutMe.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCount();
            }
        });

        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);

        findViewById(R.id.btnBack).setOnClickListener(this);

        findViewById(R.id.btnFBShare).setOnClickListener(this);
        findViewById(R.id.btnPTShare).setOnClickListener(this);
        findViewById(R.id.btnShare).setOnClickListener(this);
        findViewById(R.id.btnSwitchView).setOnClickListener(this);

        btnSwitchView = (ImageView)findViewById(R.id.btnSwitchView);

        gridView = (ExpandableRecyclerView) findViewById(R.id.gvGoods);
        // In list mode the manager has one column; btnSwitchView changes it to three and back.
        gridView.setExpanded(true);
        // Starts in single-column list mode, matching VIEW_MODE_LIST. GAP_HANDLING_NONE stops
        // the manager from moving items around to fill gaps.
        staggeredGridLayoutManager = new CustomStaggeredGridLayoutManager(1, CustomStaggeredGridLayoutManager.VERTICAL);
        staggeredGridLayoutManager.setGapStrategy(CustomStaggeredGridLayoutManager.GAP_HANDLING_NONE);
        staggeredGridLayoutManager.invalidateSpanAssignments();

        gridView.setLayoutManager(staggeredGridLayoutManager);
        // The adapter receives mProductList itself, so clearing and refilling that list and then
        // calling notifyDataSetChanged is how the grid gets updated.
        productGridViewAdapter = new UserProductItemsAdapter(mContext, mProductList, mImageLoader, mImageOptions, this);
        productGridViewAdapter.setEditMode(true);
        gridView.setAdapter(productGridViewAdapter);

        panelSelectUsers = (View)findViewById(R.id.panelSelectUsers);
        panelSelectUsers.setVisibility(View.GONE);
        lvUsers = (ExpandableHeightListView) findViewById(R.id.lvUsers);
        usersListViewAdapter = new BrowseUsersListViewAdapter(mContext, mUserList, mImageLoader, mProfileImageOptions, mUserId);
        lvUsers.setExpanded(true);
        lvUsers.setAdapter(usersListViewAdapter);
        // A pick stores the buyer before markSold runs, because the later markAsSold request reads
        // soldoutUserInfo; soldoutProduct was already set by the Sold button.
        lvUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                soldoutUserInfo = mUserList.get(position);
                markSold();
                panelSelectUsers.setVisibility(View.GONE);
            }
        });
        findViewById(R.id.btnCancelSold).setOnClickListener(this);

        // Order matters: cached values appear at once, and loadUserInfo later overwrites the
        // rating, member-since text and product list if its reply has them.
        showMyInfo();
        loadUserInfo();
    }

    /**
     * Fills the header only from values read through mConfig.getEnt, with no network call. Each
     * field is set only when its cached value is usable.
     */
    private void showMyInfo() {
        String coverImageName = mConfig.getEnt("CurrentUserCoverImageName");
        String strCoverImageURL = MDApiType.getCoverImageUrl(coverImageName);
        if (!TextUtils.isEmpty(strCoverImageURL)) {
            mImageLoader.displayImage(strCoverImageURL, ivCover, mCoverImageOptions);
        }

        String profileImageName = mConfig.getEnt("CurrentUserImageName");
        String strProfileImageURL = MDApiType.getProfileImageUrl(profileImageName);
        if (!TextUtils.isEmpty(strProfileImageURL)) {
            mImageLoader.displayImage(strProfileImageURL, ivAvatar, mProfileImageOptions);
        }

        // Builds the first name plus the last-name initial. First "Jo" and last "Doe" give "Jo D".
        // A last name alone gives " D" with a leading space. The stored username is used only when
        // both first and last name are empty.
        String userName = "";
        String first_name = mConfig.getEnt("CurrentUserFirstName");
        String last_name = mConfig.getEnt("CurrentUserLastName");
        String user_name = mConfig.getEnt("CurrentUserName");
        if (!TextUtils.isEmpty(first_name)) {
            userName = first_name;
        }
        if (!TextUtils.isEmpty(last_name)) {
            userName = userName + " " + last_name.substring(0, 1);
        }
        if (TextUtils.isEmpty(userName)) {
            userName = user_name;
        }
        tvUserName.setText(userName);

        float ratingUser = 0f;
        // A cached rating that is not a number throws NumberFormatException, which is caught and
        // leaves the bar unchanged. loadUserInfo may set the bar later from average_rating.
        try {
            ratingUser = Float.parseFloat(mConfig.getEnt("CurrentUserRating"));
            ratingBarUser.setRating(ratingUser);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        String memberSince = mConfig.getEnt("Member-Since");
        if (!TextUtils.isEmpty(memberSince)) {
            // Only the part before the first dash goes into the format string, for example the
            // year of a year-month-day value.
            String[] memberSinceSplit = memberSince.split("-");
            tvMemeberSince.setText(String.format(getString(R.string.title_format_member_since), memberSinceSplit[0]));
        }

        String aboutme = mConfig.getEnt("CurrentUserAboutInfo");
        if (!TextUtils.isEmpty(aboutme)) {
            edtAboutMe.setText(aboutme);
        }
        // Called even when no about text is cached, so the counter shows 0/160 from the start.
        updateCount();
    }

    /**
     * Counts the raw field length, while saveProfileChanges checks the trimmed text. Leading or
     * trailing spaces can therefore make the counter read 50/160 while the save is still rejected.
     */
    private void updateCount() {
        tvAboutMeCount.setText(String.format("%d/160", edtAboutMe.getText().length()));
    }

    @Override
    public void onClick(View v) {
        // Handles clicks by view id. The two edit buttons record the target in mImageIsFor (2 for
        // the cover, 1 for the avatar) before showImageSource, because onActivityResult reads that
        // value to pick the crop shape and the view to update.
        final int vId = v.getId();
        if (vId == R.id.btnBack) {
            finish();
        } else if (vId == R.id.btnFBShare) {
            shareOnFacebook();
        } else if (vId == R.id.btnPTShare) {
            shareOnPinterest();
        } else if (vId == R.id.btnShare) {
            shareProduct();
        } else if (vId == R.id.btnSwitchView) {
            // Toggles between list mode (one column) and grid mode (three columns). The adapter must
            // get the same mode so its items match the span count. The icon shows the layout the
            // next tap switches to.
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
        } else if (vId == R.id.btnEditCover) {
            mImageIsFor = 2;
            showImageSource();
        } else if (vId == R.id.btnEditAvatar) {
            mImageIsFor = 1;
            showImageSource();
        } else if (vId == R.id.btnSave) {
            saveProfileChanges();
        } else if (vId == R.id.btnCancelSold) {
            panelSelectUsers.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the profile and the user's products from the server. It runs on create and again after
     * an archive or a sale. The result is always true.
     */
    private boolean loadUserInfo() {
        showProgressDialog();
        RequestQueue requestQueue = mMyApp.getRequestQueue();
        StringRequest strRequest = new StringRequest(Request.Method.POST, MDApiType.getGetUserDetailsUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideProgressDialog();
                        try {
                            JSONObject jsResp = new JSONObject(response);
                            // An "error" key takes precedence over any data, and the current
                            // product list is left as it was.
                            if (jsResp.has("error")) {
                                showAlert(jsResp.getString("error"));
                            } else if (jsResp.has("user_detail") && jsResp.get("user_detail") instanceof JSONArray) {
                                JSONArray jsArray = (JSONArray) jsResp.get("user_detail");
                                if (jsArray.length() > 0) {
                                    JSONObject jsUserInfo = jsArray.getJSONObject(0);
                                    mCurrentUserInfo = new UserInfo(jsUserInfo.toString());

                                    // The has and isNull pair skips both a missing key and a JSON
                                    // null. getDouble would throw on either, and the catch would
                                    // then show the server error.
                                    if (jsUserInfo.has("average_rating") && !jsUserInfo.isNull("average_rating")) {
                                        float ratingAverage = (float) jsUserInfo.getDouble("average_rating");
                                        ratingBarUser.setRating(ratingAverage);
                                    }

                                    if (jsUserInfo.has("me_following") && !jsUserInfo.isNull("me_following")) {
                                        followingStatus = jsUserInfo.getInt("me_following");
                                        switch (followingStatus) {
                                        }
                                    }

                                    if (jsUserInfo.has("created_at") && !jsUserInfo.isNull("created_at")) {
                                        String memberSince = jsUserInfo.getString("created_at");
                                        String[] memberSinceSplit = memberSince.split("-");
                                        tvMemeberSince.setText(String.format(getString(R.string.title_format_member_since), memberSinceSplit[0]));
                                    }

                                    // Cleared before the key check, so a reply without
                                    // userproductinfo leaves the grid empty.
                                    mProductList.clear();
                                    if (jsUserInfo.has("userproductinfo") && !jsUserInfo.isNull("userproductinfo")) {
                                        JSONArray jsProducts = jsUserInfo.getJSONArray("userproductinfo");
                                        int nProductCount = jsProducts.length();
                                        ProductInfo productInfo;
                                        for (int i = 0; i < nProductCount; i++) {
                                            // Each element is turned back into its JSON text and
                                            // parsed by ProductInfo's string constructor.
                                            productInfo = new ProductInfo(jsProducts.get(i).toString());
                                            mProductList.add(productInfo);
                                        }

                                        // The scroll to the top is queued only when the reply
                                        // carries a product array.
                                        mScrollView.postDelayed(mScrollUpRunnable, 5);
                                    }
                                    // Also after a reply with no products, so the cleared list shows.
                                    productGridViewAdapter.notifyDataSetChanged();
                                }
                            }
                        } catch (JSONException e) {
                            // Any JSON parse or type error in the reply becomes the generic server
                            // error message.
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
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", "");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", mConfig.getEnt("AccessToken")));
                return headers;
            }
        };
        requestQueue.add(strRequest);
        return true;
    }

    /**
     * Shares the first product's image URL as a link with a preset quote. Mode AUTOMATIC lets the
     * Facebook SDK choose how to show the share dialog.
     */
    private void shareOnFacebook() {
        if (mProductList.size() > 0) {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setQuote(getString(R.string.content_share_product_and_app))
                    .setContentUrl(Uri.parse(mProductList.get(0).getImageUrl()))
                    .build();
            ShareDialog dialog = new ShareDialog(this);
            dialog.show(content, ShareDialog.Mode.AUTOMATIC);
        } else {
            showAlert(R.string.error_no_sharing_item);
        }
    }

    private void shareOnPinterest() {
        if (mProductList.size() > 0) {
            final ProductInfo productInfo = mProductList.get(0);
            String strImageURL = productInfo.getImageUrl();
            String strProductAndAppDetails = getString(R.string.content_share_app);

            // Builds a pin-create web URL with three encoded query values: url carries the app
            // text, media the first product's image URL, and description its title.
            final String BASE_URL = "https://www.pinterest.com/pin/create/button/?";
            String strUrl = String.format("%surl=%s&media=%s&description=%s", BASE_URL,
                    urlEncode(strProductAndAppDetails),
                    urlEncode(strImageURL), urlEncode(productInfo.getItemTitle()));
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
            filterByPackageName(mContext, intent, "com.pinterest");
            mContext.startActivity(intent);
        } else {
            showAlert(R.string.error_no_sharing_item);
        }
    }

    private void shareProduct() {
        if (mProductList.size() > 0) {
            final ProductInfo firstProduct = mProductList.get(0);
            String strImageURL = firstProduct.getImageUrl();

            // Loads the first product's image at a 200x200 target size. On success the image and
            // the text are shared through the system chooser. On failure the title and text are
            // shared as plain text only.
            ImageSize targetSize = new ImageSize(200, 200);
            mImageLoader.loadImage(strImageURL, targetSize, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    hideProgressDialog();
                    // insertImage saves the bitmap into the shared image store to get a content
                    // URI that the receiving app can read. Each share adds a new entry there.
                    String bitmapPath = MediaStore.Images.Media.insertImage(getContentResolver(), loadedImage, "Image Description", null);
                    // A failed insert gives null: the text is shared without the image.
                    Uri bitmapUri = bitmapPath == null ? null : Uri.parse(bitmapPath);

                    Intent i = new Intent(android.content.Intent.ACTION_SEND);
                    i.setType("image/jpeg");
                    i.putExtra(Intent.EXTRA_STREAM, bitmapUri);
                    i.putExtra(Intent.EXTRA_SUBJECT, firstProduct.getItemTitle());
                    i.putExtra(Intent.EXTRA_TEXT, getString(R.string.content_share_product_and_app));
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    String chooserTitle = getResources().getString(R.string.share_title);
                    startActivity(Intent.createChooser(i, chooserTitle));
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    hideProgressDialog();
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_SUBJECT, firstProduct.getItemTitle());
                    i.putExtra(Intent.EXTRA_TEXT, getString(R.string.content_share_product_and_app));
                    i.setType("text/plain");
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    String chooserTitle = getResources().getString(R.string.share_title);
                    startActivity(Intent.createChooser(i, chooserTitle));
                }
            });
        } else {
            showAlert(R.string.error_no_sharing_item);
        }
    }

    /**
     * Request 110 is the camera and 111 a gallery pick; both lead to a crop started with request
     * 112. The 112 result records the cropped file for the target chosen by mImageIsFor. Any
     * result other than RESULT_OK is ignored, so earlier selections stay in place.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK != resultCode) {
            return;
        }

        if (requestCode == 110 || requestCode == 111) {
            String strSelectedImageFilePath = "";
            if (requestCode == 110) {
                // The camera writes to a known file, so take the path from there.
                if (!TextUtils.isEmpty(strCameraOutputFilePath)) {
                    strSelectedImageFilePath = strCameraOutputFilePath;
                }
            } else {
                // A gallery result carries a content URI, which getRealPathFromURI turns into a
                // file path. Missing data leaves the path empty, and nothing further happens.
                if (data != null && data.getData() != null) {
                    strSelectedImageFilePath = getRealPathFromURI(data.getData());
                }
            }

            if (!TextUtils.isEmpty(strSelectedImageFilePath)) {
                File fileImage = new File(strSelectedImageFilePath);

                fileImage.setReadable(true);
                Uri selectedImageUri = getFileUri(fileImage);

                // The crop writes into a new temporary JPG. Its path is kept in strCropedFilePath
                // because the 112 branch reads the path from that field, not from the result
                // intent. If no temporary file can be made, the crop is not started.
                File imageFile = Utility.makeTempJPGFile();
                if (imageFile == null) {
                    return;
                }
                strCropedFilePath = imageFile.getAbsolutePath();

                Uri destination = Uri.fromFile(imageFile);
                Intent cropIntent = new Intent("com.android.camera.action.CROP");
                cropIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                cropIntent.setDataAndType(selectedImageUri, "image/*");
                cropIntent.putExtra("scale", true);
                cropIntent.putExtra("scaleUpIfNeeded", true);

                // The cover crops to 5:3 at 500x300 and the avatar to 1:1 at 200x200. The shape
                // depends on mImageIsFor still holding the value set when the edit button was
                // tapped.
                if (mImageIsFor == 2) {
                    cropIntent.putExtra("aspectX", 5);
                    cropIntent.putExtra("aspectY", 3);

                    cropIntent.putExtra("outputX", 500);
                    cropIntent.putExtra("outputY", 300);
                } else {
                    cropIntent.putExtra("aspectX", 1);
                    cropIntent.putExtra("aspectY", 1);

                    cropIntent.putExtra("outputX", 200);
                    cropIntent.putExtra("outputY", 200);
                }
                cropIntent.putExtra("output", destination);

                startActivityForResult(cropIntent, 112);
            }
        } else if (requestCode == 112) {
            // Only the on-screen preview changes here; the file goes to the server when
            // saveProfileChanges attaches these paths.
            if (mImageIsFor == 2) {
                coverImageFilePath = strCropedFilePath;
                String strSelectedImageUri = Uri.fromFile(new File(coverImageFilePath)).toString();
                mImageLoader.displayImage(strSelectedImageUri, ivCover, mCoverImageOptions);
            } else if (mImageIsFor == 1) {
                profileImageFilePath = strCropedFilePath;
                String strSelectedImageUri = Uri.fromFile(new File(profileImageFilePath)).toString();
                mImageLoader.displayImage(strSelectedImageUri, ivAvatar, mProfileImageOptions);
            }
        }
    }

    /**
     * Checks the about text, then posts one multipart request with the text and any cropped
     * images. On a "success" message it updates the cached values that showMyInfo reads the next
     * time this screen opens.
     */
    private void saveProfileChanges() {
        hideKeyboard(edtAboutMe);

        final String strAboutMeDesc = edtAboutMe.getText().toString().trim();
        // Uses the trimmed length: 50 through 160 characters pass, while 49 or 161 show the alert
        // and send nothing.
        if (strAboutMeDesc.length() < 50 || strAboutMeDesc.length() > 160) {
            showAlert("About info should be of range 50 to 160 characters.");
            return;
        }

        showProgressDialog();
        RequestQueue queue = mMyApp.getRequestQueue();
        SimpleMultiPartRequest strUpdateProfileReq = new SimpleMultiPartRequest(Request.Method.POST, MDApiType.getUpdateProfileUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideProgressDialog();
                try {
                    JSONObject jsAddResp = new JSONObject(response);

                    if (jsAddResp.has("error")) {
                        String strError = jsAddResp.getString("error");
                        Log.e("Profile Update", strError);
                        showAlert(strError);
                    } else if (jsAddResp.has("message") && !jsAddResp.isNull("message")) {
                        // Lowercased before the compare, so "Success" and "SUCCESS" also match.
                        String strMessage = jsAddResp.getString("message").toLowerCase();
                        Log.e("Profile Update", strMessage);

                        if (strMessage.equals("success")) {
                            // Image names are cached only when the reply includes them, so a save
                            // without a new picture keeps the old cached name.
                            if (jsAddResp.has("cover_image") && !jsAddResp.isNull("cover_image")) {
                                String strCoverImageName = jsAddResp.getString("cover_image");
                                mConfig.set("CurrentUserCoverImageName", strCoverImageName);
                            }
                            if (jsAddResp.has("profile_image") && !jsAddResp.isNull("profile_image")) {
                                String strProfileImageName = jsAddResp.getString("profile_image");
                                mConfig.set("CurrentUserImageName", strProfileImageName);
                            }
                            mConfig.set("CurrentUserAboutInfo", strAboutMeDesc);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged, and the user sees no message.
                    Log.e("ImageSend", e.getMessage());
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
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", mConfig.getEnt("AccessToken")));
                return headers;
            }
        };

        // Parts are added after the request is built but before it is queued. Files are added only
        // for images cropped on this screen.
        strUpdateProfileReq.addStringParam("about_me", strAboutMeDesc);
        if (!TextUtils.isEmpty(profileImageFilePath)) {
            strUpdateProfileReq.addFile("profile_pic", profileImageFilePath);
        }
        if (!TextUtils.isEmpty(coverImageFilePath)) {
            strUpdateProfileReq.addFile("cover_pic", coverImageFilePath);
        }
        queue.add(strUpdateProfileReq);
    }

    @Override
    public void onProductItemClick(ProductInfo productInfo) {
        Intent productDetailIntent = new Intent(mContext, PostDetailsActivity.class);
        productDetailIntent.putExtra("product_info", productInfo);
        productDetailIntent.putExtra("my_info", true);
        startActivityForResult(productDetailIntent, 104);
    }

    @Override
    public void onProductRemoveClick(final ProductInfo productInfo) {
        final Dialog moreActionDlg = new Dialog(mContext);

        moreActionDlg.setContentView(R.layout.dialog_remove_product);
        View btnSold = moreActionDlg.findViewById(R.id.btnMarkAsSold);
        View btnRemove = moreActionDlg.findViewById(R.id.btnArchiveItem);
        View btnCancel = moreActionDlg.findViewById(R.id.btnCancel);

        addRippleEffect(btnSold);
        addRippleEffect(btnRemove);

        btnSold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreActionDlg.dismiss();
                soldoutProduct = productInfo;
                showRecentUserInfo();
            }
        });

        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreActionDlg.dismiss();
                archiveItem(productInfo);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreActionDlg.dismiss();
            }
        });

        moreActionDlg.show();
    }

    /**
     * Posts image_status "2" and the product id. The whole profile is reloaded only when the
     * lowercased message equals "product is successfully removed"; any other message is ignored
     * without notice.
     */
    private void archiveItem(final ProductInfo productInfo) {
        showProgressDialog();
        RequestQueue requestQueue = mMyApp.getRequestQueue();
        StringRequest strRequest = new StringRequest(Request.Method.POST, MDApiType.getGetArchiveImageUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideProgressDialog();

                        try {
                            JSONObject jsResp = new JSONObject(response);

                            if (jsResp.has("error")) {
                                String strError = jsResp.getString("error");
                                showAlert(strError);
                            } else if (jsResp.has("message") && !jsResp.isNull("message")) {
                                String strMessage = jsResp.getString("message");
                                if (strMessage.toLowerCase().equals("product is successfully removed")) {
                                    loadUserInfo();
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
                Map<String, String> params = new HashMap<String, String>();
                params.put("image_status", "2");
                params.put("product_id", String.valueOf(productInfo.getId()));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", mConfig.getEnt("AccessToken")));
                return headers;
            }
        };
        requestQueue.add(strRequest);
    }

    /**
     * Shows the buyer panel and fetches recent users only while mUserList is empty. Once loaded,
     * the list is reused and not refreshed until the activity is recreated.
     */
    private void showRecentUserInfo() {
        if (mUserList.size() > 0) {
            panelSelectUsers.setVisibility(View.VISIBLE);
            return;
        }

        showProgressDialog();
        RequestQueue requestQueue = mMyApp.getRequestQueue();
        StringRequest strRequest = new StringRequest(Request.Method.POST, MDApiType.getRecentUsersUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideProgressDialog();
                        try {
                            JSONObject jsResp = new JSONObject(response);
                            if (jsResp.has("error")) {
                                String strError = jsResp.getString("error");
                                showAlert(strError);
                            } else {
                                // A reply without an array under "Data" leaves the panel hidden
                                // and the list unchanged.
                                if (jsResp.has("Data") && jsResp.get("Data") instanceof JSONArray) {
                                    mUserList.clear();
                                    JSONArray jsArray = (JSONArray) jsResp.get("Data");
                                    for (int i = 0; i < jsArray.length(); i++) {
                                        // getString on an object element returns its JSON text,
                                        // which UserInfo's string constructor parses, as
                                        // loadUserInfo does for its user.
                                        mUserList.add(new UserInfo(jsArray.getString(i)));
                                    }
                                    usersListViewAdapter.notifyDataSetChanged();
                                    panelSelectUsers.setVisibility(View.VISIBLE);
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
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", mConfig.getEnt("AccessToken")));
                return headers;
            }
        };
        requestQueue.add(strRequest);
    }

    /**
     * First sale step. It posts image_status "1" for soldoutProduct to the same endpoint
     * archiveItem uses, and on the same lowercased success message it continues with markAsSold.
     */
    private void markSold() {
        showProgressDialog();
        RequestQueue requestQueue = mMyApp.getRequestQueue();
        StringRequest strRequest = new StringRequest(Request.Method.POST, MDApiType.getGetArchiveImageUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideProgressDialog();

                        try {
                            JSONObject jsResp = new JSONObject(response);

                            if (jsResp.has("error")) {
                                String strError = jsResp.getString("error");
                                showAlert(strError);
                            } else if (jsResp.has("message") && !jsResp.isNull("message")) {
                                String strMessage = jsResp.getString("message");
                                if (strMessage.toLowerCase().equals("product is successfully removed")) {
                                    markAsSold();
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
                Map<String, String> params = new HashMap<String, String>();
                params.put("image_status", "1");
                // getParams runs when Volley builds the request body, not here, so soldoutProduct
                // must still hold the chosen product at that point.
                params.put("product_id", String.valueOf(soldoutProduct.getId()));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", mConfig.getEnt("AccessToken")));
                return headers;
            }
        };
        requestQueue.add(strRequest);
    }

    /**
     * Second sale step: it posts soldoutProduct's id with soldoutUserInfo's user id as buyer_id.
     */
    private void markAsSold() {
        showProgressDialog();
        RequestQueue requestQueue = mMyApp.getRequestQueue();
        StringRequest strRequest = new StringRequest(Request.Method.POST, MDApiType.getGetAddSoldOutUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideProgressDialog();

                        try {
                            JSONObject jsResp = new JSONObject(response);

                            if (jsResp.has("error")) {
                                String strError = jsResp.getString("error");
                                showAlert(strError);
                            } else if (jsResp.has("message") && !jsResp.isNull("message")) {
                                String strMessage = jsResp.getString("message");
                                // This compare is case-sensitive, unlike the lowercased checks
                                // elsewhere, so only the exact "Details saved" continues.
                                if (strMessage.equals("Details saved")) {
                                    // loadUserInfo is only queued while rateBuyer starts its
                                    // activity at once, so the reload's reply may arrive while the
                                    // rating screen is in front.
                                    loadUserInfo();
                                    rateBuyer();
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
                Map<String, String> params = new HashMap<String, String>();
                params.put("product_id", String.valueOf(soldoutProduct.getId()));
                params.put("buyer_id", soldoutUserInfo.getUserId());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", mConfig.getEnt("AccessToken")));
                return headers;
            }
        };
        requestQueue.add(strRequest);
    }

    private void rateBuyer() {
        // Opens the rating screen in buyer-rating mode with the sold product and the buyer's id,
        // both taken from the sale-flow fields.
        Intent rateExperienceIntent = new Intent(mContext, RateExperienceActivity.class);
        rateExperienceIntent.putExtra("product_info", soldoutProduct);
        rateExperienceIntent.putExtra("rating_buyer", true);
        rateExperienceIntent.putExtra("other_user_id", soldoutUserInfo.getUserId());
        startActivity(rateExperienceIntent);
    }

    @Override
    public void onBackPressed() {
        if (panelSelectUsers.getVisibility() == View.VISIBLE) {
            panelSelectUsers.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }
}
