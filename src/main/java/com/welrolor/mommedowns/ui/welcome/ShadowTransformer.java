package com.welrolor.mommedowns.ui.welcome;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Raises the card in view and, with scaling enabled, enlarges it; neighbours go back as it
 * leaves.
 */
public class ShadowTransformer implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer {

    private static final float MAX_ELEVATION_FACTOR = 8;
    private static final float SCALE_GAIN = 0.1f;

    private final CardFragmentPagerAdapter mAdapter;
    private boolean mScalingEnabled;

    public ShadowTransformer(ViewPager viewPager, CardFragmentPagerAdapter adapter) {
        mAdapter = adapter;
        viewPager.addOnPageChangeListener(this);
    }

    public void enableScaling(boolean enable) {
        mScalingEnabled = enable;
    }

    @Override
    public void transformPage(View page, float position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        float base = mAdapter.getBaseElevation();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View card = mAdapter.getCardViewAt(i);
            if (card == null) continue;
            // Share of the screen this card holds: the current one fades out as the next comes in.
            float share = i == position ? 1 - positionOffset : (i == position + 1 ? positionOffset : 0);
            float scale = mScalingEnabled ? 1 + SCALE_GAIN * share : 1;
            card.setScaleX(scale);
            card.setScaleY(scale);
            ViewCompat.setElevation(card, base + base * (MAX_ELEVATION_FACTOR - 1) * share);
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
