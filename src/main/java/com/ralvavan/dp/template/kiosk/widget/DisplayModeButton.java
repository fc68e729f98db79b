/*
 * Draws two text parts side by side, colours one of them as selected, and tracks the current mode
 * in a field. setDisplayMode only repaints. onClick maps the tapped part to a mode and calls the
 * listener only when the mode changes, so setting the mode in code never calls the listener.
 */
package com.ralvavan.dp.template.kiosk.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.utils.Pixels;

import tr.bimeks.bihaber.R;

/**
 * Two-part switch over the issue lists: grid (mode 20) or pages (mode 21). A tap on the part not
 * shown tells the listener.
 */
public class DisplayModeButton extends LinearLayout implements View.OnClickListener {

    public static final int MODE_GRID = 20;
    public static final int MODE_PAGER = 21;

    public interface OnDisplayModeChangedListener {
        void onDisplayModeChanged(int mode);
    }

    private TextView gridView, pagerView;
    private int displayMode = MODE_GRID;
    private OnDisplayModeChangedListener listener;

    public DisplayModeButton(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        gridView = createPart(R.string.template_display_grid);
        pagerView = createPart(R.string.template_display_pager);
        // Starts in grid mode, with the grid part coloured as selected.
        setDisplayMode(MODE_GRID);
    }

    private TextView createPart(int textRes) {
        TextView part = new TextView(getContext());
        // Uses 12 dp side padding and a 32 dp height, converted to pixels for the device's
        // density.
        int padding = Pixels.convertDipsToPixels(getContext(), 12);
        part.setPadding(padding, 0, padding, 0);
        part.setGravity(Gravity.CENTER);
        part.setText(textRes);
        part.setOnClickListener(this);
        addView(part, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Pixels.convertDipsToPixels(getContext(), 32)));
        return part;
    }

    /** Shows or hides the switch. */
    public void setEnableDisplayMode(boolean enable) {
        setVisibility(enable ? VISIBLE : GONE);
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
        highlight(gridView, mode == MODE_GRID);
        // Any mode other than MODE_GRID, including an unknown value, highlights the pager part.
        highlight(pagerView, mode != MODE_GRID);
    }

    private void highlight(TextView part, boolean selected) {
        part.setBackgroundColor(getResources().getColor(selected ? R.color.template_mode_selected : R.color.template_mode_normal));
        part.setTextColor(getResources().getColor(selected ? R.color.template_tab_text : R.color.afdptek_public_text_issue));
    }

    public void setOnDisplayModeChangedListener(OnDisplayModeChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Any view other than the grid part counts as the pager part.
        int mode = (v == gridView) ? MODE_GRID : MODE_PAGER;
        // A tap on the part already selected does nothing, and the listener may be null.
        if (mode != displayMode) {
            setDisplayMode(mode);
            if (listener != null) {
                listener.onDisplayModeChanged(mode);
            }
        }
    }
}
