package com.ralvavan.utils.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * An image view showing a part (frame) of its image and slowly zooming in on it (Ken Burns effect).
 * Frames are rects in the image's pixels.
 */
public class KenBurnsImageView extends ImageView
{
    private final RectF currentFrame = new RectF();
    private ValueAnimator animator;

    public KenBurnsImageView(Context context)
    {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    /** Zooms in from the frame to its central 80% over 8 seconds. */
    public void startAnimation(final RectF from)
    {
        stopAnimationWithCurrent();
        final RectF to = new RectF(from);
        to.inset(from.width() * 0.1f, from.height() * 0.1f);
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(8000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                float t = (Float)animation.getAnimatedValue();
                showFrame(new RectF(from.left + (to.left - from.left) * t, from.top + (to.top - from.top) * t,
                    from.right + (to.right - from.right) * t, from.bottom + (to.bottom - from.bottom) * t));
            }
        });
        showFrame(from);
        animator.start();
    }

    /** Stops the zoom, keeping the frame shown now. */
    public void stopAnimationWithCurrent()
    {
        if (animator != null)
            animator.cancel();
        animator = null;
    }

    public RectF getCurrentFrame()
    {
        return new RectF(currentFrame);
    }

    private void showFrame(RectF frame)
    {
        currentFrame.set(frame);
        Matrix matrix = new Matrix();
        matrix.setRectToRect(frame, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
    }
}
