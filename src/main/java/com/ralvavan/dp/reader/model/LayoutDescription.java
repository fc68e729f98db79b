/*
 * Describes one layout of the document and chooses which layout to show from the device's current
 * orientation. Both helpers are package-private and are used by the model to look up a layout by
 * orientation.
 */
package com.ralvavan.dp.reader.model;

import android.content.Context;
import android.content.res.Configuration;

import java.io.Serializable;
import java.util.List;

/**
 * One layout of the document (horizontal or vertical) with its reference page size.
 */
public class LayoutDescription implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int LAYOUT_ORIENTATION_HORIZONTAL = 0;
    public static final int LAYOUT_ORIENTATION_VERTICAL = 1;

    private String id;
    private int orientation;
    private Constants.Size size;

    public LayoutDescription(String id, int orientation, Constants.Size size) {
        this.id = id;
        this.orientation = orientation;
        this.size = size;
    }

    public String getId() {
        return id;
    }

    public int getOrientation() {
        return orientation;
    }

    public Constants.Size getSize() {
        return size;
    }

    /** The layout matching the screen orientation, else the first one; null only for an empty list. */
    static LayoutDescription getBest(Context context, List<LayoutDescription> layouts) {
        // Portrait maps to the vertical layout; any other orientation, landscape or undefined,
        // maps to horizontal.
        int wanted = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                ? LAYOUT_ORIENTATION_VERTICAL : LAYOUT_ORIENTATION_HORIZONTAL;
        for (LayoutDescription l : layouts)
            if (l.orientation == wanted)
                return l;
        // With no match the first layout is the fallback, so a document with only a horizontal
        // layout shows it in portrait too.
        return layouts.isEmpty() ? null : layouts.get(0);
    }

    static LayoutDescription findByOrientation(List<LayoutDescription> layouts, int orientation) {
        for (LayoutDescription l : layouts)
            if (l.orientation == orientation)
                return l;
        // Unlike getBest there is no fallback, so null means the list has no layout with that
        // orientation.
        return null;
    }
}
