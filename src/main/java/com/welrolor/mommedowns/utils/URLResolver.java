/*
 * Builds GET request URLs for the user, checklist and task web service methods. Each method starts
 * from BASE_URL, appends a method name and a query string, and always adds the auth key parameter.
 * Free-text values are percent-encoded with URLEncoder in UTF-8 before formatting. User ids passed
 * to the checklist and task methods are inserted as given, with the fallback id 1 replacing an
 * empty or null one. The methods share only constant fields, so they can be called in any order.
 */
package com.welrolor.mommedowns.utils;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URLResolver {

    private static final String urlFormat = "%s%s?p_user_id=%s&p_auth_key=%s";

    /**
     * Every URL starts with this base, and each method name below becomes the last path segment,
     * e.g. BASE_URL + "create_user_api".
     */
    private static final String BASE_URL = "http://api.example/all_apis.asmx/";
    private static final String param_auth_key = "YOUR_AUTH_KEY";

    private static final String webservice_semi_login = "create_user_device_id_api";
    private static final String webservice_check_user_id_existence = "check_user_id_existence_api";
    private static final String webservice_create_user = "create_user_api";
    private static final String webservice_get_user = "get_user_id_api";
    private static final String webservice_get_all_checklists = "retrieve_all_checklists_api";
    private static final String webservice_get_all_tasklist = "retrieve_all_tasks_api";
    private static final String webservice_create_task = "create_task_api";
    private static final String webservice_create_check_list = "create_check_list_api";
    private static final String webservice_get_user_name = "get_display_name_api";
    private static final String webservice_change_user_name = "update_display_name_api";

    // Fallback user id when none is given
    private static final int param_user_id = 1;

    /**
     * deviceId must be non-null because URLEncoder.encode throws a NullPointerException on null;
     * only userName has a null guard. URLEncoder uses form encoding, so "my phone" becomes
     * "my+phone".
     */
    public static final String getSemiLoginUrl(String deviceId, String userName) {

        try {
            deviceId = URLEncoder.encode(deviceId, "utf-8");
            // Without a user name the display name goes empty.
            userName = userName != null ? URLEncoder.encode(userName, "utf-8") : "";
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch does not run in
            // practice; if it did, the value would go into the URL unencoded.
            e.printStackTrace();
        }

        String url = String.format("%s%s?p_device_id=%s&p_display_name=%s&p_auth_key=%s",
                BASE_URL, webservice_semi_login, deviceId, userName, param_auth_key);

        return url;
    }

    public static final String getCheckUserExistanceUrl(String email) {

        try {
            email = URLEncoder.encode(email, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return String.format("%s%s?p_email_address=%s&p_auth_key=%s", BASE_URL, webservice_check_user_id_existence, email, param_auth_key);
    }

    /**
     * All three arguments must be non-null, since each goes straight to URLEncoder.encode.
     */
    public static final String getCreateUserUrl(String email, String password, String userName) {

        try {
            email = URLEncoder.encode(email, "utf-8");
            password = URLEncoder.encode(password, "utf-8");
            userName = URLEncoder.encode(userName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return String.format("%s%s?p_email_address=%s&p_password=%s&p_display_name=%s&p_auth_key=%s", BASE_URL, webservice_create_user, email, password, userName, param_auth_key);
    }

    public static final String getLoginUserUrl(String email, String password) {
        try {
            email = URLEncoder.encode(email, "utf-8");
            password = URLEncoder.encode(password, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return String.format("%s%s?p_email_address=%s&p_password=%s&p_auth_key=%s", BASE_URL, webservice_get_user, email, password, param_auth_key);
    }

    public static final String getDisplayNameUrl(String userId) {
        try {
            userId = URLEncoder.encode(userId,"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return String.format("%s%s?p_user_id=%s&p_auth_key=%s", BASE_URL, webservice_get_user_name, userId, param_auth_key);
    }

    /**
     * Both arguments must be non-null; userId is encoded here, unlike in the checklist and task
     * methods below.
     */
    public static final String changeDisplayNameUrl(String userId, String displayName) {
        try {
            userId = URLEncoder.encode(userId,"utf-8");
            displayName = URLEncoder.encode(displayName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return String.format("%s%s?p_user_id=%s&p_auth_key=%s&p_new_display_name=%s", BASE_URL, webservice_change_user_name, userId, param_auth_key, displayName);
    }

    public static final String getAllCheckListsUrl(String userId) {

        // TextUtils.isEmpty is true for both null and "", so either input is replaced by "1" from
        // param_user_id.
        if(TextUtils.isEmpty(userId))
            userId = String.valueOf(param_user_id);

        return String.format("%s%s?p_user_id=%s&p_auth_key=%s", BASE_URL, webservice_get_all_checklists, userId, param_auth_key);
    }

    public static final String createChecklistUrl(String userId, String checkListName) {
        if(TextUtils.isEmpty(userId))
            userId = String.valueOf(param_user_id);

        // The sharing type is fixed, so callers cannot choose it.
        String sharingType = "P";
        try {
            checkListName = URLEncoder.encode(checkListName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The user id and auth key go through the format string, and the encoded name and sharing
        // type are appended after it. For "Baby bag" and user 1 this gives
        // "...create_check_list_api?p_user_id=1&p_auth_key=" plus the key, then
        // "&p_check_list_name=Baby+bag&p_sharing_type=P".
        return String.format("%s%s?p_user_id=%s&p_auth_key=%s", BASE_URL, webservice_create_check_list, userId, param_auth_key)+"&p_check_list_name="+checkListName+"&p_sharing_type="+sharingType;

    }

    public static final String getAllTasksUrl(String userId, int checkListId) {
        if(TextUtils.isEmpty(userId))
            userId = String.valueOf(param_user_id);

        // checkListId is an int, so it needs no encoding; 5 appends "&p_checklist_id=5".
        return String.format("%s%s?p_user_id=%s&p_auth_key=%s", BASE_URL, webservice_get_all_tasklist, userId, param_auth_key) + "&p_checklist_id=" + checkListId;
    }

    public static final String createNewTaskUrl(String userId, int checkListId, String taskDesc) {
        if(TextUtils.isEmpty(userId))
            userId = String.valueOf(param_user_id);

        try {
            // taskDesc must be non-null for encoding, and spaces become "+".
            taskDesc = URLEncoder.encode(taskDesc, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The checklist parameter here is spelled p_check_list_id, unlike p_checklist_id in
        // getAllTasksUrl.
        return String.format("%s%s?p_user_id=%s&p_auth_key=%s", BASE_URL, webservice_create_task, userId, param_auth_key) + "&p_check_list_id=" + checkListId + "&p_task_desc=" + taskDesc;
    }

}
