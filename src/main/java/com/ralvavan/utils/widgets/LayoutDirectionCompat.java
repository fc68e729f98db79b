package com.ralvavan.utils.widgets;

import android.view.View;

/**
 * Left-to-right or right-to-left layout for views that lay out their children themselves.
 */
public class LayoutDirectionCompat
{
    public enum Directions
    {
        LTR, RTL
    }

    public interface LayoutDirectionViewCompat
    {
        void setLayoutDirectionCompat(Directions direction);

        Directions getLayoutDirectionCompat();
    }

    /** The given direction, or the view's own one when none is given. */
    public static Directions resolveLayoutDirection(View view, Directions direction)
    {
        if (direction != null)
        {
            return direction;
        }
        return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? Directions.RTL : Directions.LTR;
    }
}
