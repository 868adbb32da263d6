/*
 * Wraps one user's JSON profile and reads fields from the inherited jsonObject through JSONBean's
 * lenient getters, never throwing. Image fields hold names that MDApiType turns into profile or
 * cover URLs. Names form a fallback chain: getUserName prefers username, then the first and last
 * names joined by getFullName. Missing values come back as "" or 0, except getLastMessageInfo,
 * which returns null, so callers must check for it. Parcel support reuses JSONBean's format
 * through CREATOR.
 */
package com.welrolor.mommedowns.models;

import android.os.Parcel;
import android.text.TextUtils;

import com.welrolor.mommedowns.web.MDApiType;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends JSONBean {

    public UserInfo() {

    }

    public UserInfo(boolean advertisements) {
        super(advertisements);
    }

    public UserInfo(String json) {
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

    public UserInfo(Parcel in) {
        super(in);
    }

    /**
     * Returns the id as a decimal string: a present but non-numeric id becomes "0", and a missing
     * or null one gives "".
     */
    public String getUserId() {
        if (jsonObject == null) return "";
        if (!jsonObject.has("id") || jsonObject.isNull("id")) return "";
        return String.valueOf(getIntValue("id", 0));
    }

    public String getProfileImageUrl() {
        if (jsonObject == null) return "";
        if (!jsonObject.has("profile_pic") || jsonObject.isNull("profile_pic")) return "";
        String url = "";
        try {
            String s = jsonObject.getString("profile_pic");
            url = MDApiType.getProfileImageUrl(s);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return url;
    }

    public String getCoverImageUrl() {
        if (jsonObject == null) return "";
        if (!jsonObject.has("cover_pic") || jsonObject.isNull("cover_pic")) return "";
        String url = "";
        try {
            String s = jsonObject.getString("cover_pic");
            url = MDApiType.getCoverImageUrl(s);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Keeps the text before the first hyphen, so a year-month-day value yields its year. A value
     * with no hyphen is returned whole, and an advertisement bean gives "".
     */
    public String getYearCreateAt() {
        if (jsonObject == null) return "";
        if (!jsonObject.has("created_at") || jsonObject.isNull("created_at")) return "";
        String date = getStringValue("created_at");
        return date.split("-")[0];
    }

    public String getFirstName() {
        if (jsonObject == null) return "";
        if (!jsonObject.has("first_name") || jsonObject.isNull("first_name")) return "";
        return getStringValue("first_name");
    }

    public String getLastName() {
        if (jsonObject == null) return "";
        if (!jsonObject.has("last_name") || jsonObject.isNull("last_name")) return "";
        return getStringValue("last_name");
    }

    /**
     * An empty or missing username falls back to getFullName, which may itself be "".
     */
    public String getUserName() {
        String name = getStringValue("username");
        if (TextUtils.isEmpty(name)) {
            name = getFullName();
        }
        return name;
    }

    /**
     * trim drops the joining space when one part is empty, so a first name alone has no trailing
     * space and two empty parts give "".
     */
    public String getFullName() {
        String first = getFirstName();
        String last = getLastName();
        return (first + " " + last).trim();
    }

    /**
     * average_rating is parsed as a double and narrowed to float; it is 0 when missing or
     * non-numeric.
     */
    public float getRating() {
        return (float) getDouble("average_rating", 0d);
    }

    public String getAboutMe() {
        return getStringValue("about_me");
    }

    public int getFollowers() {
        return getIntValue("followers_count", 0);
    }

    public int getFollowings() {
        return getIntValue("following_count", 0);
    }

    /**
     * Returns null rather than an empty object when lastmessage is missing, null or not a JSON
     * object.
     */
    public JSONObject getLastMessageInfo() {
        if (jsonObject == null) return null;
        if (!jsonObject.has("lastmessage") || jsonObject.isNull("lastmessage")) return null;
        JSONObject result = null;
        try {
            result = jsonObject.getJSONObject("lastmessage");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

}
