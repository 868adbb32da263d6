/*
 * Supplies the inner content of a map marker's popup: getInfoWindow returns null, so Google Maps
 * keeps its default frame and then asks getInfoContents for the body. That body is inflated anew
 * on each call and shows the marker title, or the snippet when the title is empty. When the
 * marker's tag holds a ProductInfo, it also loads that product's image through the shared
 * ImageLoader.
 */
package com.welrolor.mommedowns.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.models.ProductInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ProductWindowGoogleMap implements GoogleMap.InfoWindowAdapter {

	private Context mContext;
	ImageLoader mImageLoader;
	DisplayImageOptions mOptions;

	public ProductWindowGoogleMap(Context context, ImageLoader imageLoader,
			DisplayImageOptions options) {
		mContext = context;
		mImageLoader = imageLoader;
		mOptions = options;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		// The stored Context must be an Activity, because this cast is how its layout inflater is
		// reached; any other Context throws ClassCastException here.
		View v = ((Activity) mContext).getLayoutInflater().inflate(
				R.layout.product_infowindow, null);

		// A marker without a tag gives null, which hides the photo below; a tag of another type
		// fails this cast.
		ProductInfo product = (ProductInfo) marker.getTag();

		TextView tvTitle = (TextView) v.findViewById(R.id.title);
		ImageView ivPhoto = (ImageView) v.findViewById(R.id.pic);
		String title = marker.getTitle();
		String snippet = marker.getSnippet();
		if (!TextUtils.isEmpty(title)) {
			tvTitle.setText(title);
		} else {
			tvTitle.setText(snippet);
		}
		if (product == null) {
			ivPhoto.setVisibility(View.GONE);
		} else {
			ivPhoto.setVisibility(View.VISIBLE);
			mImageLoader.displayImage(product.getImageUrl(), ivPhoto, mOptions);
		}
		return v;
	}

}
