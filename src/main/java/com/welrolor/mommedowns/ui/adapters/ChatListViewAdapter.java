/*
 * Renders a chat history in which each row shows either the current user's bubble or the other
 * party's bubble, chosen per ChatItemInfo by isCurrentUserChat with the current user id. Each row
 * layout holds both panels: getView hides one and fills the other with an avatar and either a
 * picture or text. It then tags the visible avatar and picture with the row position. Four shared
 * click listeners read that tag back and forward the position to the OnItemClickListener supplied
 * at construction.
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
import com.welrolor.mommedowns.models.ChatItemInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ChatListViewAdapter extends BaseAdapter {

    private Context              mContext;
    private List<ChatItemInfo>   mDataList;
    private String               mCurrentUserId;
    private ImageLoader          mImageLoader;
    /**
     * Used for message pictures; the avatar options below are used only for sender avatars.
     */
    private DisplayImageOptions  mDisplayImageOption;
    private DisplayImageOptions  mAvatarImageOption;

    /**
     * May be null; every click handler checks it before calling.
     */
    OnItemClickListener mItemClickListener;

    public ChatListViewAdapter(Context context
            ,                   List<ChatItemInfo> dataList
            ,                   ImageLoader imageLoader
            ,                   DisplayImageOptions displayImageOption
            ,                   DisplayImageOptions avatarImageOption
            ,                   String currentUserId
            ,                   OnItemClickListener itemClickListener
    ) {
        this.mContext               = context;
        this.mDataList              = dataList;
        this.mImageLoader           = imageLoader;
        this.mDisplayImageOption    = displayImageOption;
        this.mAvatarImageOption     = avatarImageOption;
        this.mCurrentUserId         = currentUserId;
        this.mItemClickListener     = itemClickListener;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so getItem is never reached for it.
        if (mDataList == null) return 0;

        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids are not stable when messages are inserted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        if (convertView == null) {
            // Inflating with a null parent means the layout params on the row's XML root are not
            // applied.
            view = LayoutInflater.from(mContext).inflate(R.layout.item_chat_history, null);
        } else {
            view = convertView;
        }

        ChatItemInfo itemInfo = (ChatItemInfo) getItem(position);

        // Both halves are looked up on every bind because a recycled row may last have shown the
        // other sender's side.
        ViewGroup otherContentPanel    = (ViewGroup) view.findViewById(R.id.panelOtherChatContent);
        ImageView othersAvatar         = (ImageView) view.findViewById(R.id.ivOtherAvatar);
        ImageView othersPicture        = (ImageView) view.findViewById(R.id.ivPictureOthers);
        TextView  othersMessage        = (TextView) view.findViewById(R.id.tvMessageOthers);

        ViewGroup mineContentPanel  = (ViewGroup) view.findViewById(R.id.panelMineChatContent);
        ImageView mineAvatar        = (ImageView) view.findViewById(R.id.ivMineAvatar);
        ImageView minePicture       = (ImageView) view.findViewById(R.id.ivPictureMine);
        TextView  mineMessage       = (TextView) view.findViewById(R.id.tvMessageMine);

        // -------------
        // show message
        if (itemInfo.isCurrentUserChat(mCurrentUserId)) {
            // Both panels get an explicit visibility each time, since a reused row keeps whatever
            // visibility it had.
            otherContentPanel.setVisibility(View.GONE);
            mineContentPanel.setVisibility(View.VISIBLE);

            // my avatar, picture
            String senderAvatar = itemInfo.getSenderAvatar();
            // An empty avatar URL issues no load; the placeholder replaces whatever a reused row
            // showed before.
            if (!TextUtils.isEmpty(senderAvatar)) {
                mImageLoader.displayImage(senderAvatar, mineAvatar, mAvatarImageOption);
            } else {
                mImageLoader.cancelDisplayTask(mineAvatar);
                mineAvatar.setImageResource(R.drawable.placeholder_avatar);
            }
            // A picture message shows the picture and hides the text. Every
            // other type is shown as text.
            if (itemInfo.getType() == ChatItemInfo.TYPE_IMAGE) {
                minePicture.setVisibility(View.VISIBLE);
                mineMessage.setVisibility(View.GONE);
                mImageLoader.displayImage(itemInfo.getImageUrl(), minePicture, mDisplayImageOption);
            } else {
                minePicture.setVisibility(View.GONE);
                mineMessage.setVisibility(View.VISIBLE);
                mineMessage.setText(itemInfo.getMessage());
            }

            // assign tag
            othersAvatar.setOnClickListener(null);
            othersPicture.setOnClickListener(null);

            // Tags carry the position as an Integer, which the click listeners unbox with an int
            // cast.
            mineAvatar.setTag(position);
            minePicture.setTag(position);

            // Listeners are attached only to the visible side, so only views the user can see
            // report clicks.
            mineAvatar.setOnClickListener(myAvatarClickListener);
            minePicture.setOnClickListener(myPictureClickListener);

        } else {
            otherContentPanel.setVisibility(View.VISIBLE);
            mineContentPanel.setVisibility(View.GONE);

            String senderAvatar = itemInfo.getSenderAvatar();
            if (!TextUtils.isEmpty(senderAvatar)) {
                mImageLoader.displayImage(senderAvatar, othersAvatar, mAvatarImageOption);
            } else {
                mImageLoader.cancelDisplayTask(othersAvatar);
                othersAvatar.setImageResource(R.drawable.placeholder_avatar);
            }
            // Same picture-or-text choice as the mine branch, applied to the other party's views.
            if (itemInfo.getType() == ChatItemInfo.TYPE_IMAGE) {
                othersPicture.setVisibility(View.VISIBLE);
                othersMessage.setVisibility(View.GONE);

                mImageLoader.displayImage(itemInfo.getImageUrl(), othersPicture, mDisplayImageOption);
            } else {
                othersPicture.setVisibility(View.GONE);
                othersMessage.setVisibility(View.VISIBLE);

                othersMessage.setText(itemInfo.getMessage());
            }

            // Position tags are rewritten on every bind, so a recycled row reports its current
            // position, not the one it was created for.
            othersAvatar.setTag(position);
            othersPicture.setTag(position);

            othersAvatar.setOnClickListener(othersAvatarClickListener);
            othersPicture.setOnClickListener(othersPictureClickListener);

            // Mirrors the mine branch: the hidden panel's views lose their listeners, so a reused
            // row does not fire callbacks through views that are now gone.
            mineAvatar.setOnClickListener(null);
            minePicture.setOnClickListener(null);
        }

        return view;
    }

    // ----------------------------------------
    // Event handling
    // ----------------------------------------
    View.OnClickListener myAvatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener instance serves every row, so the position tag set in getView is the
            // only thing telling rows apart.
            int position = (int) v.getTag();
            if (mItemClickListener != null) {
                mItemClickListener.onMyAvatarClicked(position);
            }
        }
    };

    /**
     * Shared by every row's own picture view and reports the tagged position as a tap on the
     * user's own image.
     */
    View.OnClickListener myPictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            if (mItemClickListener != null) {
                mItemClickListener.onMyImageClicked(position);
            }
        }
    };

    /**
     * Shared by the other party's avatar in every row and reports the tagged position.
     */
    View.OnClickListener othersAvatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            if (mItemClickListener != null) {
                mItemClickListener.onOthersAvatarClicked(position);
            }
        }
    };

    /**
     * Shared by the other party's picture in every row and reports the tagged position.
     */
    View.OnClickListener othersPictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            if (mItemClickListener != null) {
                mItemClickListener.onOthersImageClicked(position);
            }
        }
    };

    /**
     * Callbacks for taps on the four tagged views, each given the row position that getView
     * stored, which indexes the list passed to the constructor.
     */
    public interface OnItemClickListener {
        public void onMyAvatarClicked(int position);
        public void onMyImageClicked(int position);
        public void onOthersAvatarClicked(int position);
        public void onOthersImageClicked(int position);
    }
}
