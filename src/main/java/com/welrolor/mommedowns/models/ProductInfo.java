/*
 * Wraps one product listing's JSON record and reads each field on request from the inherited
 * jsonObject through JSONBean's lenient getters. Image fields hold names or nested JSON that
 * MDApiType turns into full URLs. "images" is an array of objects, each with an "image" name,
 * while "coverimage" may be a URL, JSON text or a name. Numbers such as price and coordinates are
 * parsed from their text and default to 0, except getId, which defaults to -1. Parcel support and
 * CREATOR use JSONBean's format.
 */
package com.welrolor.mommedowns.models;

import android.os.Parcel;
import android.text.TextUtils;

import com.welrolor.mommedowns.web.MDApiType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductInfo extends JSONBean {

    int id;
int user_id;
double latitude;
double longitude;

String item_title;
String description;


String user_level;
String range;


int up_for_swap;
int fixed_price;
int price;
int image_status;
int remove_after_30_days;
int status;

String item_for;
String item_type;
String zip_code;
String images;
String coverimage;
String ownerinfo;
int is_added_to_watchlist;
String updated_at;
String created_at;


    public ProductInfo() {

    }

    public ProductInfo(boolean advertisements) {
        super(advertisements);
    }

    public ProductInfo(String json) {
        super(json);
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public ProductInfo(Parcel in) {
        super(in);
    }

    /**
     * Returns -1 when id is missing, null or non-numeric, and also on advertisement beans.
     */
    public int getId() {
        return getIntValue("id", -1);
    }

    public int getUserId() {
        return getIntValue("user_id", 0);
    }

    public int getImageStatus() {
        return getIntValue("image_status", 0);
    }

    public String getImageUrl() {
        if (jsonObject == null) return "";
        if (!jsonObject.has("images")) return "";
        String url = "";
        try {
            // "images" must be an array; JSON null or any other value throws, which returns "". Only
            // the first element is used, and an empty array makes getJSONObject(0) throw too.
            JSONArray array = jsonObject.getJSONArray("images");
            url = MDApiType.getImageUrl(array.getJSONObject(0).getString("image"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return url;
    }

    // The cover image may be a full URL, a JSON object with an "image" field, or a plain file name.
    public String getCoverImage() {
        String str = getStringValue("coverimage");
        if (TextUtils.isEmpty(str)) return "";
        if (str.startsWith("http")) return str;

        // Example: "{\"image\":\"a.jpg\"}" parses and maps through getImageUrl, while "a.jpg"
        // fails to parse, lands in the catch and reaches getCoverImageUrl below.
        try {
            JSONObject obj = new JSONObject(str);
            // A JSON object without an image field yields "" instead of being treated as a name.
            if (obj.has("image") && !obj.isNull("image")) {
                return MDApiType.getImageUrl(obj.getString("image"));
            } else {
                return "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return MDApiType.getCoverImageUrl(str);
    }

    public ArrayList<String> getImageUrls() {
        ArrayList<String> list = new ArrayList<>();
        if (jsonObject == null) return list;
        if (!jsonObject.has("images")) return list;
        try {
            // A value other than an array, such as JSON null, throws and the list stays empty.
            JSONArray array = jsonObject.getJSONArray("images");
            // An element that is not an object or lacks "image" throws and ends the loop; URLs
            // added before it stay in the returned list.
            for (int i = 0; i < array.length(); i++) {
                String url = MDApiType.getImageUrl(array.getJSONObject(i).getString("image"));
                list.add(url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public double getLatitude() {
        return getDouble("latitude", .0d);
    }

    public double getLongitude() {
        return getDouble("longitude", .0d);
    }

    public String getItemTitle() {
        return getStringValue("item_title");
    }

    public String getDescription() {
        return getStringValue("description");
    }

    /**
     * Returns ownerinfo as raw text; a JSON object value comes back as its serialized JSON.
     */
    public String getGetUserInfo() {
        return getStringValue("ownerinfo");
    }

    /**
     * Read as an int, with missing or non-numeric values giving 0.
     */
    public int getUpForSwap() {
        return getIntValue("up_for_swap", 0);
    }

    public int getFixedPrice() {
        return getIntValue("fixed_price", 0);
    }

    /**
     * Parsed as a double so a value like "9.99" keeps its fraction, then narrowed to float.
     */
    public float getPrice() {
        return (float) getDouble("price", .0d);
    }

    public String getItemFor() {
        return getStringValue("item_for");
    }

    public String getItemType() {
        return getStringValue("item_type");
    }

    public String getUserLevel() {
        return getStringValue("user_level");
    }

    public String getUserRange() {
        return getStringValue("range");
    }

    public int getWatchlistStatus() {
        return getIntValue("is_added_to_watchlist", 0);
    }

    public static Creator<ProductInfo> CREATOR = new Creator<ProductInfo>() {
        @Override
        public ProductInfo createFromParcel(Parcel in) {
            return new ProductInfo(in);
        }

        @Override
        public ProductInfo[] newArray(int size) {
            return new ProductInfo[size];
        }
    };

}
