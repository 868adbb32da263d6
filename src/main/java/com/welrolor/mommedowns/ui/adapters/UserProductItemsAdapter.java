/*
 * Feeds a RecyclerView of the user's products, one row per ProductInfo in a list the caller can
 * replace with setData. Three flags steer onBindViewHolder. Show mode picks a photo-only grid cell
 * or a list row with tag, title, category, price and type text. Archive mode can show a sold
 * label, and edit mode shows a remove button. Taps on a row or on its remove button go to one
 * ProductItemClickListener, with the ProductInfo carried in the tapped view's tag.
 */
package com.welrolor.mommedowns.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.models.FilterAgeGroup;
import com.welrolor.mommedowns.models.ProductInfo;
import com.welrolor.mommedowns.ui.views.FlexibleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class UserProductItemsAdapter extends
		RecyclerView.Adapter<UserProductItemsAdapter.ProductViewHolder> {

	/**
	 * These values are also passed straight to FlexibleImageView.setViewMode, so that view must
	 * read them the same way.
	 */
	public static final int VIEW_MODE_LIST = 1;
	public static final int VIEW_MODE_GRID = 2;
	private int mShowMode = VIEW_MODE_LIST;
	private boolean mIsArchiveShowMode = false;
	private boolean mIsEditMode = false;
	private Context mContext;
	private ProductItemClickListener mListener;
	private List<ProductInfo> mDataList;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mDisplayImageOption;

	public static interface ProductItemClickListener {
		public void onProductRemoveClick(ProductInfo item);

		public void onProductItemClick(ProductInfo item);
	}

	public UserProductItemsAdapter(Context context, List<ProductInfo> dataList,
			ImageLoader imageLoader, DisplayImageOptions options,
			ProductItemClickListener listener) {
		mContext = context;
		mDataList = dataList;
		mImageLoader = imageLoader;
		mDisplayImageOption = options;
		mListener = listener;
	}

	/**
	 * Sets the show mode of view by grid or list
	 * 
	 * @param showMode
	 */
	public void setShowMode(int showMode) {
		mShowMode = showMode;
		notifyDataSetChanged();
	}

	/**
	 * Unlike setShowMode this does not refresh, so the flag reaches only rows bound afterwards
	 * unless the caller calls notifyDataSetChanged.
	 */
	public void setArchiveShowMode(boolean isArchiveShowMode) {
		mIsArchiveShowMode = isArchiveShowMode;
	}

	/**
	 * Also takes effect only on later binds, as with the archive flag.
	 */
	public void setEditMode(boolean isEditMode) {
		mIsEditMode = isEditMode;
	}

	/**
	 * Updates the current data list
	 * 
	 * @param dataList
	 */
	public void setData(List<ProductInfo> dataList) {
		mDataList = dataList;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty, so binding, which indexes mDataList directly, is never
		// reached without data.
		if (mDataList == null) {
			return 0;
		}
		return mDataList.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Every row shares one layout; list and grid differ only in what binding hides.
		return 0;
	}

	@Override
	public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflating with a null parent drops the root's XML layout params, and the layout manager
		// supplies default ones instead.
		View v = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.item_grid_product, null);
		return new ProductViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ProductViewHolder holder, int position) {
		ProductInfo productInfo = mDataList.get(position);
		mImageLoader.displayImage(productInfo.getImageUrl(),
				holder.product_photo, mDisplayImageOption);
		// The sold label shows only in archive mode and only for an image status other than 2.
		if (mIsArchiveShowMode && productInfo.getImageStatus() != 2) {
			holder.ivSold.setVisibility(View.VISIBLE);
		} else {
			holder.ivSold.setVisibility(View.GONE);
		}

		// Each flag sets visibility in both branches because holders are recycled, and a reused
		// row would otherwise keep its old state.
		if (mIsEditMode) {
			holder.ivRemove.setVisibility(View.VISIBLE);
			holder.ivRemove.setTag(productInfo);
			holder.ivRemove.setOnClickListener(itemRemoveListener);
		} else {
			holder.ivRemove.setVisibility(View.GONE);
		}

		if (mShowMode == VIEW_MODE_GRID) {
			holder.product_photo.setViewMode(VIEW_MODE_GRID);
			holder.panel_details.setVisibility(View.GONE);
			holder.product_tag.setVisibility(View.GONE);
		} else {
			holder.product_photo.setViewMode(VIEW_MODE_LIST);
			holder.panel_details.setVisibility(View.VISIBLE);
			holder.product_tag.setVisibility(View.VISIBLE);
			// Builds the type text as "itemFor, ageTitle": itemFor "Girl" with userRange "3" gives
			// "Girl, " plus the title of FilterAgeGroup entry 3, while an empty itemFor leaves
			// only the age part.
			String userType = "";
			String itemFor = productInfo.getItemFor();
			if (!TextUtils.isEmpty(itemFor)) {
				userType = itemFor + ", ";
			}

			String itemType = productInfo.getItemType();

			String forAge = "";
			String userRange = productInfo.getUserRange();
			if (!TextUtils.isEmpty(userRange)) {
				try {
					// userRange is an index into FilterAgeGroup. A value of 0 or below leaves the
					// age blank, a non-number is shown as typed, and an index past the last entry
					// throws ArrayIndexOutOfBoundsException.
					int age = Integer.parseInt(userRange);
					if (age > 0) {
						forAge = FilterAgeGroup.values()[age].getTitle();
					}
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
					forAge = userRange;
				}
			}

			String strType = userType + forAge;

			holder.product_tag.setText("#" + itemType);
			holder.product_name.setText(productInfo.getItemTitle());
			holder.product_category.setText(String.format("Category: %s",
					productInfo.getUserLevel()));
			// For example, 12.5 becomes "Price: $12.50 Fixed Price" when getFixedPrice is
			// positive, and "Price: $12.50 " with a trailing space otherwise.
			holder.product_price
					.setText(String.format("Price: $%.2f %s",
							productInfo.getPrice(),
							productInfo.getFixedPrice() > 0 ? "Fixed Price"
									: ""));
			holder.product_type.setText(strType);
		}

		// The tag is reset on every bind, so a recycled row always reports its current product.
		holder.itemProduct.setTag(productInfo);
		if (mListener != null) {
			holder.itemProduct.setOnClickListener(itemClickListener);
		}
	}

	/**
	 * One shared instance serves every row; it reads the product from the clicked view's tag, not
	 * from a position that may have moved.
	 */
	View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ProductInfo item = (ProductInfo) v.getTag();
			if (mListener != null && item != null) {
				mListener.onProductItemClick(item);
			}
		}
	};

	/**
	 * Its tag is set only in edit mode, so it fires only for rows bound in that mode.
	 */
	View.OnClickListener itemRemoveListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ProductInfo item = (ProductInfo) v.getTag();
			if (mListener != null && item != null) {
				mListener.onProductRemoveClick(item);
			}
		}
	};

	public class ProductViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener {
		public View itemLayout;
		public View itemProduct;
		public FlexibleImageView product_photo;
		public ImageView ivRemove;
		public TextView ivSold;
		public TextView product_tag;
		public View panel_details;
		public TextView product_name;
		public TextView product_category;
		public TextView product_price;
		public TextView product_type;
		/**
		 * Set only through bind; until then onClick does nothing.
		 */
		ProductItemClickListener itemClickListener;

		public ProductViewHolder(View itemView) {
			super(itemView);
			itemLayout = itemView;
			itemProduct = itemView.findViewById(R.id.itemProduct);
			product_photo = (FlexibleImageView) itemView
					.findViewById(R.id.product_photo);
			ivSold = (TextView) itemView.findViewById(R.id.ivSold);
			ivRemove = (ImageView) itemView.findViewById(R.id.ivRemove);
			product_tag = (TextView) itemView.findViewById(R.id.product_tag);
			panel_details = itemView.findViewById(R.id.panel_details);
			product_name = (TextView) itemView.findViewById(R.id.product_name);
			product_category = (TextView) itemView
					.findViewById(R.id.product_category);
			product_price = (TextView) itemView
					.findViewById(R.id.product_price);
			product_type = (TextView) itemView.findViewById(R.id.product_type);
		}

		/**
		 * It ignores the call when either argument is null, leaving any earlier tag and listener
		 * in place. Otherwise the product is put in the root view's tag for onClick to read back.
		 */
		public void bind(ProductInfo product, ProductItemClickListener listener) {
			if (product == null || listener == null) {
				return;
			}
			itemClickListener = listener;
			itemView.setTag(product);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			final ProductInfo product = (ProductInfo) v.getTag();
			if (itemClickListener == null || product == null) {
				return;
			}
			itemClickListener.onProductItemClick(product);
		}
	}
}
