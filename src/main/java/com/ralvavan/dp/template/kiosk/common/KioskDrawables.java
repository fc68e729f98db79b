/*
 * Static helpers for themed drawables. Most build StateListDrawables from resources tinted through
 * ColorUtils.forceColorFilter with resource colors, while the action bar helpers apply a multiply
 * filter only when AppConfig enables it; isMultiPart checks the issue kind.
 */
package com.ralvavan.dp.template.kiosk.common;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.template.kiosk.preferences.KioskIssueManager;
import com.ralvavan.utils.ColorUtils;

import tr.bimeks.bihaber.R;

public class KioskDrawables {
    /**
     * && binds tighter than ||, so the stored kind from KioskIssueManager is consulted only when
     * the issue's own kind is empty or not "MULTI_PART".
     */
    public static boolean isMultiPart(Issue issue, Context context) {
        return !TextUtils.isEmpty(issue.getKind()) && issue.getKind().equals("MULTI_PART") ||
            KioskIssueManager.getInstance(context).getIssueKind(issue.getId()).equals("MULTI_PART");
    }

    public static Drawable createLoginEditDrawable(Context context) {
        int focusedColor = context.getResources().getColor(R.color.afdptek_public_login_edittext_focused_color);
        int defaultColor = context.getResources().getColor(R.color.afdptek_public_login_edittext_default_color);
        Drawable focusedDrawable = ColorUtils.forceColorFilter(context, focusedColor, R.drawable.afdptek_login_textedit);
        Drawable defaultDrawable = ColorUtils.forceColorFilter(context, defaultColor, R.drawable.afdptek_login_textedit);

        // A StateListDrawable uses the first entry whose states all match, so the empty state set,
        // which matches everything, must be added last or the focused look would never show.
        StateListDrawable sld = new StateListDrawable();

        // Set the focused drawable
        sld.addState(new int[]{android.R.attr.state_focused}, focusedDrawable);
        //Set the default drawable
        sld.addState(new int[]{}, defaultDrawable);

        return sld;
    }

    public static Drawable createToggleDrawable(Context context) {
        int toggleColor = context.getResources().getColor(R.color.afdptek_public_notifications_toggle_button_colorfilter);

        Drawable enabledDrawable = ColorUtils.forceColorFilter(context, toggleColor, R.drawable.afdptek_toggle_button_on);
        Drawable disabledDrawable = ColorUtils.forceColorFilter(context, toggleColor, R.drawable.afdptek_toggle_button_off);
        Drawable enabledSelectedDrawable = ColorUtils.forceColorFilter(context, toggleColor, R.drawable.afdptek_toggle_button_on_pressed);
        Drawable disabledSelectedDrawable = ColorUtils.forceColorFilter(context, toggleColor, R.drawable.afdptek_toggle_button_off_pressed);

        StateListDrawable sld = new StateListDrawable();

        // Most specific first: a checked, pressed toggle hits this entry; a checked but released
        // one falls to the next; an unchecked pressed one skips both checked entries.
        sld.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_pressed}, enabledSelectedDrawable);
        sld.addState(new int[]{android.R.attr.state_checked}, enabledDrawable);
        sld.addState(new int[]{android.R.attr.state_pressed}, disabledSelectedDrawable);
        sld.addState(new int[]{}, disabledDrawable);

        return sld;
    }

    public static Drawable createCheckboxDrawable(Context context) {
        Drawable checkedDrawable = ColorUtils.forceColorFilter(context, context.getResources().getColor(R.color.afdptek_public_login_links_color), R.drawable.afdptek_login_checkbox_checked);
        // The unchecked image is not tinted; mutate gives it its own state, so changes to it do
        // not spread to other drawables from the same resource.
        Drawable uncheckedDrawable = context.getResources().getDrawable(R.drawable.afdptek_login_checkbox_unchecked).mutate();

        StateListDrawable sld = new StateListDrawable();

        // Set the checked drawable
        sld.addState(new int[]{android.R.attr.state_checked}, checkedDrawable);
        //Set the default drawable
        sld.addState(new int[]{}, uncheckedDrawable);

        return sld;

    }

    public static Drawable createTintedInsetDrawable(Context context, int resDrawable) {
        int offset = (int) context.getResources().getDimension(R.dimen.afdptek_actionbar_tab_item_padding);
        // Insets are left 0, top offset, right twice offset, bottom offset; e.g. an 8px tab
        // padding gives 0, 8, 16, 8.
        Drawable drawable = new InsetDrawable(context.getResources().getDrawable(resDrawable), 0, offset, offset * 2, offset);
        if (AppConfig.isActionBarIconColorFilterEnabled(context)) {
            drawable.setColorFilter(AppConfig.getActionBarIconColorFilter(context), PorterDuff.Mode.MULTIPLY);
        }
        return drawable;
    }

    /**
     * Same tint rule as createTintedInsetDrawable, without the insets.
     */
    public static Drawable createTintedDrawable(Context context, int resDrawable) {
        Drawable drawable = context.getResources().getDrawable(resDrawable);
        if (AppConfig.isActionBarIconColorFilterEnabled(context)) {
            drawable.setColorFilter(AppConfig.getActionBarIconColorFilter(context), PorterDuff.Mode.MULTIPLY);
        }
        return drawable;
    }
}
