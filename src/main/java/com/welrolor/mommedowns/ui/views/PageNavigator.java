/*
 * Draws mSize evenly spaced circles centred in the view, filling the one at mPosition with the
 * highlight colour and the rest with another.
 */
package com.welrolor.mommedowns.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page, the current one highlighted.
 */
public class PageNavigator extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private int mSize;
    private int mPosition;

    public PageNavigator(Context context) {
        this(context, null);
    }

    public PageNavigator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 4 dp in pixels: on a density of 2 it is 8.
        mRadius = 4 * context.getResources().getDisplayMetrics().density;
    }

    public void setSize(int size) {
        mSize = size;
        invalidate();
    }

    /**
     * Only stores the index; the highlight moves when the view is next drawn.
     */
    public void setPosition(int position) {
        mPosition = position;
    }

    public int getPosition() {
        return mPosition;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float step = mRadius * 4;
        // Centres the row. With an 8 px radius the step is 32, so three dots in a 200 px view
        // start at (200 - 64) / 2 = 68 and sit at 68, 100 and 132. With mSize 0 nothing is drawn.
        float x = (getWidth() - step * (mSize - 1)) / 2;
        float y = getHeight() / 2f;
        for (int i = 0; i < mSize; i++) {
            mPaint.setColor(i == mPosition ? Color.parseColor("#E91E63") : Color.parseColor("#BDBDBD"));
            canvas.drawCircle(x + i * step, y, mRadius, mPaint);
        }
    }
}
