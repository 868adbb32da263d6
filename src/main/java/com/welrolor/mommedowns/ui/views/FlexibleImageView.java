/*
 * Measures at the width the parent gives and derives the height from mViewMode. Mode 1 scales the
 * height by the drawable's intrinsic aspect ratio; any other mode, or a drawable without a size,
 * gives a square.
 */
package com.welrolor.mommedowns.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image as wide as its cell. Mode 1 (list) keeps the image's aspect ratio, mode 2 (grid) is
 * square.
 */
public class FlexibleImageView extends ImageView {

    private int mViewMode = 1;

    public FlexibleImageView(Context context) {
        super(context);
    }

    public FlexibleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The view is laid out again only when the mode really changes.
     */
    public void setViewMode(int viewMode) {
        if (mViewMode != viewMode) {
            mViewMode = viewMode;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = width;
        Drawable drawable = getDrawable();
        if (mViewMode == 1 && drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // A 400 by 200 drawable in a 300-wide cell gives 300 * 200 / 400 = 150; integer
            // division rounds down.
            height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
        }
        setMeasuredDimension(width, height);
    }
}
