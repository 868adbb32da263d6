package com.welrolor.mommedowns;

import android.app.Application;
import android.location.Location;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: sets up the image loader, keeps the last known location and the one request
 * queue that every screen sends through.
 */
public class MyApp extends Application {

    private static MyApp sInstance;

    private Location mCurrentLocation;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPoolSize(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheSize(50 * 1024 * 1024)
                .build();
        ImageLoader.getInstance().init(config);
    }

    public static MyApp getInstance() {
        return sInstance;
    }

    /** Made on first use, so its worker threads start once for the whole app. */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) mRequestQueue = Volley.newRequestQueue(this);
        return mRequestQueue;
    }

    public void updateCurrentLocation(Location location) {
        mCurrentLocation = location;
    }

    public Location getCurrentLocation() {
        return mCurrentLocation;
    }
}
