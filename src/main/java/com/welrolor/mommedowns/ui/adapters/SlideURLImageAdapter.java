/*
 * Shows remote images in a ViewPager, one page per URL in the constructor's list, loaded through
 * the shared ImageLoader. Pages are built, matched and removed the same way as in the local-file
 * adapter, using the page view itself as the key. When an ItemClickListener is given, each page
 * carries its position in its tag. That one adapter then acts as the click listener for every page
 * and passes the tapped index on.
 */
package com.welrolor.mommedowns.ui.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welrolor.mommedowns.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class SlideURLImageAdapter extends PagerAdapter implements
		View.OnClickListener {

	/**
	 * Receives the index of the tapped page, which is also its index in the URL list.
	 */
	public interface ItemClickListener {
		void onPageItemClick(int position);
	}

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<String> imageUrls;
	private int layout;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	private ItemClickListener itemClickListener;

	public SlideURLImageAdapter(Context context, ArrayList<String> imageURLs,
			int layout, ItemClickListener listener, ImageLoader imageLoader,
			DisplayImageOptions options) {
		this.context = context;
		this.imageUrls = imageURLs;
		this.inflater = LayoutInflater.from(context);
		this.layout = layout;
		this.imageLoader = imageLoader;
		this.imageOptions = options;
		this.itemClickListener = listener;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public int getCount() {
		return imageUrls.size();
	}

	@Override
	public Object instantiateItem(ViewGroup view, int position) {
		View imageLayout = inflater.inflate(layout, view, false);
		ImageView gallery = (ImageView) imageLayout.findViewById(R.id.image);

		String imagePath = imageUrls.get(position);

		// The string is passed as-is, so it must already carry a scheme the image loader accepts,
		// such as http.
		imageLoader.displayImage(imagePath, gallery, imageOptions);

		view.addView(imageLayout, 0);

		// Without a listener no tag or click handler is set, so pages then ignore taps.
		if (itemClickListener != null) {
			imageLayout.setTag(Integer.valueOf(position));
			imageLayout.setOnClickListener(this);
		}

		return imageLayout;
	}

	@Override
	public void onClick(View v) {
		// Only views given a tag above are given this listener, so the tag here is always an
		// Integer.
		int position = (Integer) v.getTag();
		if (itemClickListener != null) {
			itemClickListener.onPageItemClick(position);
		}
	}

}
