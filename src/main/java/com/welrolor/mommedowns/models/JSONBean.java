/*
 * Base for model objects backed by one org.json JSONObject, with getters that never throw and fall
 * back to empty strings or caller defaults. Every typed getter reads through getStringValue and
 * parses that text. The advertisement flag makes all of these reads return empty values. Parceling
 * writes the flag and then the JSON text, and the Parcel constructor reads them back in the same
 * order; subclasses reuse both and declare their own CREATOR.
 */
package com.welrolor.mommedowns.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONBean implements Parcelable {

    /**
     * When true, getStringValue returns "" for every key, so the numeric getters return their
     * defaults.
     */
    protected boolean isAdvertisements;

    /**
     * Null after the no-arg or boolean constructors, after unparseable JSON text, or after an
     * empty string is read from a Parcel.
     */
    protected JSONObject jsonObject;

    public JSONBean() {

    }

    public JSONBean(boolean advertisements) {
        isAdvertisements = advertisements;
    }

    public JSONBean(String json) {
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isAdvertisements() {
        return isAdvertisements;
    }

    /**
     * Also true when the key maps to JSON null.
     */
    public boolean checkDataValidity(String key) {
        if (jsonObject == null) return false;
        if (!jsonObject.has(key)) return false;
        return true;
    }

    public String getStringValue(String key) {
        if (isAdvertisements) return "";
        if (jsonObject == null || TextUtils.isEmpty(key)) return "";
        String result = "";
        try {
            if (jsonObject.has(key) && !jsonObject.isNull(key)) {
                result = jsonObject.getString(key);
            }
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Example: "12" gives 12, but "12.5", "" or a missing key gives defValue.
     */
    public int getIntValue(String key, int defValue) {
        String value = getStringValue(key);
        int result = defValue;
        try {
            result = Integer.parseInt(value);
        } catch (NumberFormatException e) {
        }
        return result;
    }

    public float getFloat(String key, float defValue) {
        String value = getStringValue(key);
        float result = defValue;
        try {
            result = Float.parseFloat(value);
        } catch (NumberFormatException e) {
        }
        return result;
    }

    public double getDouble(String key, double defValue) {
        String value = getStringValue(key);
        double result = defValue;
        try {
            result = Double.parseDouble(value);
        } catch (NumberFormatException e) {
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: the flag int first, then the JSON text,
        // with a null object written as "".
        int adv = (isAdvertisements ? 1 : 0);
        dest.writeInt(adv);
        String json = (jsonObject != null ? jsonObject.toString() : "");
        dest.writeString(json);
    }

    public JSONBean(Parcel in) {
        isAdvertisements = in.readInt() > 0;
        String json = in.readString();
        try {
            // An empty string restores a null object, matching how writeToParcel encodes a missing
            // one.
            jsonObject = (TextUtils.isEmpty(json) ? null : new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static Creator<JSONBean> CREATOR = new Creator<JSONBean>() {
        @Override
        public JSONBean createFromParcel(Parcel in) {
            return new JSONBean(in);
        }

        @Override
        public JSONBean[] newArray(int size) {
            return new JSONBean[size];
        }
    };

}
