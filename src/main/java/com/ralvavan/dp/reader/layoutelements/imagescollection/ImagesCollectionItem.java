package com.ralvavan.dp.reader.layoutelements.imagescollection;

import android.content.Context;
import android.graphics.RectF;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.utils.widgets.KenBurnsImageView;

/**
 * One image of an images collection (a page of a diaporama): the image element, and over it a
 * Ken Burns view zooming on a part of the image.
 */
public class ImagesCollectionItem extends FrameLayout
{
    private final LEImage leImage;
    private final KenBurnsImageView kenBurnsImageView;

    public ImagesCollectionItem(Context context)
    {
        super(context);
        leImage = new LEImage(context);
        kenBurnsImageView = new KenBurnsImageView(context);
        addView(leImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(kenBurnsImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public LEImage getLEImage()
    {
        return leImage;
    }

    public KenBurnsImageView getKenBurnsImageView()
    {
        return kenBurnsImageView;
    }

    /** Starts the Ken Burns zoom from the frame (a part of the image). */
    public void setStartKenburnsFrame(RectF frame)
    {
        kenBurnsImageView.startAnimation(frame);
    }

    /** Turns the Ken Burns zoom on (from the frame shown) or off (keeping the frame shown). */
    public void setAnimationEnabled(boolean enabled)
    {
        if (!enabled)
            kenBurnsImageView.stopAnimationWithCurrent();
        else if (!kenBurnsImageView.getCurrentFrame().isEmpty())
            kenBurnsImageView.startAnimation(kenBurnsImageView.getCurrentFrame());
    }
}
