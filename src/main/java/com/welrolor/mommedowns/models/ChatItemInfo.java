/*
 * Wraps one chat message's JSON record and adds typed accessors, inheriting parsing, parceling and
 * the lenient getters from JSONBean. Each accessor checks that jsonObject exists and that the key
 * is present and non-null, returning -1 or an empty string otherwise, then reads through
 * getStringValue, getIntValue or org.json directly. Image and avatar fields hold names that
 * MDApiType turns into full URLs. getType derives the message kind from which content field is
 * filled.
 */
package com.welrolor.mommedowns.models;

import android.os.Parcel;
import android.text.TextUtils;

import com.welrolor.mommedowns.web.MDApiType;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatItemInfo extends JSONBean {

    /**
     * Kinds returned by getType; TYPE_NONE means there is neither message text nor an image.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_MESSAGE = 1;
    public static final int TYPE_IMAGE = 2;

    public ChatItemInfo() {
        super();
    }

    public ChatItemInfo(boolean advertisements) {
        super(advertisements);
    }

    public ChatItemInfo(String json) {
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

    public ChatItemInfo(Parcel in) {
        super(in);
    }

    /**
     * A missing or null id gives -1, but a present id that does not parse as an int gives 0. On an
     * advertisement bean getStringValue yields "", so even a valid id comes back as 0.
     */
    public int getId() {
        if (jsonObject == null) return -1;
        if (!jsonObject.has("id") || jsonObject.isNull("id")) return -1;
        return getIntValue("id", 0);
    }

    /**
     * The id is returned as a decimal string so it can be compared with string user ids; a
     * non-numeric user_id becomes "0" rather than "".
     */
    public String getUserId() {
        if (jsonObject == null) return "";
        if (!jsonObject.has("user_id") || jsonObject.isNull("user_id")) return "";
        return String.valueOf(getIntValue("user_id", 0));
    }

    /**
     * userId must be non-null because equals is called on it; a chat without user_id gives "" and
     * matches only an empty userId.
     */
    public boolean isCurrentUserChat(String userId) {
        return userId.equals(getUserId());
    }

    public String getOtherUserId() {
        if (jsonObject == null) return "";
        if (!jsonObject.has("other_user_id") || jsonObject.isNull("other_user_id")) return "";
        return String.valueOf(getIntValue("other_user_id", 0));
    }

    /**
     * Text wins over image, so a record with both a non-empty message and an image reports
     * TYPE_MESSAGE.
     */
    public int getType() {
        String message = getMessage();
        if (!TextUtils.isEmpty(message)) return TYPE_MESSAGE;

        String imageUrl = getImageUrl();
        if (!TextUtils.isEmpty(imageUrl)) return TYPE_IMAGE;

        return TYPE_NONE;
    }

    public String getMessage() {
        if (jsonObject == null) return "";
        if (!jsonObject.has("message") || jsonObject.isNull("message")) return "";
        String message = "";
        try {
            message = jsonObject.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * The stored value is a name, not a URL; MDApiType.getChatImageUrl builds the URL from it.
     */
    public String getImageUrl() {
        if (jsonObject == null) return "";
        if (!jsonObject.has("image") || jsonObject.isNull("image")) return "";
        String url = "";
        try {
            String s = jsonObject.getString("image");
            url = MDApiType.getChatImageUrl(s);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Returns the whole created_at string, unlike UserInfo.getYearCreateAt, which keeps only the
     * part before the first hyphen.
     */
    public String getYearCreateAt() {
        if (jsonObject == null) return "";
        if (!jsonObject.has("created_at") || jsonObject.isNull("created_at")) return "";
        return getStringValue("created_at");
    }

    public String getYearUpdateAt() {
        if (jsonObject == null) return "";
        if (!jsonObject.has("updated_at") || jsonObject.isNull("updated_at")) return "";
        return getStringValue("updated_at");
    }

    /**
     * sendby must be a JSON object; if it is a string or any other value, getJSONObject throws and
     * the result is "".
     */
    public String getSenderAvatar() {
        if (jsonObject == null) return "";
        if (!jsonObject.has("sendby") || jsonObject.isNull("sendby")) return "";
        String url = "";
        try {
            JSONObject obj = jsonObject.getJSONObject("sendby");
            if (!obj.has("profile_pic") || obj.isNull("profile_pic")) return "";
            String u = obj.getString("profile_pic");
            url = MDApiType.getAvatarImageUrl(u);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return url;
    }

    public String getReceiverAvatar() {
        if (jsonObject == null) return "";
        if (!jsonObject.has("receiveby") || jsonObject.isNull("receiveby")) return "";
        String url = "";
        try {
            JSONObject obj = jsonObject.getJSONObject("receiveby");
            if (!obj.has("profile_pic") || obj.isNull("profile_pic")) return "";
            String u = obj.getString("profile_pic");
            url = MDApiType.getAvatarImageUrl(u);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return url;
    }

    public String getProductId() {
        if (jsonObject == null) return "";
        if (!jsonObject.has("product_id") || jsonObject.isNull("product_id")) return "";
        return getStringValue("product_id");
    }

    /**
     * Unlike getSenderAvatar, this returns sendby as text, so an object value comes back as its
     * serialized JSON.
     */
    public String getSendBy() {
        if (jsonObject == null) return "";
        if (!jsonObject.has("sendby") || jsonObject.isNull("sendby")) return "";
        return getStringValue("sendby");
    }

    public static Creator<ChatItemInfo> CREATOR = new Creator<ChatItemInfo>() {
        @Override
        public ChatItemInfo createFromParcel(Parcel in) {
            return new ChatItemInfo(in);
        }

        @Override
        public ChatItemInfo[] newArray(int size) {
            return new ChatItemInfo[size];
        }
    };

}
