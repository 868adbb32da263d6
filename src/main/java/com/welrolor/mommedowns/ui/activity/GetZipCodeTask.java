/*
 * Finds a postal code for a Location in the background and hands it to a GetZipCodeTaskCallBack on
 * the main thread; a null or empty code means onFailed.
 */
package com.welrolor.mommedowns.ui.activity;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.welrolor.mommedowns.MyApp;

import java.util.List;
import java.util.Locale;

/**
 * Looks up the postal code of a location with the platform geocoder.
 */
public class GetZipCodeTask extends AsyncTask<String, Void, String> {

    private final Location mLocation;
    private final GetZipCodeTaskCallBack mCallBack;

    public GetZipCodeTask(Location location, GetZipCodeTaskCallBack callBack) {
        mLocation = location;
        mCallBack = callBack;
    }

    @Override
    protected String doInBackground(String... params) {
        if (mLocation == null || !Geocoder.isPresent()) return null;
        try {
            // Asks for up to five addresses because the first may lack a postal code. The loop
            // returns the first non-empty code, so if the first address has none, the second's is
            // used.
            List<Address> addresses = new Geocoder(MyApp.getInstance(), Locale.getDefault())
                    .getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 5);
            if (addresses == null) return null;
            for (Address address : addresses) {
                if (!TextUtils.isEmpty(address.getPostalCode())) return address.getPostalCode();
            }
        } catch (Exception e) {
            // Geocoder errors end as null, so the callback gets onFailed.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String zipCode) {
        if (TextUtils.isEmpty(zipCode)) {
            mCallBack.onFailed();
        } else {
            mCallBack.onSuccess(zipCode);
        }
    }
}
