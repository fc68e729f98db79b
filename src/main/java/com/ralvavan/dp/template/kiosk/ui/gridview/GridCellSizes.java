package com.ralvavan.dp.template.kiosk.ui.gridview;

import android.content.Context;

import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;

import tr.bimeks.bihaber.R;

/**
 * Cell dimensions shared by the whole process, derived from device type and the configured cover
 * orientation.
 */
public class GridCellSizes {

    /**
     * Issue cell width in pixels.
     */
    private int width;

    /**
     * Issue cell height in pixels.
     */
    private int height;

    /**
     * Title text size.
     */
    private int titleTextSize;

    /**
     * Subtitle text size.
     */
    private int subtitleTextSize;

    private boolean isVertical;

    private boolean isHorizontal;

    /**
     * Unique class instance.
     */
    private static GridCellSizes instance = null;

    /**
     * Getter.
     * 
     * @param context
     * @return unique class instance
     */
    public static GridCellSizes getInstance(Context context) {
        // Created lazily without synchronization. Values are fixed at the first call, so a later
        // change in density or configuration is not picked up.
        if (instance == null) {
            instance = new GridCellSizes(context);
        }
        return instance;
    }

    /**
     * Context, used to adjust values with device screen resolution.
     */
    private Context context;

    /**
     * Constructor.
     * 
     * @param context
     */
    private GridCellSizes(Context context) {
        // Only the application context is kept, so the static instance does not hold an Activity.
        this.context = context.getApplicationContext();

        // Any value other than "vertical" (case-insensitive) counts as horizontal.
        isVertical = this.context.getString(R.string.afdptek_public_cover_orientation).equalsIgnoreCase("vertical");
        isHorizontal = !isVertical;

        // A tablet cell is 296×396 dp and a phone cell 250×330 dp. Vertical covers add 60 or 40 dp
        // of height, so a vertical tablet cell is 296×456 dp, or 592×912 px at density 2.
        if (DeviceUtils.getDeviceType(this.context) == DeviceUtils.DeviceType.TABLET) {
            this.width = Pixels.convertDipsToPixels(this.context, 296);
            this.height = Pixels.convertDipsToPixels(this.context, 396);
            if (isVertical) {
                this.height += Pixels.convertDipsToPixels(this.context, 60);
            }
            // Text sizes are plain numbers; their unit is left to the caller.
            titleTextSize = 22;
            subtitleTextSize = 18;
        } else {
            this.width = Pixels.convertDipsToPixels(this.context, 250);
            this.height = Pixels.convertDipsToPixels(this.context, 330);
            if (isVertical) {
                this.height += Pixels.convertDipsToPixels(this.context, 40);
            }
            titleTextSize = 16;
            subtitleTextSize = 14;
        }
    }

    /**
     * Getter.
     * 
     * @return cell width in pixels.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Getter.
     * 
     * @return cell height in pixels.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Getter.
     * 
     * @return title text size.
     */
    public int getTitleTextSize() {
        return titleTextSize;
    }

    /**
     * Getter.
     * 
     * @return subtitle text size.
     */
    public int getSubtitleTextSize() {
        return subtitleTextSize;
    }

}
