/*
 * Draws green outlines of the element's bounds and of each body rectangle. It then schedules its
 * own redraw 16 ms later, so each draw queues the next and the outlines follow changes to the
 * shared list.
 */
package com.ralvavan.dp.reader.model.layoutelements.physics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.ralvavan.dp.reader.model.Constants;

import java.util.List;

/**
 * Debug overlay of a physics element: outlines its bounds and the bodies of its world, redrawn while they move.
 */
public class PhysicsDebugView extends View {

    /**
     * Kept by reference, not copied, so rectangles changed by the caller appear on the next draw.
     */
    private final List<? extends RectF> bodies;
    private final Constants.Rect bounds;
    private final Paint paint = new Paint();

    public PhysicsDebugView(Context context, List<? extends RectF> bodies, Constants.Rect bounds) {
        super(context);
        this.bodies = bodies;
        this.bounds = bounds;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(2);
    }

    public void setScale(float scale) {
        // Stroke width is 2 times the scale, e.g. 3 at scale 1.5; invalidate then redraws with it.
        paint.setStrokeWidth(2 * scale);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect((float) bounds.origin.x, (float) bounds.origin.y, (float) (bounds.origin.x + bounds.size.width),
                (float) (bounds.origin.y + bounds.size.height), paint);
        for (RectF body : bodies) {
            canvas.drawRect(body, paint);
        }
        // Requested from inside onDraw, so redrawing repeats rather than waiting for a layout
        // change.
        postInvalidateDelayed(16);
    }
}
