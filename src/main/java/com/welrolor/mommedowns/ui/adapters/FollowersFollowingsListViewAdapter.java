/*
 * Renders a list of UserInfo as rows with an avatar, a username and a rating bar. getView reuses
 * or inflates the row layout, loads the profile image with the avatar options passed at
 * construction, and sets the name and rating straight from the model with no fallback.
 */
package com.welrolor.mommedowns.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.models.UserInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class FollowersFollowingsListViewAdapter extends BaseAdapter {

    private Context              mContext;
    private List<UserInfo>       mDataList;
    private String               mCurrentUserId;
    private ImageLoader          mImageLoader;
    private DisplayImageOptions  mAvatarImageOption;

    public FollowersFollowingsListViewAdapter(Context context
        ,                             List<UserInfo> dataList
        ,                             ImageLoader imageLoader
        ,                             DisplayImageOptions avatarImageOption
        ) {

        this.mContext           = context;
        this.mDataList          = dataList;
        this.mImageLoader       = imageLoader;
        this.mAvatarImageOption = avatarImageOption;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so the list shows empty and getItem is never reached.
        if (mDataList == null) return 0;

        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        if (convertView == null) {
            // Inflating with a null parent means the layout params on the row's XML root are not
            // applied.
            view = LayoutInflater.from(mContext).inflate(R.layout.item_follower_following, null);
        } else {
            view = convertView;
        }

        UserInfo userInfo   = (UserInfo) getItem(position);
        ImageView imgAvatar         = (ImageView) view.findViewById(R.id.ivUserAvatar);
        TextView  textName          = (TextView) view.findViewById(R.id.tvUsername);
        // All three views are written on every bind, so a recycled row does not keep the previous
        // user's name or rating.
        RatingBar userRatingBar   = (RatingBar) view.findViewById(R.id.ratingBarUser);

        // ----------------
        // user avatar
        mImageLoader.displayImage(userInfo.getProfileImageUrl(), imgAvatar, mAvatarImageOption);

        // ----------------
        // show user name
        textName.setText(userInfo.getUserName());

        // ----------------
        // user rating bar
        userRatingBar.setRating(userInfo.getRating());

        return view;
    }
}
