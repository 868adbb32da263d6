package com.welrolor.mommedowns;

import android.app.Application;
import android.location.Location;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: sets up the image loader and keeps the last known location.
 */
public class MyApp extends Application {

    private static MyApp sInstance;

    private Location mCurrentLocation;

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

    public void updateCurrentLocation(Location location) {
        mCurrentLocation = location;
    }

    public Location getCurrentLocation() {
        return mCurrentLocation;
    }
}
