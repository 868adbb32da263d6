/*
 * Renders each UserInfo in a list as a row with an avatar, a display name and an unread marker.
 * getView reuses or inflates the row layout and loads the profile image through the shared
 * ImageLoader with the avatar options. It decides the marker from the user's last-message JSON,
 * compared against the current user id given at construction. The display name is built from the
 * first name plus the initial of the last name, and falls back to the username.
 */
package com.welrolor.mommedowns.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.models.UserInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowseUsersListViewAdapter extends BaseAdapter {

    private Context              mContext;
    private List<UserInfo>       mDataList;
    /**
     * Compared with the last message's user_id, so messages the current user sent never raise the
     * unread dot.
     */
    private String               mCurrentUserId;
    private ImageLoader          mImageLoader;
    private DisplayImageOptions  mAvatarImageOption;

    public BrowseUsersListViewAdapter(Context context
        ,                             List<UserInfo> dataList
        ,                             ImageLoader imageLoader
        ,                             DisplayImageOptions avatarImageOption
        ,                             String currentUserId
        ) {
        this.mContext           = context;
        this.mDataList          = dataList;
        this.mImageLoader       = imageLoader;
        this.mAvatarImageOption = avatarImageOption;
        this.mCurrentUserId     = currentUserId;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so the list shows empty; getItem and getView are then
        // never reached.
        if (mDataList == null) return 0;

        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids change whenever the list contents shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        if (convertView == null) {
            // Inflating with a null parent means the layout params on the row's XML root are not
            // applied.
            view = LayoutInflater.from(mContext).inflate(R.layout.item_searchuser, null);
        } else {
            view = convertView;
        }

        UserInfo userInfo   = (UserInfo) getItem(position);
        ImageView imgAvatar = (ImageView) view.findViewById(R.id.ivUserAvatar);
        ImageView ivDot     = (ImageView) view.findViewById(R.id.ivDot);
        TextView  textName  = (TextView) view.findViewById(R.id.tvUsername);

        // ----------------
        // user avatar
        mImageLoader.displayImage(userInfo.getProfileImageUrl(), imgAvatar, mAvatarImageOption);

        // ----------------
        // show dot when the last message is unread and came from someone else
        boolean showDot = false;

        JSONObject lastMessage = userInfo.getLastMessageInfo();
        if (lastMessage != null) {
            try {
                // A missing user_id or status key throws JSONException, which is caught below and
                // leaves the dot hidden.
                String lastSenderId = lastMessage.getString("user_id");
                int lastMsgStatus   = lastMessage.getInt("status");

                // The dot needs both conditions: with sender "abc", current user "xyz" and status
                // 0 it shows; the same sender with status 1, or any status from "xyz", keeps it
                // hidden.
                if (!mCurrentUserId.equals(lastSenderId) && lastMsgStatus == 0) {
                    showDot = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Both branches set visibility because a recycled row may still carry the previous user's
        // dot.
        if (showDot) {
            ivDot.setVisibility(View.VISIBLE);
        } else {
            ivDot.setVisibility(View.GONE);
        }

        // ----------------
        // show user name
        String userFirstName = userInfo.getFirstName();
        String userLastName  = userInfo.getLastName();
        String username      = userInfo.getUserName();
        String displayName   = "";
        if (!TextUtils.isEmpty(userFirstName)) {
            displayName = userFirstName;
        }
        // Example: first "Anna", last "Smith" gives "Anna S"; with no first name the result is "
        // S" with a leading space, and only when both names are empty does the username take over.
        if (!TextUtils.isEmpty(userLastName)) {
            displayName += " " + userLastName.substring(0, 1);
        }
        if (TextUtils.isEmpty(displayName)) {
            displayName = username;
        }

        textName.setText(displayName);

        return view;
    }
}
