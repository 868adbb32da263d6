/*
 * Binds ProductInfo items to one cell layout that serves both a detailed list look and a compact
 * grid look, chosen by mShowMode. Archive mode adds a sold label and edit mode adds a remove
 * button. Both flags take effect only on the next redraw, because their setters, unlike
 * setShowMode and setData, do not notify the adapter. Each cell's main area and remove button are
 * tagged with their ProductInfo, and two shared click listeners read that tag back and pass it to
 * the ProductItemClickListener.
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
import com.welrolor.mommedowns.models.FilterAgeGroup;
import com.welrolor.mommedowns.models.ProductInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ProductGridViewAdapter extends BaseAdapter {

    private Context                     mContext;
    private List<ProductInfo>           mDataList;
    private ImageLoader                 mImageLoader;
    private DisplayImageOptions         mDisplayImageOption;
    private ProductItemClickListener    mListener;
    /**
     * Starts in list mode; any value other than VIEW_MODE_GRID renders the detailed list look.
     */
    private int                         mShowMode       = VIEW_MODE_LIST;
    private boolean                     mIsArchiveShowMode = false;
    private boolean                     mIsEditMode        = false;

    public static final int VIEW_MODE_LIST = 1;
    public static final int VIEW_MODE_GRID = 2;

    public ProductGridViewAdapter(Context context
        ,                              List<ProductInfo> dataList
        ,                              ImageLoader imageLoader
        ,                              DisplayImageOptions displayImageOption
        ,                              ProductItemClickListener listener
        ) {
        this.mContext                   = context;
        this.mDataList                  = dataList;
        this.mImageLoader               = imageLoader;
        this.mDisplayImageOption        = displayImageOption;
        this.mListener                  = listener;
    }

    public void setShowMode(int viewMode) {
        this.mShowMode = viewMode;
        // Notifying redraws the visible cells, so the detail panel appears or disappears at once.
        notifyDataSetChanged();
    }

    public void setArchiveShowMode(boolean archive) {
        this.mIsArchiveShowMode = archive;
    }

    public void setEditMode(boolean editing) {
        // Callers must trigger a redraw afterwards, for example through setData or
        // notifyDataSetChanged, for visible cells to pick up the change.
        this.mIsEditMode = editing;
    }

    public void setData(List<ProductInfo> data) {
        // Keeps the caller's list reference, so later changes to that list show up on the next
        // redraw.
        this.mDataList  = data;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list reports zero cells, so getItem is never reached for it.
        if (mDataList == null) return 0;

        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        if (convertView == null) {
            // Inflating with a null parent means the layout params on the cell's XML root are not
            // applied.
            view = LayoutInflater.from(mContext).inflate(R.layout.item_grid_product, null);
        } else {
            view = convertView;
        }

        ProductInfo product = (ProductInfo) getItem(position);
        View itemProduct    = view.findViewById(R.id.itemProduct);

        ImageView productPhoto = (ImageView) view.findViewById(R.id.product_photo);
        mImageLoader.displayImage(product.getImageUrl(), productPhoto, mDisplayImageOption);

        // mark sold status
        TextView  ivMarkSold    = (TextView) view.findViewById(R.id.ivSold);
        // The label shows only in archive mode for a product whose image status is anything but 2;
        // both paths set visibility so reused cells drop a stale label.
        if (mIsArchiveShowMode && product.getImageStatus() != 2) {
            ivMarkSold.setVisibility(View.VISIBLE);
        } else {
            ivMarkSold.setVisibility(View.GONE);
        }

        // render remove button
        ImageView ivRemove  = (ImageView) view.findViewById(R.id.ivRemove);
        if (mIsEditMode) {
            ivRemove.setVisibility(View.VISIBLE);
            // The product tag tells the shared remove listener which item to report.
            ivRemove.setTag(product);
            ivRemove.setOnClickListener(itemRemoveListener);

        } else {
            ivRemove.setVisibility(View.GONE);
        }

        TextView productTag     = (TextView) view.findViewById(R.id.product_tag);
        View detailPanel        = view.findViewById(R.id.panel_details);

        // Grid mode shows only the photo, the sold label and the remove button; the text views
        // keep their last content but stay hidden.
        if (mShowMode == VIEW_MODE_GRID) {
            detailPanel.setVisibility(View.GONE);
            productTag.setVisibility(View.GONE);

        } else {
            detailPanel.setVisibility(View.VISIBLE);
            productTag.setVisibility(View.VISIBLE);

            TextView productName    = (TextView) view.findViewById(R.id.product_name);

            TextView productCategory= (TextView) view.findViewById(R.id.product_category);
            TextView productPrice   = (TextView) view.findViewById(R.id.product_price);
            TextView productType    = (TextView) view.findViewById(R.id.product_type);

            // For example, item-for "Girls" with range "3" gives "Girls, " followed by the title
            // of the FilterAgeGroup constant at ordinal 3.
            String typeForValue = "";
            String typeForStr   = product.getItemFor();
            if (!TextUtils.isEmpty(typeForStr)) {
                typeForValue = typeForStr + ", ";
            }

            String productCategoryStr = product.getItemType();

            String rangeUsed     = "";
            String rangeUsedStr = product.getUserRange();
            if (!TextUtils.isEmpty(rangeUsedStr)) {
                try {
                    int rangeUsedIndex = Integer.parseInt(rangeUsedStr);
                    // Zero and negative numbers leave the range text empty; a positive number is
                    // used as an ordinal into FilterAgeGroup.
                    if (rangeUsedIndex > 0) {
                        rangeUsed = FilterAgeGroup.values()[rangeUsedIndex].getTitle();
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    // A range that is not a number is shown as given.
                    rangeUsed = rangeUsedStr;
                }
            }

            // With no range this ends in a comma and space, for example "Girls, ".
            String usedValue    = typeForValue + rangeUsed;

            productTag.setText("#"+productCategoryStr);
            productName.setText(product.getItemTitle());
            // The Category line shows getUserLevel, while the hashtag above shows getItemType.
            productCategory.setText(String.format("Category: %s", product.getUserLevel()));
            // Two decimals are shown: 12.5 with a fixed-price value above 0 reads "Price: $12.50
            // Fixed Price"; otherwise the text ends after the space.
            productPrice.setText(String.format("Price: $%.2f %s", product.getPrice(), (product.getFixedPrice() > 0) ? "Fixed Price" : ""));
            productType.setText(usedValue);
        }

        // The tag is reset on every bind, so the shared listener reports the product currently in
        // the cell; the listener is attached only when a callback exists.
        itemProduct.setTag(product);
        if (mListener != null) {
            itemProduct.setOnClickListener(itemClickListener);
        }

        return view;
    }

    // ---------------------------------------------
    // Event handling
    // ---------------------------------------------
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the product object stored by getView rather than a position, so a click
            // resolves to the item bound last.
            ProductInfo product = (ProductInfo) v.getTag();
            if (mListener != null && product != null) {
                mListener.onProductItemClick(product);
            }
        }
    };

    View.OnClickListener itemRemoveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reports the tagged product, which is set only while edit mode is on.
            ProductInfo product = (ProductInfo) v.getTag();
            if (mListener != null && product != null) {
                mListener.onProductRemoveClick(product);
            }
        }
    };

    // ---------------------------------------------
    // Interface methods
    // ---------------------------------------------
    public interface ProductItemClickListener {
        /**
         * Receives the tagged ProductInfo when a cell's main area is tapped.
         */
        public void onProductItemClick(ProductInfo product);

        /**
         * Called only from the remove button, which is visible only in edit mode.
         */
        public void onProductRemoveClick(ProductInfo product);
    }
}
