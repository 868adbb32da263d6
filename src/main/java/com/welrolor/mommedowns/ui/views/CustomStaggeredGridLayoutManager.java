package com.welrolor.mommedowns.ui.views;

import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * A staggered grid that wraps its content also with GAP_HANDLING_NONE, so an expanded
 * RecyclerView gets the height of all its rows.
 */
public class CustomStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

    public CustomStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }
}
