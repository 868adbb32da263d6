/*
 * Maps API actions to full request URLs on the app's server. The server root comes from a system
 * property with a built-in fallback and is read once when the class loads. Each endpoint getter
 * joins the shared API base with one fixed path segment, and the image helpers prefix a stored
 * file name with the folder for its kind of image. getAllProducts is the only getter that also
 * carries a query string, taken from the URL it is given. The class holds no mutable state, so
 * calls can happen in any order.
 */
package com.welrolor.mommedowns.web;

import android.text.TextUtils;

public class MDApiType {

    // The server's address: the system property "mommedowns.server", else the one the app ships with.
    private static final String SERVER = System.getProperty("mommedowns.server", "http://203.0.113.10");
    /**
     * All the path segments below are appended straight to this base, which already ends in a
     * slash.
     */
    private static final String BASE_API_URL = SERVER + "/mommedownapp/public/api/";
    private static final String BASE_IMAGE_URL = SERVER + "/mommedownapp/public/productimages/";
    private static final String BASE_PROFILE_IMAGE_URL = SERVER + "/mommedownapp/public/profilepics/";
    private static final String BASE_COVER_IMAGE_URL = SERVER + "/mommedownapp/public/coverpics/";
    private static final String MESSAGES_IMAGE_URL = SERVER + "/mommedownapp/public/messageimages/";
    // The geocoder's address: the system property "mommedowns.geocoder", else Google's.
    public static final String GEOCODER_SERVER = System.getProperty("mommedowns.geocoder", "https://maps.googleapis.com");


    /**
     * Each constant is the last path segment of one API call. Some getters share a segment, so
     * changing one value can affect more than one getter.
     */
    private static final String kGetAllProducts = "getallproduct";
    private static final String kGetSingleProduct = "getsingleproduct";
    private static final String kSearchUser = "searchuser";
    private static final String kAddToWatchList = "addtowatchlist";
    private static final String kGetWatchList = "getwatchlist";
    private static final String kRemoveFromWatchList = "clearwatchlist";
    private static final String kSignup = "signup";
    private static final String kFacebookLogin = "facebooklogin";
    private static final String kLogin = "login";
    private static final String kUserdetail = "userdetail";
    private static final String kEditProfile = "editprofile";
    private static final String kFollowUnfollowUser = "followuser";
    private static final String kGetMyProducts = "getownproduct";
    private static final String kUsersProductList = "userproductlist";
    private static final String kArchiveImages = "archiveimage";
    private static final String kUpdateProfile = "updateprofile";
    private static final String kSetCoverPhoto = "setcoverimage";
    private static final String kCheckRatingNotification = "notifyforrating";
    private static final String kGiveRatings = "giverating";
    private static final String kFollowing = "getiamfollowing";
    private static final String kMyFollowers = "getmyfollowers";
    private static final String kForgetPassword = "forget_password";
    private static final String kGetNearbyProducts = "getnearbyproducts";
    private static final String kUpdateToken = "updatefcmtoken";
    private static final String kAddEditProduct = "addeditproduct";
    private static final String kGetAllUsers = "getallusers";


    private static final String kRecentUsers = "recentconnectusers";
    private static final String kRecentConnectUsersWithCheckMessageDeleted = "recentconnectuserswithcheckmessagedeleted";
    private static final String kSwappingProducts = "getswapingproducts";
    private static final String kAddSoldOut = "addsoldout";
    private static final String kSendMessage = "sendmessage";
    private static final String kGetHistoryMessage = "getmessagehistory";
    private static final String kClearChat = "clearchat";

    /**
     * Only the part after the last "?" is kept and attached to the getallproduct endpoint. For
     * example, "x/list?page=2" splits into "x/list" and "page=2", giving BASE_API_URL +
     * "getallproduct?page=2". Input with no "?" is taken whole as the query, and "a?b?c" keeps
     * only "c". Null or empty input returns the bare endpoint.
     */
    public static String getAllProducts(String url) {
        String params = "";
        if (!TextUtils.isEmpty(url)) {
            String[] strings = url.split("\\?");
            // A lone "?" splits into an empty array because split drops trailing empty strings, so
            // this check prevents indexing at -1.
            if (strings.length > 0) {
                params = strings[strings.length - 1];
            }
        }
        return !TextUtils.isEmpty(params) ? BASE_API_URL + kGetAllProducts + "?" + params :
                BASE_API_URL + kGetAllProducts;
    }

