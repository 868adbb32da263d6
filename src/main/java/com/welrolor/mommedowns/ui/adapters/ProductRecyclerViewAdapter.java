/*
 * Feeds a RecyclerView with ProductInfo items: items flagged as advertisements get a banner ad row
 * and the rest get a product row with a title and a photo. getItemViewType picks the layout from
 * the item, onCreateViewHolder inflates the matching layout and records its kind in the holder,
 * and onBindViewHolder either requests an ad or fills the product views. bind then tags the row
 * with its item, so the holder's onClick can route taps to onAdsClick or onProductClick.
 */
package com.welrolor.mommedowns.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.models.ProductInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ProductRecyclerViewAdapter extends RecyclerView.Adapter<ProductRecyclerViewAdapter.ProductViewHolder> {
    private List<ProductInfo> itemList;
    private Context context;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    private OnItemClickListener itemClickListener;

    /**
     * Returned by getItemViewType and matched in onCreateViewHolder; binding relies on the same
     * isAdvertisements flag, so both stay in step.
     */
    private static final int TYPE_ADS = 0;
    private static final int TYPE_PRODUCT = 1;

    public ProductRecyclerViewAdapter(Context context, List<ProductInfo> itemList
            , ImageLoader imageLoader, DisplayImageOptions imageOptions
            , OnItemClickListener itemClickListener
            ) {
        this.itemList = itemList;
        this.context = context;
        this.imageLoader = imageLoader;
        this.imageOptions = imageOptions;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ProductViewHolder holder;

        if (viewType == TYPE_ADS) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_ads, null);
            // An ads holder gets only an AdView and a product holder only the name and photo, so
            // each holder must be bound with an item of its own kind.
            holder =new ProductViewHolder(itemView, true);

        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_product, null);
            holder =new ProductViewHolder(itemView, false);
        }

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on the item flag, so the holder created for a position always has
        // the views that onBindViewHolder uses for it.
        ProductInfo item = itemList.get(position);

        if (item.isAdvertisements()) {
            return TYPE_ADS;
        }

        return TYPE_PRODUCT;
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        ProductInfo item = itemList.get(position);

        if (item.isAdvertisements()) {
            // Initializes Google Mobile Ads with the app id from resources on each bind of an ad
            // row, before the request is built.
            MobileAds.initialize(context
                    ,context.getString(R.string.admobAppId));

            AdRequest request = new AdRequest.Builder()
                    .addTestDevice("037B82D23ED9C11804F8C992DD11605B")
                    .build();

            // Loads into the AdView that was looked up when this ads holder was created.
            holder.adView.loadAd(request);

        } else {
            holder.productName.setText(item.getStringValue("item_title"));

            String imgUrl = item.getImageUrl();
            imageLoader.displayImage(imgUrl, holder.productPhoto, imageOptions);
        }

        // Both row kinds are bound, so ad rows are clickable as well.
        holder.bind(item, itemClickListener);
    }

    @Override
    public int getItemCount() {
        return this.itemList.size();
    }

    public interface OnItemClickListener {
        void onProductClick(ProductInfo item);
        void onAdsClick();
    }

    public class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView  productName;
        public ImageView productPhoto;
        /**
         * Holds the same root view as the itemView field inherited from RecyclerView.ViewHolder.
         */
        public View itemView;
        public AdView adView;

        OnItemClickListener itemClickListener;
        /**
         * Fixed at creation from the view type; it decides which child views are looked up.
         */
        boolean             isAdsItem;

        public ProductViewHolder(View view, boolean isAdsItem) {
            super(view);

            this.isAdsItem          = isAdsItem;
            this.itemView           = view;

            if (this.isAdsItem) {
                adView = (AdView) view.findViewById(R.id.ad_view);
            } else {
                productName = (TextView) view.findViewById(R.id.product_name);
                productPhoto = (ImageView) view.findViewById(R.id.product_photo);
            }
        }

        public void bind(ProductInfo itemInfo, OnItemClickListener listener) {
            // Returning early leaves the row with whatever tag and click listener an earlier bind
            // gave it, if any.
            if (itemInfo == null || listener == null) {
                return;
            }

            this.itemClickListener = listener;

            itemView.setTag(itemInfo);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The item comes from the tag set in bind, so the route follows the item's own
            // advertisement flag rather than the holder's isAdsItem.
            ProductInfo itemInfo = (ProductInfo) v.getTag();
            if (itemClickListener == null || itemInfo == null) {
                return;
            }

            if (itemInfo.isAdvertisements()) {
                itemClickListener.onAdsClick();
            } else {
                itemClickListener.onProductClick(itemInfo);
            }
        }
    }
}
