/*
 * Paints a layout element's background from its frame description: frame type 0 sets a solid color
 * and type 1 sets a two-color gradient. Type 2 only shows a toast on the UI thread. Whatever the
 * type, loading ends by marking the element Loaded. The other lifecycle hooks do nothing, no event
 * listener is offered and the memory size is reported as zero.
 */
package com.ralvavan.dp.reader.layoutelements.frame;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.Toast;

import com.ralvavan.dp.reader.layoutelements.EventWellListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEFrameDescription;

/**
 * Layout element allowing to display basic frames.
 * <p/>
 * <ul>
 * <li>Simple color fill</li>
 * <li>Gradient fill</li>
 * </ul>
 */
public class LEFrame extends LayoutElement<LEFrameDescription> {

    /**
     * Constructor of Layout element
     *
     * @param context Context association, in most case corresponding to an {@link android.app.Activity}
     */
    public LEFrame(Context context) {
        super(context);
    }

    @Override
    public void loadElementContent() {
        // Any type other than 0, 1 or 2 leaves the background unchanged but still falls through to
        // the Loaded state below.
        int frameType = layoutElementDescription.getFrameType();
        if (frameType == 0) {
            // simple color fill
            setBackgroundColor(layoutElementDescription.getColor());
        } else if (frameType == 1) {
            // gradient fill
            int[] colors = new int[]{layoutElementDescription.getColor1(),
                    layoutElementDescription.getColor2()};
            // Left-to-right is the default; only the exact, case-sensitive string "top" switches
            // it, and calling equals on the literal means a null direction also keeps the default.
            GradientDrawable.Orientation gradientOrientation = GradientDrawable.Orientation.LEFT_RIGHT;
            if ("top".equals(layoutElementDescription.getGradientDirection())) {
                gradientOrientation = GradientDrawable.Orientation.TOP_BOTTOM;
            }
            // Color1 is the gradient's start (left or top) and color2 its end.
            setBackgroundDrawable(new GradientDrawable(gradientOrientation, colors));
        } else if (frameType == 2) {
            // TODO: No implementation at the moment
            ((Activity) getContext()).runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // Casting the context to Activity above requires this element to have been
                    // built with an Activity, or the cast fails.
                    Toast.makeText(getContext(), "complex frame shapes not implemented yet !", Toast.LENGTH_LONG).show();
                }
            });
        }
        // Reached for every frame type, so callers see the element as loaded even when nothing was
        // drawn.
        setLoadContentState(Status.LoadState.Loaded);
    }

    @Override
    public void pauseElementContent() {
        // Do Nothing
    }

    @Override
    public void setBoundsRange(Constants.Rect rectPage1, Constants.Rect rectPage2) {}

    @Override
    public void releaseElementContent() {
    }

    @Override
    public void unloadElementContent() {
    }

    @Override
    public void playContent() {

    }

    @Override
    public void onShowContent() {}

    @Override
    public EventWellListener<?> getEventWellListener() {
        // Callers must accept null here, since frames expose no event handling.
        return null;
    }

    @Override
    protected long computeMemorySize() {
        return 0;
    }
}
