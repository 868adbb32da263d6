/*
 * Runs the main product-browsing screen: a three-column product grid that pages through a feed, a
 * map of the same products, and a filter panel whose choices become POST fields. Every product
 * request clears or extends mProductList, which both the grid adapter and updateMarkers read, and
 * the isLoading and isLastPage flags decide which request may start. A Google API client is built
 * once the map is ready and fine location is held. Its location fixes draw the user's marker,
 * center the radius filter and feed the zip-code lookup. Zip codes come from the Geocoding web
 * service, or from GetZipCodeTask with the web service as its fallback.
 */
package com.welrolor.mommedowns.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.models.FilterAgeGroup;
import com.welrolor.mommedowns.models.FilterGender;
import com.welrolor.mommedowns.models.FilterItemType;
import com.welrolor.mommedowns.models.FilterProductLevel;
import com.welrolor.mommedowns.models.FilterRadiusMile;
import com.welrolor.mommedowns.models.Post;
import com.welrolor.mommedowns.models.ProductInfo;
import com.welrolor.mommedowns.models.UserInfo;
import com.welrolor.mommedowns.ui.adapters.ProductRecyclerViewAdapter;
import com.welrolor.mommedowns.ui.adapters.ProductWindowGoogleMap;
import com.welrolor.mommedowns.web.MDApiType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for view clicks, map readiness, marker and info-window taps, API client
 * connection, location fixes, pull-to-refresh and grid item taps, so all of these callbacks read
 * and write the fields below directly.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
        OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        SwipeRefreshLayout.OnRefreshListener,
        GoogleMap.OnInfoWindowClickListener,
        ProductRecyclerViewAdapter.OnItemClickListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Tab ids passed to selectTab; mCurrentTabId holds one of them, or -1 before the first call.
     */
    private static final int TAB_VIEW_ALL = 0;
    private static final int TAB_VIEW_MAP = 1;
    private static final int TAB_VIEW_FILTER = 2;

    /**
     * Filter kinds passed to showFilterPickerDlg from onClick, one for each tappable value row in
     * the filter panel.
     */
    private static final int FILTER_RADIUS_MILES = 0;
    private static final int FILTER_AGE_GROUPS = 1;
    private static final int FILTER_ITEM_TYPES = 2;
    private static final int FILTER_GENDER = 3;
    private static final int FILTER_PRODUCT_LEVEL = 4;

    View panelFilter;
    ScrollView scrollFilterPanel;

    ViewGroup tabBottom;
    ViewGroup panelMap;

    TextView tabViewAll;
    TextView tabMapView;
    TextView tabFilter;

    ImageView ivNewMessage;

    EditText edtKeyword;

    SwipeRefreshLayout swipeLayout;
    RecyclerView recyclerViewGoods;
    ProductRecyclerViewAdapter productAdapter;
    StaggeredGridLayoutManager staggeredGridLayoutManager;

    /**
     * Trimmed search text from edtKeyword; requestSearchGoods sends it as the key field only when
     * it is not empty.
     */
    String mSearchKey = "";
    /**
     * Passed to productAdapter at creation and read by updateMarkers; each product request clears
     * it or appends to it, then calls notifyDataSetChanged so the grid follows.
     */
    List<ProductInfo> mProductList = new ArrayList<>();
    List<Post> mPostList = new ArrayList<>();
    /**
     * Paging state from the last feed response. mNextPageUrl is handed to MDApiType.getAllProducts
     * and is empty for page one. isLastPage stops further feed loads until refreshProductList
     * resets it. isLoading keeps a second product request from starting while one is in flight.
     */
    int mCurrentPage = 0;
    String mNextPageUrl = "";
    String mPrevPageUrl = "";
    boolean isLastPage = false;
    boolean isLoading = false;

    /**
     * mFirstShowingMap lets only the first location fix move the camera to the user.
     * mFirstUpdateMarker keeps each fix retrying updateMarkers until a pass has run on a non-empty
     * list.
     */
    boolean mFirstShowingMap = true;
    boolean mFirstUpdateMarker = true;

    private GoogleApiClient mGoogleApiClient;
    GoogleMap mGoogleMap;
    Location mLastLocation;
    LocationRequest mLocationRequest;

    Marker mCurrLocationMarker;
    Circle mCurrentLocationCircle;
    BitmapDescriptor mCurrentLocationIcon;

    ArrayList<Marker> markerPosts = new ArrayList<>();

    /**
     * Both start at -1 so the first selectTab call, TAB_VIEW_ALL from onCreate, is not skipped as
     * a repeat of the current tab.
     */
    private int mCurrentTabId = -1;
    private int mPreviousTabId = -1;

    /**
     * Range of both price seek bars in whole dollars; clearFilterOptions returns the bars and
     * prices to these ends.
     */
    private static final int PRICE_MIN = 0;
    private static final int PRICE_MAX = 1000;

    int minPrice = PRICE_MIN;
    int maxPrice = PRICE_MAX;

    // Filter
    FilterRadiusMile filterRadiusMile = FilterRadiusMile.NONE;
    /**
     * Each filter starts at NONE, which requestFilterGoods treats as no constraint and leaves out
     * of the request.
     */
    FilterAgeGroup filterAgeGroup = FilterAgeGroup.NONE;
    FilterItemType filterItemType = FilterItemType.NONE;
    FilterGender filterGender = FilterGender.NONE;
    FilterProductLevel filterProductLevel = FilterProductLevel.NONE;

    /**
     * Keeps the minimum bar at or below the maximum bar and mirrors each bar into minPrice or
     * maxPrice and its label. A user drag past the other bar is pushed back with setProgress, and
     * the bar is then read back. For example, dragging the minimum to 700 while the maximum reads
     * 400 sets it back to 400, so minPrice becomes 400. Changes made by code, with fromUser false,
     * are never clamped and only update the value and label.
     */
    SeekBar.OnSeekBarChangeListener seekBarPriceChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                if (seekBar.getId() == R.id.seekMinimumRadius && progress > seekMaximumPrice.getProgress()) {
                    seekBar.setProgress(seekMaximumPrice.getProgress());
                } else  if (seekBar.getId() == R.id.seekMaximumRadius && progress < seekMinimumPrice.getProgress()) {
                    seekBar.setProgress(seekMinimumPrice.getProgress());
                }
            }
            if (seekBar.getId() == R.id.seekMinimumRadius) {
                minPrice = seekMinimumPrice.getProgress();
                // %02d pads to at least two digits, so 5 shows as $05 and 1000 as $1000.
                txtMinimumPrice.setText(String.format("$%02d", minPrice));
            } else if (seekBar.getId() == R.id.seekMaximumRadius) {
                maxPrice = seekMaximumPrice.getProgress();
                txtMaximumPrice.setText(String.format("$%02d", maxPrice));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };

    SeekBar seekMinimumPrice;
    SeekBar seekMaximumPrice;
    TextView txtMinimumPrice;
    TextView txtMaximumPrice;
    TextView valueZipcode;
    TextView txtRadiusMile;
    TextView txtAgeGroups;
    TextView txtItemType;
    TextView txtGender;
    TextView txtProductLevel;

    /**
     * Red default pin for product posts, created in onMapReady together with mGoogleMap.
     */
    BitmapDescriptor mProductPostRedMarker;

    /**
     * Center for the radius filter. It is set from a geocoded zip code or from the last fix by the
     * update-location button, and cleared by clearFilterOptions. currentZipCode is only shown in
     * the panel label.
     */
    LatLng zipcodeLatLng;
    String currentZipCode;

    /**
     * Holds the last geocoding response whose status was OK, from either the zip-code lookup or
     * the reverse lookup.
     */
    JSONObject jsonZipLocationInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        tabViewAll = (TextView) findViewById(R.id.tabViewAll);
        tabMapView = (TextView) findViewById(R.id.tabMapView);
        tabFilter = (TextView) findViewById(R.id.tabFilter);

        tabViewAll.setOnClickListener(this);
        tabMapView.setOnClickListener(this);
        tabFilter.setOnClickListener(this);

        edtKeyword = (EditText) findViewById(R.id.edtKeyword);
        // Each edit stores the trimmed text and restarts the list from page one. While a request
        // is in flight the edit is only stored, and the new key goes out with the next feed
        // request, because getParams reads mSearchKey when the request is sent.
        edtKeyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mSearchKey = s.toString().trim();
                if (!isLoading) {
                    refreshProductList();
                }
            }
        });

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeLayout.setOnRefreshListener(this);
        // The refresh spinner cycles through these four colors; every request path stops it with
        // setRefreshing(false).
        swipeLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        recyclerViewGoods = (RecyclerView) findViewById(R.id.lvGoods);

        recyclerViewGoods.setHasFixedSize(true);
        // Three columns laid out vertically. GAP_HANDLING_NONE stops the manager from moving items
        // between columns to fill gaps, and invalidateSpanAssignments drops any column assignments
        // made so far.
        staggeredGridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        staggeredGridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        staggeredGridLayoutManager.invalidateSpanAssignments();

        recyclerViewGoods.setLayoutManager(staggeredGridLayoutManager);

        // The adapter is given this activity as its click listener, so a tapped product reaches
        // onProductClick.
        productAdapter = new ProductRecyclerViewAdapter(this, mProductList, mImageLoader, mImageOptions, this);
        recyclerViewGoods.setAdapter(productAdapter);

        recyclerViewGoods.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // findFirstVisibleItemPositions returns one position for each column; only the
                // first column's entry is used, and it stays 0 if none comes back.
                int visibleItemCount = staggeredGridLayoutManager.getChildCount();
                int totalItemCount = staggeredGridLayoutManager.getItemCount();
                int[] firstVisibleItemPositions = null;
                int firstVisibleItemPosition = 0;
                firstVisibleItemPositions = staggeredGridLayoutManager.findFirstVisibleItemPositions(null);
                if (firstVisibleItemPositions != null && firstVisibleItemPositions.length > 0) {
                    firstVisibleItemPosition = firstVisibleItemPositions[0];
                }

                // The bottom bar hides near the end of the list. With 30 items, 9 children and a
                // first visible position of 17, 26 is above 25 and the bar hides. At a first
                // position of 15, 24 is not above 25 and it shows again.
                if (totalItemCount > 0 && (visibleItemCount + firstVisibleItemPosition) > totalItemCount - 5) {
                    showBottomActionBar(false);
                } else {
                    showBottomActionBar(true);
                }

                //  For load more
                if (!isLoading && !isLastPage) {
                    // Loads the next page once the visible range reaches the end, for example 9
                    // children from position 21 of 30. requestSearchGoods checks the same flags
                    // again, so extra scroll events during a load send nothing.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0) {
                        requestSearchGoods();
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        try {
            // Initializes the Maps SDK before onMapReady uses BitmapDescriptorFactory. A failure
            // is only printed, and setup goes on.
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        panelMap = (ViewGroup)findViewById(R.id.panelMap);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later through onMapReady. Until then mGoogleMap is null and no location
        // client exists.
        mapFragment.getMapAsync(this);

        // Bottom tabBottom
        tabBottom = (ViewGroup)findViewById(R.id.tabBottom);

        ivNewMessage = (ImageView) findViewById(R.id.ivNewMessage);
        // Stays hidden until getRecentUsers finds an unread message.
        ivNewMessage.setVisibility(View.GONE);

        findViewById(R.id.btnPostNew).setOnClickListener(this);

        findViewById(R.id.btnHome).setOnClickListener(this);
        findViewById(R.id.btnInbox).setOnClickListener(this);
        findViewById(R.id.btnProfile).setOnClickListener(this);
        findViewById(R.id.btnCommunicty).setOnClickListener(this);

        panelFilter = findViewById(R.id.panelFilter);
        panelFilter.setVisibility(View.GONE);

        scrollFilterPanel = (ScrollView)findViewById(R.id.scrollFilterPanel);
        seekMinimumPrice = (SeekBar)findViewById(R.id.seekMinimumRadius);
        seekMaximumPrice = (SeekBar)findViewById(R.id.seekMaximumRadius);
        txtMinimumPrice = (TextView)findViewById(R.id.valueMinimum);
        txtMaximumPrice = (TextView)findViewById(R.id.valueMaximum);

        // Both bars are set to the full range before the listener is attached, so these
        // setProgress calls do not run it and the labels are written directly below.
        maxPrice = PRICE_MAX;
        minPrice = PRICE_MIN;
        seekMinimumPrice.setMax(PRICE_MAX);
        seekMaximumPrice.setMax(PRICE_MAX);
        seekMinimumPrice.setProgress(minPrice);
        seekMaximumPrice.setProgress(maxPrice);

        txtMaximumPrice.setText(String.format("$%02d", maxPrice));
        txtMinimumPrice.setText(String.format("$%02d", minPrice));
        seekMinimumPrice.setOnSeekBarChangeListener(seekBarPriceChangeListener);
        seekMaximumPrice.setOnSeekBarChangeListener(seekBarPriceChangeListener);

        findViewById(R.id.btnEnterZipCode).setOnClickListener(this);
        findViewById(R.id.btnUpdateLocation).setOnClickListener(this);

        valueZipcode = (TextView)findViewById(R.id.valueZipcode);
        txtRadiusMile = (TextView)findViewById(R.id.valueMilesRadius);
        txtAgeGroups = (TextView)findViewById(R.id.valueAgeGroups);
        txtItemType = (TextView)findViewById(R.id.valueItemTypes);
        txtGender = (TextView)findViewById(R.id.valueGender);
        txtProductLevel = (TextView)findViewById(R.id.valueProductLevel);

        txtRadiusMile.setOnClickListener(this);
        txtAgeGroups.setOnClickListener(this);
        txtItemType.setOnClickListener(this);
        txtGender.setOnClickListener(this);
        txtProductLevel.setOnClickListener(this);

        findViewById(R.id.btnClearFilter).setOnClickListener(this);
        findViewById(R.id.btnCancelFilter).setOnClickListener(this);
        findViewById(R.id.btnLetsGo).setOnClickListener(this);
        findViewById(R.id.btnSwapOnly).setOnClickListener(this);

        // selectTab uses tabBottom, panelMap, recyclerViewGoods and panelFilter, all looked up
        // above, so it has to come after them.
        selectTab(TAB_VIEW_ALL);

        // Loads the feed and the unread state now when checkPermissions reports the storage and
        // location permissions as held. Otherwise the answer to request 204 in
        // onRequestPermissionsResult does the same loads.
        if (checkPermissions(PERMISSION_STRINGS_STORAGE_LOCATION, true, R.string.title_allow_permission, 204)) {
            requestSearchGoods();
            getRecentUsers();
        }
    }

    @Override
    public void onAdsClick() {

    }

    /**
     * Routes every registered click by view id. Home is started for result 107 so onActivityResult
     * can act on a logout. The filter buttons hide panelFilter after starting their request, and
     * the value rows open a single-choice picker for their filter.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tabViewAll) {
            selectTab(TAB_VIEW_ALL);
        } else if (id == R.id.tabMapView) {
            selectTab(TAB_VIEW_MAP);
        } else if (id == R.id.tabFilter) {
            selectTab(TAB_VIEW_FILTER);
        } else if (id == R.id.btnPostNew) {
            startActivity(new Intent(mContext, PreparePhotoActivity.class));
        } else if (id == R.id.btnHome) {
            startActivityForResult(new Intent(mContext, HomeActivity.class), 107);
        } else if (id == R.id.btnInbox) {
            startActivity(new Intent(mContext, InboxActivity.class));
        } else if (id == R.id.btnProfile) {
            Intent intent = new Intent(mContext, ViewProfileActivity.class);
            // The my_info extra is set to true, which marks the profile screen as opened for the
            // current user.
            intent.putExtra("my_info", true);
            startActivity(intent);
        } else if (id == R.id.btnCommunicty) {
            startActivity(new Intent(mContext, CommunityActivity.class));
        } else if (id == R.id.btnCancelFilter) {
            panelFilter.setVisibility(View.GONE);
        } else if (id == R.id.btnClearFilter) {
            clearFilterOptions();
        } else if (id == R.id.btnLetsGo) {
            // Applies the panel's current choices in one request. The picker dialogs only store
            // choices, and nothing is sent until this button or the swap button is tapped.
            requestFilterGoods();
            panelFilter.setVisibility(View.GONE);
        } else if (id == R.id.btnSwapOnly) {
            requestSwapOnly();
            panelFilter.setVisibility(View.GONE);
        } else if (id == R.id.btnEnterZipCode) {
            inputZipCode();
        } else if (id == R.id.btnUpdateLocation) {
            // Uses the last location fix rather than typed input, and fills both the radius center
            // and the zip label.
            getCurrentZipCode();
        } else if (id == R.id.valueMilesRadius) {
            showFilterPickerDlg(FILTER_RADIUS_MILES);
        } else if (id == R.id.valueAgeGroups) {
            showFilterPickerDlg(FILTER_AGE_GROUPS);
        } else if (id == R.id.valueItemTypes) {
            showFilterPickerDlg(FILTER_ITEM_TYPES);
        } else if (id == R.id.valueGender) {
            showFilterPickerDlg(FILTER_GENDER);
        } else if (id == R.id.valueProductLevel) {
            showFilterPickerDlg(FILTER_PRODUCT_LEVEL);
        }
    }

    /**
     * Shows either the grid or the map and marks the matching tab as selected; tapping the current
     * tab again does nothing. The filter tab keeps the grid visible and opens panelFilter over it,
     * scrolled to its top. Every change shows the bottom bar, even if scrolling had hidden it.
     */
    private void selectTab(int tabId) {
        if (tabId == mCurrentTabId) { return; }
        mPreviousTabId = mCurrentTabId;
        tabBottom.setVisibility(View.VISIBLE);
        if (tabId == TAB_VIEW_ALL) {
            mCurrentTabId = TAB_VIEW_ALL;
            tabViewAll.setSelected(true);
            tabMapView.setSelected(false);
            tabFilter.setSelected(false);

            recyclerViewGoods.setVisibility(View.VISIBLE);
            panelMap.setVisibility(View.GONE);
        } else if (tabId == TAB_VIEW_MAP) {
            mCurrentTabId = TAB_VIEW_MAP;
            tabViewAll.setSelected(false);
            tabMapView.setSelected(true);
            tabFilter.setSelected(false);

            recyclerViewGoods.setVisibility(View.GONE);
            panelMap.setVisibility(View.VISIBLE);
        } else {
            mCurrentTabId = TAB_VIEW_FILTER;
            tabMapView.setSelected(false);
            tabViewAll.setSelected(false);
            tabFilter.setSelected(true);

            recyclerViewGoods.setVisibility(View.VISIBLE);
            panelMap.setVisibility(View.GONE);

            panelFilter.setVisibility(View.VISIBLE);
            scrollFilterPanel.fullScroll(View.FOCUS_UP);
        }
    }

    /**
     * Prepares marker icons, listeners and the info window adapter, then starts the location
     * client only when fine location is held. On API 23 and later without it,
     * checkLocationPermission asks, and request 200 finishes the setup. Below API 23 permissions
     * are granted at install, so setup goes straight on.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mProductPostRedMarker = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
        // Only the hue of #79d5bb survives getMarkerIcon, so the user's marker is the default pin
        // tinted to that hue.
        mCurrentLocationIcon = getMarkerIcon("#79d5bb");
        mGoogleMap = googleMap;

        /**
         * GoogleMap types:
         *
         *
         * GoogleMap.MAP_TYPE_NORMAL - Roadmap layer
         * GoogleMap.MAP_TYPE_TERRAIN - Physical layer
         * GoogleMap.MAP_TYPE_SATELLITE - Aerial layer
         * GoogleMap.MAP_TYPE_HYBRID - Hybrid layer
         */
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        mGoogleMap.setOnMarkerClickListener(this);
        mGoogleMap.setOnInfoWindowClickListener(this);
        // Info windows show product content through ProductWindowGoogleMap; tapping a window
        // reaches onInfoWindowClick.
        ProductWindowGoogleMap productWindowGoogleMap = new ProductWindowGoogleMap(this, mImageLoader, mMapMarkerImageOptions);
        mGoogleMap.setInfoWindowAdapter(productWindowGoogleMap);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                buildGoogleApiClient();
                mGoogleMap.setMyLocationEnabled(true);
            } else {
                //Request Location Permission
                checkLocationPermission();
            }
        }
        else {
            buildGoogleApiClient();
            mGoogleMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Returning false lets the map keep its default behavior: center on the marker and open its
     * info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    /**
     * Product markers carry their ProductInfo as a tag set in updateMarkers. The user's own marker
     * has no tag, so a tap on its window is ignored.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        ProductInfo data = (ProductInfo)marker.getTag();
        if (data != null) {
            onProductClick(data);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Builds a client for the fused location API and connects it; onConnected follows once it is
     * up. The callers in onRequestPermissionsResult check mGoogleApiClient for null first so they
     * do not build a second client.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        mGoogleApiClient.connect();
    }

    /**
     * Asks for fine location under request code 200, first showing an explanation dialog when the
     * system says a rationale is due. The answer arrives in onRequestPermissionsResult. If the
     * permission is already held, nothing happens.
     */
    private void checkLocationPermission() {
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //Ask for permission
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                //We need to show user a dialog for displaying why the permission is needed and then ask for the permission...
                new AlertDialog.Builder(this)
                        .setTitle("Location Permission Needed")
                        .setMessage("This app needs the Location permission, please accept to use location functionality")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(MainActivity.this, PERMISSION_STRINGS_LOCATION, 200);
                            }
                        })
                        .create()
                        .show();
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, PERMISSION_STRINGS_LOCATION, 200);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The location client built for this screen stops its updates and disconnects with it.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected())
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Subscribes to location updates at balanced power every 20 seconds. The fastest interval is
     * set to the same value, so fixes do not arrive more often even when other apps ask for faster
     * ones. Requesting updates needs fine location, so it is checked first. updateMarkers runs
     * here because its connected-client check has just become true.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(20000); //20 seconds
        mLocationRequest.setFastestInterval(20000); //20 seconds
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
        updateMarkers();
    }

    @Override
    public void onLocationChanged(Location location) {
        //Place current location marker
        mLastLocation = location;
        // The fix is also handed to the application object, so other screens can read the latest
        // position.
        mMyApp.updateCurrentLocation(mLastLocation);

        // The previous marker and circle are removed before new ones are drawn, so only one of
        // each is on the map.
        if (mCurrLocationMarker != null) {
            mCurrLocationMarker.remove();
        }
        if (mCurrentLocationCircle != null) {
            mCurrentLocationCircle.remove();
        }

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        // Product markers use z-index 3, so where they overlap this marker they are drawn on top
        // of it.
        markerOptions.zIndex(1.0f);
        markerOptions.title("My Location");
        markerOptions.icon(mCurrentLocationIcon);
        mCurrLocationMarker = mGoogleMap.addMarker(markerOptions);

        // A translucent circle with a 50-meter radius around the fix, with stroke and fill in the
        // same color.
        mCurrentLocationCircle = mGoogleMap.addCircle(
                new CircleOptions()
                        .center(latLng)
                        .radius(50)
                        .zIndex(2.0f)
                        .strokeColor(Color.parseColor("#80ffaaff"))
                        .fillColor(Color.parseColor("#80ffaaff")));

        //zoom to current position:
        if (mFirstShowingMap) {
            // Only the first fix centers the camera, at zoom 14; later fixes leave the user's
            // panning alone.
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14.0f));
            mFirstShowingMap = false;
        }

        // Until an updateMarkers pass has run on a non-empty list, each fix calls it again. This
        // covers products that arrived before the client was connected.
        if (mFirstUpdateMarker) {
            updateMarkers();
        }
    }

    /**
     * Rebuilds all product markers from mProductList and fits the camera to them. It returns at
     * once until the location client is connected, so products loaded earlier wait for onConnected
     * or a fix. Old markers are removed first, so repeated calls never stack duplicates.
     */
    private void updateMarkers() {
        if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
            return;
        }

        if (markerPosts.size() > 0) {
            for (Marker marker : markerPosts) {
                marker.remove();
            }
            markerPosts.clear();
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        if (mProductList.size() > 0) {
            for (int i = 0; i < mProductList.size(); i++) {
                ProductInfo productInfo = mProductList.get(i);
                // Ad placeholders inserted by requestSearchGoods have no location and get no
                // marker.
                if (productInfo.isAdvertisements()) continue;
                double lat = productInfo.getLatitude();
                double lon = productInfo.getLongitude();
                LatLng position = new LatLng(lat, lon);

                String description = productInfo.getDescription();

                Marker marker = mGoogleMap.addMarker(new MarkerOptions()
                        .position(position)
                        .flat(true)
                        .title(productInfo.getItemTitle())
                        .snippet(description)
                        .anchor(0.5f, 0.5f)
                        .zIndex(3.0f)
                        .icon(mProductPostRedMarker));

                // The tag lets onInfoWindowClick open the same product from its marker.
                marker.setTag(productInfo);
                markerPosts.add(marker);

                builder.include(position);
            }

            //zoom to see all markers:
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Padding is 12% of the screen width; on a 1080-pixel-wide screen that is 129 pixels.
            // Passing the width and height explicitly lets newLatLngBounds work without the map
            // view's own layout size.
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            int padding = (int) (width * 0.12); // offset from edges of the map in pixels

            LatLngBounds bounds = builder.build();
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
            mGoogleMap.moveCamera(cu);

            // Cleared only when the list had items, so an empty list leaves onLocationChanged
            // retrying on each fix.
            mFirstUpdateMarker = false;
        }
    }

    /**
     * Parses a #RRGGBB string, converts it to HSV and keeps only the hue in degrees, which is all
     * defaultMarker takes; the color's saturation and brightness are dropped.
     */
    public BitmapDescriptor getMarkerIcon(String color) {
        float[] hsv = new float[3];
        Color.colorToHSV(Color.parseColor(color), hsv);
        return BitmapDescriptorFactory.defaultMarker(hsv[0]);
    }

    /**
     * Handles both permission requests. Code 200 from checkLocationPermission starts location.
     * Code 204 from onCreate also loads the feed and the unread state. Any refusal only shows an
     * alert, and the screen goes on without what was asked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any denied entry counts as a refusal, and so does the empty array of an interrupted request.
        boolean isGiven = grantResults.length > 0;
        for (int value : grantResults) {
            if (value != PackageManager.PERMISSION_GRANTED) {
                isGiven = false;
                break;
            }
        }

        if (!isGiven) {
            showAlert("Permission denied. Please allow permissions to use function.");
            return;
        }

        switch (requestCode) {
            case 200: {
                // Code 200 covers only location. It builds the client only if none exists yet, and
                // turns on the map's location layer only if the map is ready.
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    if (mGoogleApiClient == null) {
                        buildGoogleApiClient();
                    }
                    if (mGoogleMap != null) {
                        mGoogleMap.setMyLocationEnabled(true);
                    }
                }

                break;
            }
            // Code 204 does what onCreate would have done with the permissions already held, plus
            // the location setup that onMapReady could not do without them. If the map is not
            // ready yet, mGoogleMap is still null here and onMapReady later enables the layer
            // itself.
            case 204: {
                requestSearchGoods();
                getRecentUsers();
                if (mGoogleApiClient == null) {
                    buildGoogleApiClient();
                }
                if (mGoogleMap != null) {
                    mGoogleMap.setMyLocationEnabled(true);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    private void showBottomActionBar(boolean visible) {
        if (visible) {
            tabBottom.setVisibility(View.VISIBLE);
        } else {
            tabBottom.setVisibility(View.GONE);
        }
    }

    /**
     * Pull-to-refresh restarts from page one; the spinner stops when the request's response or
     * error arrives.
     */
    @Override
    public void onRefresh() {
        refreshProductList();
    }

    /**
     * Resets paging and empties the list before asking for page one, so the response replaces the
     * grid rather than extending it. The unread-message icon is checked again at the same time.
     */
    private void refreshProductList() {
        mNextPageUrl = "";
        isLastPage = false;

        mProductList.clear();
        productAdapter.notifyDataSetChanged();

        requestSearchGoods();
        getRecentUsers();
    }

    /**
     * Posts for the next feed page and appends its products to mProductList. It returns false
     * without sending when a load is running or the last page was reached, and true once the
     * request is queued. The success path and the error path both hide the progress dialog, clear
     * isLoading and stop the refresh spinner, so the next load can start.
     */
    private boolean requestSearchGoods() {
        if (isLoading || isLastPage) {
            return false;
        }
        isLoading = true;
        showProgressDialog();
        RequestQueue queue = mMyApp.getRequestQueue();
        StringRequest req = new StringRequest(Method.POST, MDApiType.getAllProducts(mNextPageUrl),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideProgressDialog();
                        try {
                            JSONObject rootObject = new JSONObject(response);
                            // A top-level error key is shown as an alert and leaves the list and
                            // the paging state unchanged.
                            if (rootObject.has("error")) {
                                showAlert(rootObject.getString("error"));
                            } else if (rootObject.has("Data") && rootObject.get("Data") instanceof JSONArray) {
                                // A Data array is parsed into Post objects in mPostList; the grid,
                                // the map and the paging state are left as they are.
                                JSONArray productArr = (JSONArray)rootObject.get("Data");

                                for (int i = 0; i < productArr.length(); i++) {
                                    String strProduct = productArr.get(i).toString();
                                    mPostList.add(new Post(strProduct));
                                }
                            } else if (rootObject.has("Data") && rootObject.get("Data") instanceof JSONObject) {
                                JSONObject data = (JSONObject)rootObject.get("Data");

                                if (data.has("current_page") && !data.isNull("current_page")) {
                                    mCurrentPage = data.getInt("current_page");
                                }
                                // A missing or null next_page_url marks the last page, and
                                // scrolling then loads nothing more until a refresh resets
                                // isLastPage.
                                if (data.has("next_page_url") && !data.isNull("next_page_url")) {
                                    mNextPageUrl = data.getString("next_page_url");
                                } else {
                                    isLastPage = true;
                                    mNextPageUrl = "";
                                }

                                if (data.has("prev_page_url") && !data.isNull("prev_page_url")) {
                                    mPrevPageUrl = data.getString("prev_page_url");
                                }

                                if (data.has("data")) {
                                    List<ProductInfo> fetchedProducts = new ArrayList<>();

                                    JSONArray productArr = (JSONArray)data.get("data");
                                    int dataLen = productArr.length();
                                    for (int i = 0; i < productArr.length(); i++) {
                                        String strProduct = productArr.get(i).toString();
                                        fetchedProducts.add(new ProductInfo(strProduct));
                                    }

                                    // Ad placeholders go into pages of more than 10 products at
                                    // index 6, and into pages of more than 18 also at index 15,
                                    // counted after the first insert. With 20 products the page
                                    // becomes 22 entries, with ads at 6 and 15. With 12 products
                                    // it becomes 13 entries, with one ad at 6.
                                    if (dataLen > 10) {
                                        fetchedProducts.add(6, new ProductInfo(true));
                                    }

                                    if (dataLen > 18) {
                                        fetchedProducts.add(15, new ProductInfo(true));
                                    }

                                    mProductList.addAll(fetchedProducts);
                                }

                                // The adapter and the map both refresh from the whole list, not
                                // only from the new page.
                                productAdapter.notifyDataSetChanged();
                                updateMarkers();
                            }
                        } catch (JSONException e) {
                            // A body that does not parse shows the server error message. The flags
                            // below are still reset, so loading can resume.
                            showMessage(R.string.error_login_server);
                        }

                        isLoading = false;
                        swipeLayout.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                showMessage(error.getMessage());

                isLoading = false;
                swipeLayout.setRefreshing(false);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as form fields; with an empty search key the body has no fields at all.
                Map<String, String> params = new HashMap<String, String>();

                if (!TextUtils.isEmpty(mSearchKey)) {
                    params.put("key", mSearchKey);
                }

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                // The bearer token is read from mConfig each time Volley asks for the headers.
                headers.put("Authorization", String.format("Bearer %s", mConfig.getEnt("AccessToken")));
                return headers;
            }
        };

        // Tagged so that the double back-press exit can cancel every pending request with one
        // cancelAll call.
        req.setTag(REQUEST_TAG);
        queue.add(req);

        return true;
    }

    /**
     * This replaces the list with the results under "products", and marks it the last page so
     * that scrolling adds no unfiltered feed page below.
     */
    private boolean requestSwapOnly() {
        // Unlike the feed, this does not check isLastPage, because it always builds a fresh list.
        if (isLoading) {
            return false;
        }
        isLoading = true;
        isLastPage = true;
        showProgressDialog();

        // The list is emptied before the request, so the grid and map show no products while
        // waiting and stay empty if the request fails.
        mProductList.clear();
        productAdapter.notifyDataSetChanged();

        RequestQueue queue = mMyApp.getRequestQueue();
        StringRequest req = new StringRequest(Method.POST, MDApiType.getSwappingProducts(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideProgressDialog();
                        try {
                            JSONObject rootObject = new JSONObject(response);
                            if (rootObject.has("error")) {
                                showAlert(rootObject.getString("error"));
                            } else if (rootObject.has("products") && rootObject.get("products") instanceof JSONArray) {
                                // Only a products array is read; a body without one leaves the
                                // list empty and shows no message.
                                JSONArray productArr = (JSONArray)rootObject.get("products");

                                List<ProductInfo> products = new ArrayList<>();

                                for (int i = 0; i < productArr.length(); i++) {
                                    String strProduct = productArr.get(i).toString();
                                    products.add(new ProductInfo(strProduct));
                                }

                                mProductList.addAll(products);

                                productAdapter.notifyDataSetChanged();
                                updateMarkers();
                            }
                        } catch (JSONException e) {
                            showMessage(R.string.error_login_server);
                        }

                        isLoading = false;
                        swipeLayout.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                showMessage(error.getMessage());

                isLoading = false;
                swipeLayout.setRefreshing(false);
            }
        }) {
            // No form fields: the swap list ignores the search key and every filter choice.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", mConfig.getEnt("AccessToken")));
                return headers;
            }
        };

        req.setTag(REQUEST_TAG);
        queue.add(req);

        return true;
    }

    /**
     * This replaces the list with one page of results, built from the first-page URL and the
     * current filter choices, marked as the last page so that scrolling adds no unfiltered page.
     */
    private boolean requestFilterGoods() {
        if (isLoading) {
            return false;
        }
        isLoading = true;
        // Set before sending, so even an empty or failed result keeps scrolling from adding an
        // unfiltered feed page; a refresh clears it.
        isLastPage = true;
        showProgressDialog();

        mProductList.clear();
        productAdapter.notifyDataSetChanged();

        RequestQueue queue = mMyApp.getRequestQueue();
        StringRequest req = new StringRequest(Method.POST, MDApiType.getAllProducts(""),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideProgressDialog();
                        try {
                            JSONObject rootObject = new JSONObject(response);
                            if (rootObject.has("error")) {
                                showAlert(rootObject.getString("error"));
                            } else if (rootObject.has("Data") && rootObject.get("Data") instanceof JSONArray) {
                                JSONArray productArr = (JSONArray)rootObject.get("Data");

                                for (int i = 0; i < productArr.length(); i++) {
                                    String strPost = productArr.get(i).toString();
                                    mPostList.add(new Post(strPost));
                                }
                            } else if (rootObject.has("Data") && rootObject.get("Data") instanceof JSONObject) {
                                JSONObject data = (JSONObject)rootObject.get("Data");

                                // Only the data array inside the Data object is read; the paging
                                // fields of this response are ignored.
                                if (data.has("data")) {
                                    List<ProductInfo> products = new ArrayList<>();

                                    JSONArray productArr = (JSONArray)data.get("data");
                                    int dataLen = productArr.length();
                                    for (int i = 0; i < productArr.length(); i++) {
                                        String strProduct = productArr.get(i).toString();
                                        products.add(new ProductInfo(strProduct));
                                    }

                                    // An empty page shows an alert, and the list, already cleared,
                                    // stays empty.
                                    if (products.size() > 0) {
                                        mProductList.addAll(products);

                                        productAdapter.notifyDataSetChanged();
                                        updateMarkers();
                                    } else {
                                        showAlert("No Products found.\nPlease try again.");
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            showMessage(R.string.error_login_server);
                        }

                        isLoading = false;
                        swipeLayout.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                showMessage(error.getMessage());

                isLoading = false;
                swipeLayout.setRefreshing(false);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // Each price bound is sent unless its label reads exactly Minimum or Maximum.
                // Labels written by the seek bars start with a dollar sign, so at the defaults
                // min_price is 0 and max_price is 1000.
                if (!"Minimum".equals(txtMinimumPrice.getText().toString())) {
                    params.put("min_price", String.valueOf(minPrice));
                }
                if (!"Maximum".equals(txtMaximumPrice.getText().toString())) {
                    params.put("max_price", String.valueOf(maxPrice));
                }
                // The radius, latitude and longitude are sent together: around the zip code's
                // location when one is set, else around the last fix. Without either the radius
                // choice is dropped from the request.
                if (filterRadiusMile != FilterRadiusMile.NONE) {
                    LatLng center = zipcodeLatLng != null ? zipcodeLatLng
                            : mLastLocation != null ? new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()) : null;
                    if (center != null) {
                        params.put("latitude", String.valueOf(center.latitude));
                        params.put("longitude", String.valueOf(center.longitude));
                        params.put("miles", filterRadiusMile.getValue());
                    }
                }
                // The other filters send their display title from getTitle: range for the age
                // group, item_type, item_for for gender and user_level for product level.
                if (filterAgeGroup != FilterAgeGroup.NONE) {
                    params.put("range", filterAgeGroup.getTitle());
                }
                if (filterItemType != FilterItemType.NONE) {
                    params.put("item_type", filterItemType.getTitle());
                }
                if (filterGender != FilterGender.NONE) {
                    params.put("item_for", filterGender.getTitle());
                }
                if (filterProductLevel != FilterProductLevel.NONE) {
                    params.put("user_level", filterProductLevel.getTitle());
                }

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", mConfig.getEnt("AccessToken")));
                return headers;
            }
        };

        req.setTag(REQUEST_TAG);
        queue.add(req);

        return true;
    }

    /**
     * Checks recent conversations for an unread message. The icon shows when some user's last
     * message was sent by someone other than mUserId and has status 0, and hides when none has.
     * Server errors, network errors and bodies that do not parse leave the icon as it was.
     */
    private void getRecentUsers() {
        RequestQueue queue = mMyApp.getRequestQueue();
        StringRequest req = new StringRequest(Method.POST, MDApiType.getRecentUsersUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject rootObject = new JSONObject(response);
                            if (rootObject.has("error")) {
                            } else if (rootObject.has("Data") && rootObject.get("Data") instanceof JSONArray) {
                                JSONArray users = (JSONArray)rootObject.get("Data");
                                for (int i = 0; i < users.length(); i++) {
                                    UserInfo userInfo = new UserInfo(users.getString(i));
                                    JSONObject lastMessage = userInfo.getLastMessageInfo();
                                    if (lastMessage != null) {
                                        try {
                                            // A last message without user_id or status throws
                                            // here, is printed, and that user is skipped.
                                            String senderId = lastMessage.getString("user_id");
                                            int status = lastMessage.getInt("status");
                                            if (!mUserId.equals(senderId) && status == 0) {
                                                ivNewMessage.setVisibility(View.VISIBLE);
                                                // The first unread message ends the scan, so the
                                                // icon stays visible.
                                                return;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // Reached only when no entry matched, so a read message or one's
                                // own last message hides the icon.
                                ivNewMessage.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", mConfig.getEnt("AccessToken")));
                return headers;
            }
        };

        req.setTag(REQUEST_TAG);
        queue.add(req);
    }

    /**
     * Opens the details screen for a grid tap or an info-window tap, passing the product as an
     * extra. Request code 104 has no branch in onActivityResult, so its result goes to the
     * superclass.
     */
    @Override
    public void onProductClick(ProductInfo product) {
        Intent intent = new Intent(mContext, PostDetailsActivity.class);
        intent.putExtra("product_info", product);
        startActivityForResult(intent, 104);
    }

    /**
     * Returns every filter to its starting state and updates the labels. When a bar moves, its
     * listener rewrites that price label. The list is not reloaded until the user applies a filter
     * or picks swap only.
     */
    private void clearFilterOptions() {
        minPrice = PRICE_MIN;
        maxPrice = PRICE_MAX;
        seekMinimumPrice.setProgress(PRICE_MIN);
        seekMaximumPrice.setProgress(PRICE_MAX);

        zipcodeLatLng = null;
        currentZipCode = "";
        valueZipcode.setText("Zipcode?");

        filterRadiusMile = FilterRadiusMile.NONE;
        txtRadiusMile.setText(filterRadiusMile.getTitle());

        filterAgeGroup = FilterAgeGroup.NONE;
        txtAgeGroups.setText(filterAgeGroup.getTitle());

        filterItemType = FilterItemType.NONE;
        txtItemType.setText(filterItemType.getTitle());

        filterGender = FilterGender.NONE;
        txtGender.setText(filterGender.getTitle());

        filterProductLevel = FilterProductLevel.NONE;
        txtProductLevel.setText(filterProductLevel.getTitle());
    }

    /**
     * Shows a single-choice list of one filter enum's constants, checked at the current choice,
     * and stores the picked constant by index. The list is built in values() order, so the index
     * the dialog returns equals the constant's ordinal. onClick only calls it with the five
     * FILTER_ constants. Picking NONE removes that filter from the next request.
     */
    private void showFilterPickerDlg(final int filterOption) {
        String dlgTitle = null;
        Enum[] values = null;
        int checkedItem = 0;
        if (filterOption == FILTER_RADIUS_MILES) {
            dlgTitle = "Filter For Miles Radius";
            values = FilterRadiusMile.values();
            checkedItem = filterRadiusMile.ordinal();
        } else if (filterOption == FILTER_AGE_GROUPS) {
            dlgTitle = "Filter For Age Groups";
            values = FilterAgeGroup.values();
            checkedItem = filterAgeGroup.ordinal();
        } else if (filterOption == FILTER_ITEM_TYPES) {
            dlgTitle = "Filter For Item Type";
            values = FilterItemType.values();
            checkedItem = filterItemType.ordinal();
        } else if (filterOption == FILTER_GENDER) {
            dlgTitle = "Filter For Gender";
            values = FilterGender.values();
            checkedItem = filterGender.ordinal();
        } else if (filterOption == FILTER_PRODUCT_LEVEL) {
            dlgTitle = "Filter For Products Level";
            values = FilterProductLevel.values();
            checkedItem = filterProductLevel.ordinal();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(dlgTitle);

        String[] items = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // Rows show each constant's toString, while the panel label shows its getTitle.
            items[i] = values[i].toString();
        }
        builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                if (filterOption == FILTER_RADIUS_MILES) {
                    filterRadiusMile = FilterRadiusMile.values()[which];
                    txtRadiusMile.setText(filterRadiusMile.getTitle());
                } else if (filterOption == FILTER_AGE_GROUPS) {
                    filterAgeGroup = FilterAgeGroup.values()[which];
                    txtAgeGroups.setText(filterAgeGroup.getTitle());
                } else if (filterOption == FILTER_ITEM_TYPES) {
                    filterItemType = FilterItemType.values()[which];
                    txtItemType.setText(filterItemType.getTitle());
                } else if (filterOption == FILTER_GENDER) {
                    filterGender = FilterGender.values()[which];
                    txtGender.setText(filterGender.getTitle());
                } else if (filterOption == FILTER_PRODUCT_LEVEL) {
                    filterProductLevel = FilterProductLevel.values()[which];
                    txtProductLevel.setText(filterProductLevel.getTitle());
                }
                // Dismissal waits 300 ms so the new check mark is seen before the dialog closes;
                // the choice is already stored by then.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                }, 300);
            }
        });
        // Cancel closes the dialog and keeps the stored choice unchanged.
        builder.setNegativeButton("Cancel", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows a one-field dialog for a zip code and geocodes it. On an OK status with results, the
     * first result's location becomes the radius center and the code is shown in the panel.
     */
    private void inputZipCode() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_input, null);

        final android.app.AlertDialog zipCodeDlg = new android.app.AlertDialog.Builder(mContext)
                .setView(dialogView)
                .setCancelable(true)
                .create();
        final EditText edtValue = (EditText)dialogView.findViewById(R.id.edtValue);

        dialogView.findViewById(R.id.btnOkay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the input is checked, so an empty entry or a missing
                // network ends with only an alert, and the user has to open it again.
                zipCodeDlg.dismiss();

                final String zipCode = edtValue.getText().toString().trim();

                if (TextUtils.isEmpty(zipCode)) {
                    showAlert(R.string.error_unable_to_get_location);
                } else {
                    if (!isNetworkAvailable()) {
                        showAlert(R.string.error_network);
                        return;
                    }
                    hideKeyboard(edtValue);
                    showProgressDialog();

                    RequestQueue queue = mMyApp.getRequestQueue();
                    // The entered code is URL-encoded and the lookup is biased to the US region.
                    String getZipCodeURL = String.format(MDApiType.GEOCODER_SERVER + "/maps/api/geocode/json?address=%s&region=us&key=YOUR_GOOGLE_MAPS_API_KEY", Uri.encode(zipCode));
                    StringRequest req = new StringRequest(Method.GET, getZipCodeURL,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    hideProgressDialog();
                                    try {
                                        JSONObject rootObject = new JSONObject(response);
                                        if (rootObject.has("status") && "OK".equals(rootObject.getString("status"))) {
                                            jsonZipLocationInfo = rootObject;
                                            if (jsonZipLocationInfo.has("results")) {
                                                JSONArray results = jsonZipLocationInfo.getJSONArray("results");
                                                // Zero results leave the previous center and label
                                                // in place, with no message.
                                                if (results.length() > 0) {
                                                    JSONObject result = results.getJSONObject(0);
                                                    JSONObject geometry = result.getJSONObject("geometry");
                                                    JSONObject location = geometry.getJSONObject("location");

                                                    double lat = location.getDouble("lat");
                                                    double lng = location.getDouble("lng");

                                                    // Replaces any center set earlier, including one
                                                    // taken from the last fix.
                                                    zipcodeLatLng = new LatLng(lat, lng);
                                                    currentZipCode = zipCode;
                                                    valueZipcode.setText(currentZipCode);
                                                }
                                            }
                                        } else {
                                            msg(R.string.error_unable_to_get_location);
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
                    });

                    queue.add(req);
                }
            }
        });

        zipCodeDlg.show();
        // The transparent window background lets the dialog layout draw its own shape; it is set
        // after show because the window is set up then.
        zipCodeDlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Takes the last fix as the radius center at once, then resolves its zip code for the label.
     * GetZipCodeTask is tried first, and the Geocoding web service is used through
     * zipCodeTaskCallBack.onFailed if the task fails. Without a fix or a network only an alert is
     * shown and nothing changes.
     */
    private void getCurrentZipCode() {
        if (mLastLocation == null) {
            showAlert(R.string.error_couldnt_get_location);
            return;
        }

        if (!isNetworkAvailable()) {
            showAlert(R.string.error_network);
            return;
        }

        zipcodeLatLng = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());

        showProgressDialog();
        // From API 11 on, the task runs on the thread pool executor, so it is not queued behind
        // other AsyncTasks on the serial default executor.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new GetZipCodeTask(mLastLocation, zipCodeTaskCallBack).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } else {
            new GetZipCodeTask(mLastLocation, zipCodeTaskCallBack).execute("");
        }
    }

    /**
     * Receives the result of GetZipCodeTask. onSuccess sets only the label, because the center was
     * already set. onFailed keeps the progress dialog up and asks the Geocoding API instead.
     */
    GetZipCodeTaskCallBack zipCodeTaskCallBack = new GetZipCodeTaskCallBack() {
        @Override
        public void onSuccess(String zipCode) {
            hideProgressDialog();
            currentZipCode = zipCode;
            valueZipcode.setText(currentZipCode);
        }

        @Override
        public void onFailed() {
            // Fall back to reverse geocoding through the Google Geocoding API
            RequestQueue queue = mMyApp.getRequestQueue();
            // Locale.US keeps a decimal point in the coordinates; some locales would print 40.5 as
            // 40,5 and break the latlng pair. %f gives six decimals, so 40.5 is sent as 40.500000.
            String getZipLocationURL = String.format(Locale.US, MDApiType.GEOCODER_SERVER + "/maps/api/geocode/json?latlng=%f,%f&key=YOUR_GOOGLE_MAPS_API_KEY", mLastLocation.getLatitude(), mLastLocation.getLongitude());
            StringRequest req = new StringRequest(Method.GET, getZipLocationURL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            hideProgressDialog();
                            try {
                                JSONObject rootObject = new JSONObject(response);
                                if (rootObject.has("status") && "OK".equals(rootObject.getString("status"))) {
                                    jsonZipLocationInfo = rootObject;
                                    if (jsonZipLocationInfo.has("results")) {
                                        JSONArray results = jsonZipLocationInfo.getJSONArray("results");
                                        String zipcode = "";
                                        // Scans the results in order, and within each one its
                                        // address components, until a component's types text
                                        // contains postal_code. That component's long_name is the
                                        // zip code, and both loops stop there.
                                        for (int i = 0; i < results.length(); i++) {
                                            JSONObject result = results.getJSONObject(i);
                                            if (result.has("address_components") && !result.isNull("address_components")) {
                                                JSONArray address_components = result.getJSONArray("address_components");
                                                for (int j = 0; j < address_components.length(); j++){
                                                    JSONObject component = address_components.getJSONObject(j);
                                                    String long_name = "";
                                                    String short_name = "";
                                                    String types = "";
                                                    if (component.has("long_name") && !component.isNull("long_name")) {
                                                        long_name = component.getString("long_name");
                                                    }
                                                    if (component.has("short_name") && !component.isNull("short_name")) {
                                                        short_name = component.getString("short_name");
                                                    }
                                                    if (component.has("types") && !component.isNull("types")) {
                                                        // types is a JSON array read as its text, so
                                                        // contains finds the type name inside it, for
                                                        // example in ["postal_code"].
                                                        types = component.getString("types");
                                                    }

                                                    if (!TextUtils.isEmpty(types) && types.contains("postal_code")) {
                                                        zipcode = long_name;
                                                    }

                                                    if (!TextUtils.isEmpty(zipcode)) {
                                                        break;
                                                    }
                                                }

                                                if (!TextUtils.isEmpty(zipcode)) {
                                                    break;
                                                }
                                            }
                                        }

                                        // When no result has a postal code an alert is shown, and
                                        // the center stays at the fix.
                                        if (TextUtils.isEmpty(zipcode)) {
                                            showAlert(R.string.error_get_zipcode);
                                        } else {
                                            currentZipCode = zipcode;
                                            valueZipcode.setText(currentZipCode);
                                        }
                                    }
                                } else {
                                    showAlert(R.string.error_get_zipcode);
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
            });

            queue.add(req);
        }
    };

    /**
     * Only a successful return from Home, code 107, is handled here. A logout flag clears the
     * stored CurrentUserId and replaces this screen with StartActivity. Every other result,
     * including 104 from the details screen, goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 107 && resultCode == Activity.RESULT_OK) {
            boolean isLogout = data.getBooleanExtra("logout", false);
            if (isLogout) {
                mConfig.set("CurrentUserId", "");
                startActivity(new Intent(mContext, StartActivity.class));
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * True for two seconds after a first back press, while a FinishTimer runs.
     */
    boolean isFinish = false;
    /**
     * Back first closes an open filter panel. Otherwise the first press shows a toast and arms
     * isFinish, and a second press within 2000 ms leaves the screen and cancels the pending
     * requests tagged REQUEST_TAG. After the timer runs out, the next press counts as a first
     * press again.
     */
    @Override
    public void onBackPressed() {
        if (panelFilter.getVisibility() == View.VISIBLE) { // if filter panel visible, close it.
            panelFilter.setVisibility(View.GONE);
        } else {
            if (!isFinish) {
                Toast.makeText(this, getString(R.string.finish_message), Toast.LENGTH_SHORT).show();
                new FinishTimer(2000, 1).start();
            } else {
                super.onBackPressed();
                mMyApp.getRequestQueue().cancelAll(REQUEST_TAG);
            }
        }
    }

    /**
     * Sets isFinish in its constructor and clears it when it finishes. The tick interval is 1 ms,
     * but onTick does nothing, so only the end of the countdown matters.
     */
    class FinishTimer extends CountDownTimer {

        public FinishTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            isFinish = true;
        }

        @Override
        public void onFinish() {
            isFinish = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }

    @Override
    protected boolean isMainScreen() {
        return true;
    }

}
