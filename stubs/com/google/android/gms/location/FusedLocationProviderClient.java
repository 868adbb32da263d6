// Stand-in for Play services' FusedLocationProviderClient: fixes from the platform LocationManager's GPS, network and fused providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers platform LocationManager listeners instead of going through Play services;
 * requestLocationUpdates and removeLocationUpdates return nothing here, where Play services
 * returns a Task.
 */
public class FusedLocationProviderClient {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused"};

    // The platform listeners registered for each caller's callback or listener, for removal.
    private static final Map<Object, List<android.location.LocationListener>> sListeners = new HashMap<>();

    private final Context mContext;

    FusedLocationProviderClient(Context context) {
        mContext = context;
    }

    /** Updates from every available provider; the last known fix, if any, comes first. */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        request(callback, request, callback, looper);
    }

    /** Updates for callback, removed later by the key they are kept under. */
    void request(Object key, LocationRequest request, final LocationCallback callback, Looper looper) {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        List<String> available = manager.getAllProviders();
        Location last = null;
        if (!sListeners.containsKey(key)) sListeners.put(key, new ArrayList<android.location.LocationListener>());
        for (String provider : PROVIDERS) {
            if (!available.contains(provider)) continue;
            android.location.LocationListener listener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            sListeners.get(key).add(listener);
            // Only the fastest interval reaches the platform, as minimum time with no minimum
            // distance; the request's interval and priority play no part here, unlike Play
            // services.
            manager.requestLocationUpdates(provider, request.mFastestInterval, 0, listener, looper);
            Location fix = manager.getLastKnownLocation(provider);
            if (fix != null && (last == null || fix.getTime() > last.getTime())) last = fix;
        }
        if (last != null) {
            final Location fix = last;
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
                }
            });
        }
    }

    public void removeLocationUpdates(LocationCallback callback) {
        remove(callback);
    }

    void remove(Object key) {
        List<android.location.LocationListener> listeners = sListeners.remove(key);
        if (listeners == null) return;
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        for (android.location.LocationListener listener : listeners) manager.removeUpdates(listener);
    }
}
