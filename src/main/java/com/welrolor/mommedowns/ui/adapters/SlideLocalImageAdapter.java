/*
 * Pages through images stored on the device in a ViewPager, one page per path in the constructor's
 * list. The pager calls instantiateItem to build and attach a page, isViewFromObject to match a
 * child view to the key it got back, and destroyItem to detach it. Because the key returned is the
 * page view itself, those three calls agree by plain object equality.
 */
package com.welrolor.mommedowns.ui.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welrolor.mommedowns.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

public class SlideLocalImageAdapter extends PagerAdapter {

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<String> imagePaths;
	private int layout;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;

	public SlideLocalImageAdapter(Context context,
			ArrayList<String> imagePaths, int layout, ImageLoader imageLoader,
			DisplayImageOptions options) {
		this.context = context;
		this.imagePaths = imagePaths;
		this.inflater = LayoutInflater.from(context);
		this.layout = layout;
		this.imageLoader = imageLoader;
		this.imageOptions = options;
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

	/**
	 * Returning null keeps no adapter state across recreation, so restoreState has nothing to read
	 * back.
	 */
	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public int getCount() {
		// The list is read live and not copied, so changes to it need notifyDataSetChanged before
		// the pager sees them; a null list throws here.
		return imagePaths.size();
	}

	@Override
	public Object instantiateItem(ViewGroup view, int position) {
		// attachToRoot is false so the container only supplies layout params; the view is attached
		// by hand further down.
		View imageLayout = inflater.inflate(layout, view, false);
		ImageView gallery = (ImageView) imageLayout.findViewById(R.id.image);

		String imagePath = imagePaths.get(position);

		imageLoader.displayImage(
				Uri.fromFile(new File(imagePath)).toString(), gallery,
				imageOptions);

		// The adapter itself must add the page to the container before returning it; index 0 only
		// sets child order.
		view.addView(imageLayout, 0);
		return imageLayout;
	}

}
