/*
 * Shows the image URLs passed under "urls" in a full-screen pager, opened at the "position" index;
 * the back button closes it.
 */
package com.welrolor.mommedowns.ui.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.ui.adapters.SlideURLImageAdapter;

import java.util.ArrayList;

/**
 * Shows the "urls" images full screen in a pager, starting at "position".
 */
public class PhotoGalleryActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_gallery);

        ArrayList<String> imageUrls = getIntent().getStringArrayListExtra("urls");
        // Without the urls extra there is nothing to show, so the screen closes before any view is
        // wired.
        if (imageUrls == null) {
            finish();
            return;
        }

        findViewById(R.id.btnBack).setOnClickListener(this);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPagerImages);
        viewPager.setAdapter(new SlideURLImageAdapter(mContext, imageUrls,
                R.layout.item_fullscreen_imageslide, null, mImageLoader, mImageOptions));
        // Set after the adapter so the index refers to loaded pages. A missing extra starts at the
        // first image.
        viewPager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBack) {
            finish();
        }
    }
}
