/*
 * Gives views a pressed look and buttons a progress fill. One shared touch listener tints the
 * touched view's drawable on down and clears it on up or cancel, and a clip drawable shows part of
 * a nine-patch.
 */
package com.ralvavan.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

/** Button look helpers. */
public class ButtonUtils
{
    /**
     * A single stateless instance serves every view, reading the drawable from the view on each
     * event.
     */
    private static final View.OnTouchListener FILTER_TOUCH_LISTENER = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            Drawable d = v instanceof ImageView ? ((ImageView) v).getDrawable() : v.getBackground();
            if (d != null)
            {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN)
                {
                    // A black wash at alpha 0x60 of 255, drawn only over the drawable's own pixels
                    // (SRC_ATOP).
                    d.setColorFilter(Color.argb(0x60, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();
                }
                else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                {
                    d.clearColorFilter();
                    v.invalidate();
                }
            }
            // Returning false leaves the event unconsumed, so the view's click handling still
            // runs.
            return false;
        }
    };

    /** Darkens the view's image (or background) while it is pressed; clicks still go through. */
    public static View.OnTouchListener getFilterTouchListener()
    {
        return FILTER_TOUCH_LISTENER;
    }

    /** Makes the nine-patch ninePatchRes, cut to progress % of its width from the left, the button's background. */
    @SuppressWarnings("deprecation")
    public static void drawProgressBar9patchBackground(Context context, Button button, int ninePatchRes, int progress)
    {
        ClipDrawable clip = new ClipDrawable(context.getResources().getDrawable(ninePatchRes), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        // Clip levels run 0 to 10000, so progress is clamped to 0..100 and scaled: 45 gives level
        // 4500, the left 45% shown.
        clip.setLevel(Math.max(0, Math.min(100, progress)) * 100);
        button.setBackground(clip);
    }
}
