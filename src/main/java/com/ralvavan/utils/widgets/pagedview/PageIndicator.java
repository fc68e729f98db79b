/*
 * Draws a page indicator: one dot per page, laid out in a centred row with a gap one dot wide
 * between dots. The active dot is drawn with the selected state and the others with the empty
 * state, all from the same drawable. setDotDrawable and setDotCount ask for a new layout, while
 * setActiveDot only redraws, since the size stays the same.
 */
package com.ralvavan.utils.widgets.pagedview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A row of dots, one per page, centred; the active one is drawn with the selected state of the
 * dot drawable (a state list, e.g.), the others with the normal state.
 */
public class PageIndicator extends View {

    private static final int[] STATE_ACTIVE = {android.R.attr.state_selected};
    private static final int[] STATE_NORMAL = {};

    private Drawable mDotDrawable;
    private int mDotCount;
    private int mActiveDot;

    public PageIndicator(Context context) {
        super(context);
    }

    public void setDotDrawable(Drawable dotDrawable) {
        mDotDrawable = dotDrawable;
        requestLayout();
        invalidate();
    }

    public void setDotCount(int dotCount) {
        mDotCount = dotCount;
        requestLayout();
        invalidate();
    }

    public void setActiveDot(int activeDot) {
        mActiveDot = activeDot;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Math.max drops the -1 that a drawable without an intrinsic height reports. The width is
        // left to the parent's spec.
        int height = mDotDrawable == null ? 0 : Math.max(0, mDotDrawable.getIntrinsicHeight()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mDotDrawable == null || mDotCount <= 0)
            return;
        // A drawable without an intrinsic width makes square dots as tall as the view.
        int size = mDotDrawable.getIntrinsicWidth() > 0 ? mDotDrawable.getIntrinsicWidth() : getHeight();
        int height = mDotDrawable.getIntrinsicHeight() > 0 ? mDotDrawable.getIntrinsicHeight() : size;
        // The row spans (2n-1) dot widths. For example, with 3 dots of size 10 in a 100-pixel
        // view, left = (100 - 50) / 2 = 25, and the dots start at 25, 45 and 65.
        int left = (getWidth() - (2 * mDotCount - 1) * size) / 2;
        int top = (getHeight() - height) / 2;
        for (int i = 0; i < mDotCount; i++) {
            // An active index outside 0..count-1 leaves every dot in the normal state.
            mDotDrawable.setState(i == mActiveDot ? STATE_ACTIVE : STATE_NORMAL);
            mDotDrawable.setBounds(left + 2 * i * size, top, left + 2 * i * size + size, top + height);
            mDotDrawable.draw(canvas);
        }
    }
}
