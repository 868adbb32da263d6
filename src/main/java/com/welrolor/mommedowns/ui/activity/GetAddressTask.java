/*
 * Turns a LatLng into one address text off the main thread, then reports it to a
 * GetAddressTaskCallBack on the main thread. doInBackground returns null on every failure, and
 * onPostExecute maps null or empty text to onFailed.
 */
package com.welrolor.mommedowns.ui.activity;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.welrolor.mommedowns.MyApp;

import java.util.List;
import java.util.Locale;

/**
 * Looks up the address of a position with the platform geocoder.
 */
public class GetAddressTask extends AsyncTask<String, Void, String> {

    private final LatLng mLatLng;
    private final GetAddressTaskCallBack mCallBack;

    public GetAddressTask(LatLng latLng, GetAddressTaskCallBack callBack) {
        mLatLng = latLng;
        mCallBack = callBack;
    }

    @Override
    protected String doInBackground(String... params) {
        // Without a position or a platform geocoder there is nothing to look up.
        if (mLatLng == null || !Geocoder.isPresent()) return null;
        try {
            List<Address> addresses = new Geocoder(MyApp.getInstance(), Locale.getDefault())
                    .getFromLocation(mLatLng.latitude, mLatLng.longitude, 1);
            if (addresses == null || addresses.isEmpty()) return null;
            Address address = addresses.get(0);
            StringBuilder text = new StringBuilder();
            // Joins every line with ", ": "1 Main St" and "Springfield" give "1 Main St,
            // Springfield". An address with no lines (maximum index -1) gives "", which counts as
            // failure.
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (text.length() > 0) text.append(", ");
                text.append(address.getAddressLine(i));
            }
            return text.toString();
        } catch (Exception e) {
            // Geocoder errors such as a lost network end as null, so the callback gets onFailed.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String address) {
        if (TextUtils.isEmpty(address)) {
            mCallBack.onFailed();
        } else {
            mCallBack.onSuccess(address);
        }
    }
}
