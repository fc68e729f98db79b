package com.ralvavan.utils.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A scroll bar thumb drawn along the right edge (vertical) or the bottom edge (horizontal) of an
 * area of maxRight x maxBottom pixels. It shows when the value changes, then fades out, unless it is
 * always visible. The fade is driven by redraws (invalidateSelf), not by scheduling.
 */
public class ScrollBarDrawable extends Drawable
{
    private static final long VISIBLE_MS = 1000;
    private static final long FADE_MS = 300;

    private final boolean _vertical;
    private final float _thickness;
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _rect = new RectF();
    private int _size = -1;
    private int _maxRight;
    private int _maxBottom;
    private float _value;
    private boolean _alwaysVisible;
    private boolean _hidden;
    private long _shownAt = -1;
    private int _alpha = 255;

    public ScrollBarDrawable(Context context, boolean vertical)
    {
        _vertical = vertical;
        _thickness = 4 * context.getResources().getDisplayMetrics().density;
        _paint.setColor(0x99000000);
    }

    /** Whether the bar shows before the first value is set. */
    public void shownAtStart(boolean shown)
    {
        _shownAt = shown ? SystemClock.uptimeMillis() : -1;
    }

    /** Length of the thumb in pixels. */
    public void setSize(int size)
    {
        _size = size;
    }

    public int getSize()
    {
        return _size;
    }

    public boolean isSizeReady()
    {
        return _size >= 0;
    }

    public void setAlwaysVisible(boolean alwaysVisible)
    {
        _alwaysVisible = alwaysVisible;
        invalidateSelf();
    }

    public void setMaxRight(int maxRight)
    {
        _maxRight = maxRight;
    }

    public void setMaxBottom(int maxBottom)
    {
        _maxBottom = maxBottom;
    }

    /** Moves the thumb to value (0 = start, 1 = end); with show, it shows again. */
    public void setCurrentValue(float value, boolean show)
    {
        _value = Math.max(0, Math.min(1, value));
        _hidden = false;
        if (show)
        {
            _shownAt = SystemClock.uptimeMillis();
        }
        invalidateSelf();
    }

    /** Hides the bar until the next value is set (the thumb fills the area). */
    public void hide()
    {
        _hidden = true;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas)
    {
        if (_hidden || _size < 0)
        {
            return;
        }
        int alpha = 255;
        if (!_alwaysVisible)
        {
            long elapsed = _shownAt < 0 ? Long.MAX_VALUE : SystemClock.uptimeMillis() - _shownAt;
            if (elapsed >= VISIBLE_MS + FADE_MS)
            {
                return;
            }
            if (elapsed > VISIBLE_MS)
            {
                alpha = (int) (255 * (VISIBLE_MS + FADE_MS - elapsed) / FADE_MS);
            }
            invalidateSelf();
        }
        _paint.setAlpha(alpha * 0x99 * _alpha / (255 * 255));
        if (_vertical)
        {
            float top = _value * (_maxBottom - _size);
            _rect.set(_maxRight - _thickness, top, _maxRight, top + _size);
        }
        else
        {
            float left = _value * (_maxRight - _size);
            _rect.set(left, _maxBottom - _thickness, left + _size, _maxBottom);
        }
        canvas.drawRoundRect(_rect, _thickness / 2, _thickness / 2, _paint);
    }

    @Override
    public void setAlpha(int alpha)
    {
        _alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {
        _paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.TRANSLUCENT;
    }
}