    /**
     * Null and empty names both give "", so callers never get a bare folder URL; "p1.jpg" becomes
     * BASE_IMAGE_URL + "p1.jpg".
     */
    public static String getImageUrl(String url) {
        return TextUtils.isEmpty(url) ? "" : BASE_IMAGE_URL + url;
    }

    public static String getProfileImageUrl(String url) {
        return TextUtils.isEmpty(url) ? "" : BASE_PROFILE_IMAGE_URL + url;
    }

    public static String getCoverImageUrl(String url) {
        return TextUtils.isEmpty(url) ? "" : BASE_COVER_IMAGE_URL + url;
    }

    public static String getChatImageUrl(String url) {
        return TextUtils.isEmpty(url) ? "" : MESSAGES_IMAGE_URL + url;
    }

    /**
     * Avatars come from the same profilepics folder as getProfileImageUrl, so both return
     * identical URLs for the same name.
     */
    public static String getAvatarImageUrl(String url) {
        return TextUtils.isEmpty(url) ? "" : BASE_PROFILE_IMAGE_URL + url;
    }

    /**
     * From here on, each getter returns the base plus one segment with no query string, e.g.
     * BASE_API_URL + "getsingleproduct".
     */
    public static String getSingleProductInfoUrl() {
        return BASE_API_URL + kGetSingleProduct;
    }

    public static String getSearchUserUrl() {
        return BASE_API_URL + kSearchUser;
    }

    public static String getAddToWatchListUrl() {
        return BASE_API_URL + kAddToWatchList;
    }

    public static String getGetWatchListUrl() {
        return BASE_API_URL + kGetWatchList;
    }

    public static String getRemoveFromWatchListUrl() {
        return BASE_API_URL + kRemoveFromWatchList;
    }

    public static String getSignupUrl() {
        return BASE_API_URL + kSignup;
    }

    public static String getLoginUrl() {
        return BASE_API_URL + kLogin;
    }

    public static String getGetUserDetailsUrl() {
        return BASE_API_URL + kUserdetail;
    }

    public static String getUpdateProfileUrl() {
        return BASE_API_URL + kUpdateProfile;
    }

    public static String getFollowUnfollowUserUrl() {
        return BASE_API_URL + kFollowUnfollowUser;
    }

    public static String getGetMyProductsUrl() {
        return BASE_API_URL + kGetMyProducts;
    }

    public static String getUsersProductListUrl() {
        return BASE_API_URL + kUsersProductList;
    }

    public static String getGetArchiveImageUrl() {
        return BASE_API_URL + kArchiveImages;
    }

    /**
     * Returns the same updateprofile endpoint as getUpdateProfileUrl.
     */
    public static String getNotificationSettingUrl() {
        return BASE_API_URL + kUpdateProfile;
    }

    public static String getGiveRatingUrl() {
        return BASE_API_URL + kGiveRatings;
    }

    public static String getMyFollowingsListUrl() {
        return BASE_API_URL + kFollowing;
    }

    public static String getMyFollowersListUrl() {
        return BASE_API_URL + kMyFollowers;
    }

    public static String getForgetPasswordUrl() {
        return BASE_API_URL + kForgetPassword;
    }

    public static String getAddEditProductUrl() {
        return BASE_API_URL + kAddEditProduct;
    }

    public static String getRecentUsersUrl() {
        return BASE_API_URL + kRecentUsers;
    }

    public static String getRecentConnectUsersWithCheckMessageDeletedUrl() {
        return BASE_API_URL + kRecentConnectUsersWithCheckMessageDeleted;
    }

    public static String getSwappingProducts() {
        return BASE_API_URL + kSwappingProducts;
    }

    public static String getGetAddSoldOutUrl() {
        return BASE_API_URL + kAddSoldOut;
    }

    public static String getSendMessageUrl() {
        return BASE_API_URL + kSendMessage;
    }

    public static String getHistoryMessageUrl() {
        return BASE_API_URL + kGetHistoryMessage;
    }

    public static String getClearChatUrl() {
        return BASE_API_URL + kClearChat;
    }
}
