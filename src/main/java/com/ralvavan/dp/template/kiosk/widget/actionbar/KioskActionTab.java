package com.ralvavan.dp.template.kiosk.widget.actionbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import tr.bimeks.bihaber.R;

/**
 * One tab of the main screen's tab bar: an icon and a title, highlighted while selected.
 */
public class KioskActionTab extends TextView {

    /** Tab height and side padding in pixels, set by KioskApplication. */
    public static int tabHeight, tabPadding;

    /**
     * Height of the band over the issue lists that holds the display mode button, and the top
     * padding of each issue cell under it, in pixels; set by the tab host.
     */
    public static int HEIGHT, topPadding;

    public KioskActionTab(Context context, int titleRes, Drawable icon) {
        super(context);
        setLayoutParams(new LinearLayout.LayoutParams(0, tabHeight, 1f));
        setPadding(tabPadding, 0, tabPadding, 0);
        setGravity(Gravity.CENTER);
        setText(titleRes);
        setTextColor(getResources().getColor(R.color.template_tab_text));
        setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        setSelected(false);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setBackgroundColor(getResources().getColor(selected ? R.color.template_tab_selected : R.color.template_tab_normal));
    }
}
