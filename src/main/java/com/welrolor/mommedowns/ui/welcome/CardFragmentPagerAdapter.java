/*
 * Builds the five card fragments up front and serves them by position. getCardViewAt lets the
 * shadow transformer reach each card's view, and instantiateItem keeps the list pointing at the
 * fragments the pager actually shows.
 */
package com.welrolor.mommedowns.ui.welcome;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The five onboarding cards; page 4 is the last.
 */
public class CardFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private static final int CARD_COUNT = 5;

    /**
     * Index i holds card i, from 0 to 4.
     */
    private final List<CardFragment> mFragments = new ArrayList<>();
    private final float mBaseElevation;

    public CardFragmentPagerAdapter(FragmentManager fm, float baseElevation) {
        super(fm);
        mBaseElevation = baseElevation;
        for (int i = 0; i < CARD_COUNT; i++) {
            mFragments.add(CardFragment.newInstance(i));
        }
    }

    public float getBaseElevation() {
        return mBaseElevation;
    }

    public View getCardViewAt(int position) {
        // May return null when that card's view has not been created yet; a position outside 0 to
        // 4 throws.
        return mFragments.get(position).getCardView();
    }

    @Override
    public int getCount() {
        return CARD_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Swapping the entry makes getCardViewAt reach the fragment on screen rather than the one
        // made in the constructor.
        Object fragment = super.instantiateItem(container, position);
        // A restored pager hands back its own fragment instances.
        mFragments.set(position, (CardFragment) fragment);
        return fragment;
    }
}
