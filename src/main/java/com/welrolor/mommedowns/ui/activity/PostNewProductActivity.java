/*
 * Lets the user describe an item for sale around a set of already chosen local images, then upload
 * it as a multipart form. onCreate reads the image paths and cover index from the launching
 * intent, builds the image pager with its page indicator and wires up the form controls. It also
 * asks for fine location so that fused location updates can fill mCurrentLocation. The post code
 * can be filled from the current location through GetZipCodeTask, with a web geocoding request as
 * a fallback in zipCodeTaskCallBack. postCurrentProduct checks the form in a fixed order, stops at
 * the first failed check with an alert, and otherwise posts the fields, coordinates and image
 * files, finishing with RESULT_OK when the server's reply has a message and no error.
 */
package com.welrolor.mommedowns.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.StringRequest;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.models.FilterAgeGroup;
import com.welrolor.mommedowns.models.FilterGender;
import com.welrolor.mommedowns.models.FilterItemType;
import com.welrolor.mommedowns.models.FilterProductLevel;
import com.welrolor.mommedowns.ui.adapters.SlideLocalImageAdapter;
import com.welrolor.mommedowns.ui.views.PageNavigator;
import com.welrolor.mommedowns.ui.views.ViewPagerScroller;
import com.welrolor.mommedowns.web.MDApiType;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostNewProductActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Location updates are asked for every 5000 ms; the fastest interval divides this by 1, so
     * both intervals are 5000 ms.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS
            = UPDATE_INTERVAL_IN_MILLISECONDS / 1;

    /**
     * Request code passed to startResolutionForResult; onActivityResult restarts location updates
     * only when this code comes back with RESULT_OK.
     */
    private static final int REQUEST_CHECK_SETTINGS = 100;

    /**
     * Selectors for showFilterPickerDlg. onClick maps each of the four filter labels to one of
     * these, and the dialog uses it to choose which enum, current choice, field and label to work
     * on.
     */
    private static final int FILTER_GENDER = 1, FILTER_AGE_GROUPS = 2, FILTER_ITEM_TYPES = 3, FILTER_PRODUCT_LEVEL = 4;

    /**
     * Page indicator under the image pager; it is sized to the image count in onCreate and moved
     * on each page selection.
     */
    PageNavigator navigator;

    /**
     * Local file paths of the images from the "images" intent extra. onCreate closes the screen
     * when this is null or empty, so later methods can rely on at least one path.
     */
    ArrayList<String> mImagePaths;
    /**
     * Index into mImagePaths of the cover image, or -1 when the intent has no "cover_image" extra;
     * postCurrentProduct uses it to move that image to the front of the upload.
     */
    int coverImagePosition;

    TextView tvItemFor;
    TextView tvAgeGroup;
    TextView tvItemType;
    TextView tvCondition;

    SwitchCompat swRemoveAfter30days;
    SwitchCompat swFixedPrice;
    SwitchCompat swUpForSwap;

    EditText edtItemTitle, edtItemDesc, edtPrice, edtPostCode;
    /**
     * Each filter starts at NONE and is changed only by a choice in showFilterPickerDlg;
     * postCurrentProduct refuses to post while any of the four is still NONE.
     */
    FilterGender filterGender = FilterGender.NONE;
    FilterAgeGroup filterAgeGroup = FilterAgeGroup.NONE;
    FilterItemType filterItemType = FilterItemType.NONE;
    FilterProductLevel filterProductLevel = FilterProductLevel.NONE;
    /**
     * Receives the result of the GetZipCodeTask started from the update location button. On
     * success it closes the progress dialog and writes the post code into the field; on failure it
     * falls back to a geocoding web request built from the current location.
     */
    GetZipCodeTaskCallBack zipCodeTaskCallBack = new GetZipCodeTaskCallBack() {
        @Override
        public void onSuccess(String zipcode) {
            hideProgressDialog();

            edtPostCode.setText(zipcode);
        }

        @Override
        public void onFailed() {
            // Prefers the location from this screen's own updates, then the one held by the
            // application object; onClick and postCurrentProduct use the same fallback.
            Location location = mCurrentLocation;
            if (location == null) {
                location = mMyApp.getCurrentLocation();
            }
            if (location == null) {
                // With no location from either source there is nothing to geocode, so the user is
                // told the post code could not be found.
                showAlert(R.string.error_get_zipcode);
                return;
            }

            RequestQueue queue = mMyApp.getRequestQueue();

            String url = MDApiType.GEOCODER_SERVER + "/maps/api/geocode/json";
            // Locale.US keeps the decimal point a dot whatever the device language, and %f prints
            // six decimals, so a latitude of 51.5 and a longitude of -0.12 become
            // "latlng=51.500000,-0.120000".
            url = String.format(Locale.US, "%s?latlng=%f,%f&key=%s", url, location.getLatitude(), location.getLongitude(), "YOUR_GOOGLE_MAPS_API_KEY");

            StringRequest request = new StringRequest(
                    Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String json) {
                            // The progress dialog is closed before parsing, so it goes away on
                            // every outcome, including a parse error.
                            hideProgressDialog();

                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                // Only a "status" of exactly "OK" is read further; any other
                                // status, or none, gives the post code error alert. A status of OK
                                // with no "results" key shows nothing.
                                if (jsonObject.has("status") && "OK".equals(jsonObject.getString("status"))) {
                                    if (jsonObject.has("results")) {
                                        JSONArray jsonArray = jsonObject.getJSONArray("results");
                                        String postCode = "";
                                        // Scans the results in order and, within each, the address
                                        // components in order. The first component found with a
                                        // postal_code type gives the post code, and both loops
                                        // stop there.
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject object = jsonArray.getJSONObject(i);
                                            if (!object.has("address_components")) continue;
                                            if (object.isNull("address_components")) continue;
                                            JSONArray addressComponents = object.getJSONArray("address_components");
                                            for (int j = 0; j < addressComponents.length(); j++) {
                                                JSONObject component = addressComponents.getJSONObject(j);
                                                String long_name = "",
                                                        short_name = "",
                                                        types = "";

                                                if (component.has("long_name") && !component.isNull("long_name")) {
                                                    long_name = component.getString("long_name");
                                                }
                                                if (component.has("short_name") && !component.isNull("short_name")) {
                                                    short_name = component.getString("short_name");
                                                }
                                                // "types" is a JSON array, and getString returns its
                                                // JSON text, so a component typed ["postal_code"]
                                                // yields the string ["postal_code"]. The contains
                                                // check below is therefore a substring test on that
                                                // text.
                                                if (component.has("types") && !component.isNull("types")) {
                                                    types = component.getString("types");
                                                }

                                                if (!TextUtils.isEmpty(types) && types.contains("postal_code")) {
                                                    // The long_name of the matching component becomes
                                                    // the post code.
                                                    postCode = long_name;
                                                }
                                                if (!TextUtils.isEmpty(postCode)) break;
                                            }

                                            if (!TextUtils.isEmpty(postCode)) break;
                                        }

                                        // No match in any result, or an empty results array,
                                        // leaves postCode empty and shows the error alert; the
                                        // field keeps its old text.
                                        if (TextUtils.isEmpty(postCode)) {
                                            showAlert(R.string.error_get_zipcode);
                                        } else {
                                            edtPostCode.setText(postCode);
                                        }
                                    }
                                } else {
                                    showAlert(R.string.error_get_zipcode);
                                }
                            } catch (JSONException e) {
                                // A body that is not valid JSON shows a general server error
                                // rather than the post code error.
                                showMessage(R.string.error_server);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hideProgressDialog();

                            // Network or HTTP failures reported by Volley close the dialog and
                            // show the error's own message text.
                            showMessage(error.getMessage());
                        }
                    }
            );

            // The request goes on the application's shared Volley queue; the listeners above run
            // when it completes.
            queue.add(request);
        }
    };
    /**
     * Time of the last received location, formatted as a local time string in mLocationCallback.
     */
    private String mLastUpdateTime;

    private LocationRequest mLocationRequest;
    private LocationCallback mLocationCallback;
    private FusedLocationProviderClient mFusedLocationClient;
    private SettingsClient mSettingsClient;
    /**
     * Latest fix delivered by mLocationCallback. It stays null until the first update arrives,
     * which is why each reader falls back to the application's location.
     */
    private Location mCurrentLocation;
    private LocationSettingsRequest mLocationSettingsRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_postnewproduct);

        Intent intent = getIntent();

        mImagePaths = intent.getStringArrayListExtra("images");
        // -1 marks that no cover was chosen; postCurrentProduct leaves the image order as it is
        // for this value.
        coverImagePosition = intent.getIntExtra("cover_image", -1);

        // Without images there is nothing to show or upload, so the screen closes. The return
        // keeps the rest of setup from running on a finishing activity.
        if (mImagePaths == null || mImagePaths.size() == 0) {
            finish();
            return;
        }

        ViewPager pager = (ViewPager) findViewById(R.id.viewPagerImages);
        navigator = (PageNavigator) findViewById(R.id.navigator);

        pager.startAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_show_action));

        // The indicator needs one mark per image, so its size is set from the path count before
        // any page is shown.
        navigator.setSize(mImagePaths.size());

        // Replace the pager's internal scroller to control the page transition
        try {
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            ViewPagerScroller scroller = new ViewPagerScroller(pager.getContext());
            // Any failure in the reflection is swallowed, so the pager keeps its default scroller
            // and still works.
            mScroller.set(pager, scroller);
        } catch (Exception e) {
        }

        // The adapter shows the local files in list order; mImageLoader and mImageOptions come
        // from the base class.
        SlideLocalImageAdapter adapter = new SlideLocalImageAdapter(mContext, mImagePaths, R.layout.item_fullscreen_imageslide, mImageLoader, mImageOptions);
        pager.setAdapter(adapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the indicator in step with swipes; invalidate makes it redraw at the new
                // position.
                navigator.setPosition(i);
                navigator.invalidate();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnLetsGo).setOnClickListener(this);

        findViewById(R.id.btnUpdateLocation).setOnClickListener(this);

        edtItemTitle = (EditText) findViewById(R.id.edtItemTitle);
        edtItemDesc = (EditText) findViewById(R.id.edtItemDesc);

        edtPrice = (EditText) findViewById(R.id.edtPrice);

        swFixedPrice = (SwitchCompat) findViewById(R.id.swFixedPrice);
        swUpForSwap = (SwitchCompat) findViewById(R.id.swUpForSwap);
        swRemoveAfter30days = (SwitchCompat) findViewById(R.id.swRemoveAfter30Days);

        tvItemFor = (TextView) findViewById(R.id.tvItemFor);
        tvAgeGroup = (TextView) findViewById(R.id.tvAgeGroup);
        tvItemType = (TextView) findViewById(R.id.tvItemType);
        tvCondition = (TextView) findViewById(R.id.tvCondition);

        tvItemFor.setOnClickListener(this);
        tvAgeGroup.setOnClickListener(this);
        tvItemType.setOnClickListener(this);
        tvCondition.setOnClickListener(this);

        edtPostCode = (EditText) findViewById(R.id.edtPostCode);

        // The location clients are created before the permission check because
        // startLocationUpdates uses them. That method may run right below, or later from a
        // permission or settings result.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        mSettingsClient = LocationServices.getSettingsClient(this);

        // Each update replaces the stored location with the newest one in the batch and records
        // the time it arrived.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                mCurrentLocation = locationResult.getLastLocation();
                mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
            }
        };

        mLocationRequest = new LocationRequest();

        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        // High accuracy is requested. The same request is wrapped in mLocationSettingsRequest, so
        // the settings check tests the device against exactly these needs.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();

        // Without fine location permission, updates start only after the user grants it, through
        // onRequestPermissionsResult with request code 200. When the system says a reason should
        // be shown, a dialog explains first and its OK button makes the same request.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(this)
                        .setTitle("Location Permission Needed")
                        .setMessage("This app needs the Location permission, please accept to use location functionality")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(PostNewProductActivity.this,
                                        PERMISSION_STRINGS_LOCATION,
                                        200);
                            }
                        })
                        .create()
                        .show();

            } else {
                ActivityCompat.requestPermissions(this, PERMISSION_STRINGS_LOCATION, 200);
            }
        } else {
            // The permission is already held, so updates begin straight away.
            startLocationUpdates();
        }
    }

    /**
     * Starts fused location updates once the device's location settings meet mLocationRequest. If
     * the settings fall short but can be fixed, the system dialog is shown and onActivityResult
     * calls this method again; if they cannot be fixed here, the user is told to use Settings. It
     * is called from onCreate, onRequestPermissionsResult and onActivityResult.
     */
    private void startLocationUpdates() {
        // Begin by checking if the device has the necessary location settings.
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        Log.i("location", "All location settings are satisfied.");

                        showMessage("Started location updates!");

                        //noinspection MissingPermission
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // The failure is cast to ApiException to read its status code. Only the
                        // two codes below are handled, and any other code is ignored.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                Log.i("location", "Location settings are not satisfied. Attempting to upgrade location settings ");
                                try {
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    // Shows the system dialog for changing location settings; its
                                    // outcome comes back to onActivityResult under
                                    // REQUEST_CHECK_SETTINGS.
                                    rae.startResolutionForResult(PostNewProductActivity.this, REQUEST_CHECK_SETTINGS);
                                } catch (IntentSender.SendIntentException sie) {
                                    Log.i("location", "PendingIntent unable to execute request.");
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                String errorMessage = "Location settings are inadequate, and cannot be " +
                                        "fixed here. Fix in Settings.";
                                Log.e("location", errorMessage);
                                showMessage(errorMessage);
                        }
                    }
                });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnUpdateLocation:
                // Same fallback as in zipCodeTaskCallBack: this screen's own location first, then
                // the application's.
                Location location = mCurrentLocation;
                if (location == null) {
                    location = mMyApp.getCurrentLocation();
                }
                if (location == null) {
                    showAlert(R.string.error_get_zipcode);
                    return;
                }
                // The progress dialog opened here is closed by zipCodeTaskCallBack.
                showProgressDialog();

                // From Honeycomb on, the thread pool executor lets this task run in parallel with
                // other AsyncTasks instead of waiting in the shared serial queue; older versions
                // run it with plain execute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new GetZipCodeTask(location, zipCodeTaskCallBack).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                } else {
                    new GetZipCodeTask(location, zipCodeTaskCallBack).execute("");
                }
                break;
            case R.id.btnLetsGo:
                postCurrentProduct();
                break;
            case R.id.tvItemFor:
                showFilterPickerDlg(FILTER_GENDER);
                break;
            case R.id.tvAgeGroup:
                showFilterPickerDlg(FILTER_AGE_GROUPS);
                break;
            case R.id.tvItemType:
                showFilterPickerDlg(FILTER_ITEM_TYPES);
                break;
            case R.id.tvCondition:
                showFilterPickerDlg(FILTER_PRODUCT_LEVEL);
                break;
        }
    }

    /**
     * Shows a single-choice list for one of the four filters, with the current choice preselected.
     * A tap stores the chosen enum value in its field and writes its title to the matching label
     * at once. The dialog closes 300 ms later, and Cancel leaves the current choice as it was.
     */
    private void showFilterPickerDlg(final int filterOption) {
        String title = null;
        Enum filter_set[] = null;
        int index = 0;
        if (filterOption == FILTER_GENDER) {
            title = "Filter For Gender";

            filter_set = FilterGender.values();
            // ordinal() is the value's position in values(), so it matches the item index in the
            // list built below. NONE is listed like any other value and can be picked again.
            index = filterGender.ordinal();
        } else if (filterOption == FILTER_AGE_GROUPS) {
            title = "Filter For Age Groups";

            filter_set = FilterAgeGroup.values();
            index = filterAgeGroup.ordinal();
        } else if (filterOption == FILTER_ITEM_TYPES) {
            title = "Filter For Item Type";

            filter_set = FilterItemType.values();
            index = filterItemType.ordinal();
        } else if (filterOption == FILTER_PRODUCT_LEVEL) {
            title = "Filter For Products Level";

            filter_set = FilterProductLevel.values();
            index = filterProductLevel.ordinal();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title);

        // Items are the toString() text of each value in values() order, so item index i stands
        // for values()[i].
        String items[] = new String[filter_set.length];
        for (int i = 0; i < filter_set.length; i++) {
            items[i] = filter_set[i].toString();
        }

        builder.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, int i) {
                if (filterOption == FILTER_GENDER) {
                    // The tapped index i maps back to values()[i] because the items were built
                    // from the same values() array in the same order.
                    filterGender = FilterGender.values()[i];
                    tvItemFor.setText(filterGender.getTitle());
                } else if (filterOption == FILTER_AGE_GROUPS) {
                    filterAgeGroup = FilterAgeGroup.values()[i];
                    tvAgeGroup.setText(filterAgeGroup.getTitle());
                } else if (filterOption == FILTER_ITEM_TYPES) {
                    filterItemType = FilterItemType.values()[i];
                    tvItemType.setText(filterItemType.getTitle());
                } else if (filterOption == FILTER_PRODUCT_LEVEL) {
                    filterProductLevel = FilterProductLevel.values()[i];
                    tvCondition.setText(filterProductLevel.getTitle());
                }
                // Dismissal waits 300 ms, so the new check mark shows briefly before the dialog
                // closes.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        dialogInterface.dismiss();
                    }
                }, 300);
            }
        });

        // A null listener makes Cancel simply close the dialog.
        builder.setNegativeButton("Cancel", null);

        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The user turned location on in the dialog that startLocationUpdates offered.
        if (requestCode == REQUEST_CHECK_SETTINGS && resultCode == RESULT_OK)
            startLocationUpdates();
    }

    @Override
    protected void onDestroy() {
        // The updates started for this screen end with it.
        if (mFusedLocationClient != null)
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted request delivers no results, which counts as not granted.
        boolean isAllGranted = grantResults.length > 0;

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                isAllGranted = false;
                break;
            }
        }

        if (isAllGranted) {
            // Code 200 matches both requestPermissions calls in onCreate.
            if (requestCode == 200)
                startLocationUpdates();
        } else {
            // Any denied or empty result shows the permission message, whatever the request code.
            showMessage(R.string.request_permission);
        }
    }

    /**
     * Reads and checks the form, then posts it as multipart form data with the bearer token from
     * mConfig. Checks run in order (title, description, price, four filters, post code), and the
     * first failure shows its alert and returns before the progress dialog opens. The upload runs
     * asynchronously with OkHttp, and the screen finishes with RESULT_OK when the reply has a
     * message and no error.
     */
    private void postCurrentProduct() {
        // The keyboard is hidden for every text field before any alert or dialog appears.
        hideKeyboard(edtItemTitle);
        hideKeyboard(edtItemDesc);
        hideKeyboard(edtPrice);
        hideKeyboard(edtPostCode);

        final String itemTitle = edtItemTitle.getText().toString().trim();
        String itemDesc = edtItemDesc.getText().toString().trim();
        String itemPrice = edtPrice.getText().toString().trim();
        String postCode = edtPostCode.getText().toString().trim();

        if (TextUtils.isEmpty(itemTitle)) {
            showAlert(R.string.error_input_item_title);
            return;
        }

        if (TextUtils.isEmpty(itemDesc)) {
            showAlert(R.string.error_input_item_desc);
            return;
        }

        // Every dollar sign is stripped, so "$12.50" parses as 12.5, and the stripped text "12.50"
        // is what gets posted.
        itemPrice = itemPrice.replace("$", "");

        // -1 remains when parsing fails, so an empty or non-numeric price such as "abc" fails the
        // price < 0 check below, as "-3" does; "0" passes.
        float price = -1;

        try {
            price = Float.parseFloat(itemPrice);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (price < 0) {
            showAlert(R.string.error_input_item_price);
            return;
        }

        if (filterGender == FilterGender.NONE) {
            showAlert(R.string.error_select_item_for);
            return;
        }

        if (filterAgeGroup == FilterAgeGroup.NONE) {
            showAlert(R.string.error_select_item_age_group);
            return;
        }

        if (filterItemType == FilterItemType.NONE) {
            showAlert(R.string.error_select_item_type);
            return;
        }

        if (filterProductLevel == FilterProductLevel.NONE) {
            showAlert(R.string.error_select_item_type);
            return;
        }

        if (TextUtils.isEmpty(postCode)) {
            showAlert(R.string.error_enter_valid_zipcode);
            return;
        }

        showProgressDialog();

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("item_title", itemTitle);
        builder.addFormDataPart("description", itemDesc);
        builder.addFormDataPart("price", itemPrice);

        // Each switch is sent as "1" when on and "0" when off.
        builder.addFormDataPart("fixed_price", swFixedPrice.isChecked() ? "1" : "0");
        builder.addFormDataPart("up_for_swap", swUpForSwap.isChecked() ? "1" : "0");
        builder.addFormDataPart("remove_after_30_days", swRemoveAfter30days.isChecked() ? "1" : "0");

        builder.addFormDataPart("item_for", filterGender.getTitle());
        // The age group is sent as its ordinal, while the other three filters are sent as their
        // titles.
        builder.addFormDataPart("range", String.valueOf(filterAgeGroup.ordinal()));
        builder.addFormDataPart("item_type", filterItemType.getTitle());
        builder.addFormDataPart("user_level", filterProductLevel.getTitle());

        builder.addFormDataPart("zip_code", postCode);

        // With no location from either source, "0" is sent for both latitude and longitude.
        Location location = mCurrentLocation;
        if (location == null) {
            location = mMyApp.getCurrentLocation();
        }
        if (location == null) {
            builder.addFormDataPart("latitude", "0");
            builder.addFormDataPart("longitude", "0");
        } else {
            builder.addFormDataPart("latitude", String.valueOf(location.getLatitude()));
            builder.addFormDataPart("longitude", String.valueOf(location.getLongitude()));
        }

        // Each image is sent under the same array field name: the cover first (the server takes
        // the first image as the cover), then the others in the order of mImagePaths.
        ArrayList<String> imagePaths = new ArrayList<>(mImagePaths);
        // Position 0 is already first, and -1 or an out-of-range value leaves the order unchanged.
        // Otherwise, with paths [a, b, c] and cover 2, c is removed and put back at the front,
        // giving [c, a, b]. Because this works on a copy, mImagePaths keeps its own order.
        if (coverImagePosition > 0 && coverImagePosition < imagePaths.size()) {
            imagePaths.add(0, imagePaths.remove(coverImagePosition));
        }
        for (int i = 0; i < imagePaths.size(); i++) {
            File file = new File(imagePaths.get(i));

            // Each part carries the file name and the file content, with "multipart/form-data" as
            // its media type.
            builder.addFormDataPart("product_image[]", file.getName(), RequestBody.create(MediaType.parse("multipart/form-data"), file));
        }

        MultipartBody body = builder.build();

        // A new client is built for each post.
        OkHttpClient client = new OkHttpClient();

        // The token stored in mConfig under "AccessToken" is sent as a bearer token, and the
        // Accept header asks for a JSON reply.
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(MDApiType.getAddEditProductUrl())
                .addHeader("Accept", "application/json")
                .addHeader("Authorization", String.format("Bearer %s", mConfig.getEnt("AccessToken")))
                .post(body)
                .build();

        // Both callbacks run on an OkHttp worker thread, not the main thread. The alerts below
        // are posted back with runOnUiThread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();

                // A transport failure, such as no connection or a timeout, closes the progress
                // dialog and shows the network error alert.
                hideProgressDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAlert(R.string.error_network);
                    }
                });
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                hideProgressDialog();

                // Any non-2xx status shows the server error alert, and the body is not read.
                if (!response.isSuccessful()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showAlert(R.string.error_server);
                        }
                    });
                } else {
                    response.message();

                    // string() reads the whole body at once, and it can be read only once.
                    final String json = response.body().string();
                    try {
                        final JSONObject returnJSON = new JSONObject(json);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // An "error" key wins: its text is shown and the screen stays
                                    // open for another try.
                                    if (returnJSON.has("error")) {
                                        showAlert(returnJSON.getString("error"));
                                    } else {
                                        // A non-null "message" counts as a completed post. A
                                        // lowercased "success" shows the success alert, and any
                                        // other message is shown in lower case. In both cases the
                                        // success toast follows and the screen closes with
                                        // RESULT_OK. A reply with neither key leaves the screen as
                                        // it is.
                                        if (returnJSON.has("message") && !returnJSON.isNull("message")) {
                                            String message = returnJSON.getString("message").toLowerCase();
                                            if ("success".equals(message)) {
                                                showAlert(R.string.success_post_item);
                                            } else {
                                                showAlert(message);
                                            }

                                            showMessage(R.string.success_post_item);

                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (JSONException e) {
                        // A body that is not a JSON object shows the login server error message.
                        showMessage(R.string.error_login_server);
                    }
                }
            }
        });
    }
}
