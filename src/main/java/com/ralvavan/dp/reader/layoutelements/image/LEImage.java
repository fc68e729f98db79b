/*
 * Displays one image as a layout element. A full-size ImageView stretched to the frame is filled
 * on load with the bitmap of the description's file from ImageTileManager's cache and emptied on
 * unload. Animation can be switched off for the element, and the memory size it reports is the
 * byte count of the bitmap shown.
 */
package com.ralvavan.dp.reader.layoutelements.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.ralvavan.dp.reader.layoutelements.EventWellListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.image.tile.ImageTileManager;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;

/**
 * Layout element showing an image file over its whole frame.
 */
public class LEImage extends LayoutElement<LEImageDescription>
{
    private final ImageView imageView;
    private boolean animationEnabled = true;

    public LEImage(Context context)
    {
        super(context);
        imageView = new ImageView(context);
        // FIT_XY stretches the image to the element's frame without keeping its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void loadElementContent()
    {
        // With no file source the element still counts as loaded, showing nothing.
        if (layoutElementDescription.getFileSource() != null)
            setBitmapFromFileSource(layoutElementDescription.getFileSource());
        setLoadContentState(Status.LoadState.Loaded);
    }

    /** Shows the image of the file source. */
    public void setBitmapFromFileSource(FileSource fileSource)
    {
        // A file that can't be decoded gives a null bitmap, which clears the view.
        setImageBitmap(ImageTileManager.getInstance().getBitmap(getContext(), fileSource.getAbsoluteFilePath()));
    }

    public void setImageBitmap(Bitmap bitmap)
    {
        imageView.setImageBitmap(bitmap);
    }

    /** Turns the element's own animation on or off. */
    public void setAnimationEnabled(boolean enabled)
    {
        animationEnabled = enabled;
        // Turning it off also resets the running animation; scheduleAnimation then does nothing
        // until it is turned back on.
        if (!enabled)
            resetAnimation();
    }

    @Override
    public void scheduleAnimation()
    {
        if (animationEnabled)
            super.scheduleAnimation();
    }

    @Override
    protected long computeMemorySize()
    {
        // For example a 100 by 50 ARGB_8888 bitmap gives 100 × 50 × 4 = 20000 bytes; no drawable,
        // or one that is not a bitmap, gives 0.
        return imageView.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable)imageView.getDrawable()).getBitmap() != null
            ? ((BitmapDrawable)imageView.getDrawable()).getBitmap().getByteCount() : 0;
    }

    @Override
    public EventWellListener<?> getEventWellListener()
    {
        return null;
    }

    @Override
    public void onShowContent()
    {
    }

    @Override
    public void playContent()
    {
    }

    @Override
    public void pauseElementContent()
    {
    }

    @Override
    public void releaseElementContent()
    {
    }

    @Override
    public void unloadElementContent()
    {
        // Only drops the view's reference; the bitmap stays in ImageTileManager's cache.
        imageView.setImageDrawable(null);
    }
}
