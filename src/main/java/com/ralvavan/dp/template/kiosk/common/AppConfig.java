/*
 * Static accessors that turn string, color and drawable resources into typed app settings, in
 * places combined with state read from the KioskKitController singleton. Boolean flags are true
 * only when the resource text equals "true" exactly, compared case-sensitively with contentEquals.
 * The tab icon and drawable getters apply the device-type and color-filter settings, and
 * hasActionBarItems ORs four of the flag checks.
 */
package com.ralvavan.dp.template.kiosk.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.utils.DeviceUtils;

import tr.bimeks.bihaber.R;

public class AppConfig
{
	// KEYS for parameters
	public static String popupForced = "forced";
	public static String popupDefault = "default";
	public static String popupSuggested = "suggested";
	
	public static boolean isLibraryTabEnabled(Context c)
	{
		// Accepted values are "lib_only" and "store_and_lib"; "store_and_lib" enables both this
		// and the store tab, and any other value disables this one.
		return (c.getString(R.string.afdptek_public_tabs_enabled).contentEquals("lib_only")
				|| c.getString(R.string.afdptek_public_tabs_enabled).contentEquals("store_and_lib"));
	}

	public static boolean isStoreTabEnabled(Context c)
	{
		return c.getString(R.string.afdptek_public_tabs_enabled).contentEquals("store_only")
				|| c.getString(R.string.afdptek_public_tabs_enabled).contentEquals("store_and_lib");
	}
	
	/************************************************************
	 * Tabs
	 ***********************************************************/
	public static boolean isWebTabEnabled(Context c)
	{
		return c.getString(R.string.afdptek_public_web_tab_enable).contentEquals("true");
	}

	public static boolean isClippingTabEnabled(Context c)
	{
		return c.getString(R.string.afdptek_public_clipping_tab_enable).contentEquals("true");
	}
	
	public static boolean areTabIconsEnabled(Context c)
	{
		return c.getString(R.string.afdptek_public_tab_icons_enable).contentEquals("true");
	}

	public static boolean isActionBarIconColorFilterEnabled(Context c)
	{
		return c.getString(R.string.afdptek_public_actionbar_icon_colorfilter_enable).contentEquals("true");
	}
	
	public static boolean isClippingCheckIconColorFilterEnabled(Context c)
	{
		return c.getString(R.string.afdptek_public_clipping_check_icon_colorfilter_enable).contentEquals("true");
	}
	
	public static int getActionBarIconColorFilter(Context c)
	{
		return (c.getResources().getColor(R.color.afdptek_public_actionbar_icon_colorfilter));
	}
	
	public static int getClippingItemCheckedIconColorFilter(Context c)
	{
		return (c.getResources().getColor(R.color.afdptek_public_clipping_item_cheked_icon_colorfilter));
	}
	
	public static int getClippingItemBackgroundColorFilter(Context c)
	{
		int bgColor = c.getResources().getColor(R.color.afdptek_public_clipping_item_background_colorfilter);
		// Keeps the configured RGB and replaces the alpha with 127, about half opacity: a resource
		// color 0xFF336699 yields 0x7F336699.
		return (Color.argb(127, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor)));
	}
	
	/************************************************************
	 * Tabs icons
	 ***********************************************************/
	
	public static Drawable getStoreTabIcon(Context context)
	{
		// Phones and builds with tab icons off get a fully transparent ColorDrawable instead of
		// the tinted inset icon; the other three tab icon getters follow the same rule.
		if (!areTabIconsEnabled(context) || DeviceUtils.getDeviceType(context) == DeviceUtils.DeviceType.PHONE)
		{			
			return new ColorDrawable(Color.TRANSPARENT);
		}
		return KioskDrawables.createTintedInsetDrawable(context,
				R.drawable.afdptek_actionbar_ic_store_selector);
	}
	
	public static Drawable getLibraryTabIcon(Context context)
	{
		if (!areTabIconsEnabled(context) || DeviceUtils.getDeviceType(context) == DeviceUtils.DeviceType.PHONE)
		{
			return new ColorDrawable(Color.TRANSPARENT);
		}
		return KioskDrawables.createTintedInsetDrawable(context,
				R.drawable.afdptek_actionbar_ic_library_selector);
	}
	
	public static Drawable getWebTabIcon(Context context)
	{
		if (!areTabIconsEnabled(context) || DeviceUtils.getDeviceType(context) == DeviceUtils.DeviceType.PHONE)
		{
			return new ColorDrawable(Color.TRANSPARENT);
		}
		return KioskDrawables.createTintedInsetDrawable(context,
				R.drawable.afdptek_actionbar_ic_website_selector);
	}
	
	public static Drawable getClippingTabIcon(Context context)
	{
		if (!areTabIconsEnabled(context) || DeviceUtils.getDeviceType(context) == DeviceUtils.DeviceType.PHONE)
		{
			return new ColorDrawable(Color.TRANSPARENT);
		}
		return KioskDrawables.createTintedInsetDrawable(context,
				R.drawable.afdptek_actionbar_ic_clipping_selector);
	}
	
	public static Drawable getClippingItemCheckedDrawable(Context c)
	{
		Drawable drawable = c.getResources().getDrawable(R.drawable.afdpkw_clipping_item_checked_selector);

		// The checked icon is tinted with MULTIPLY only when its filter flag is on; otherwise it
		// keeps its resource colors.
		if (isClippingCheckIconColorFilterEnabled(c))
		{
			drawable.setColorFilter(getClippingItemCheckedIconColorFilter(c), PorterDuff.Mode.MULTIPLY);
		}
		return drawable;
	}
	
	public static Drawable getClippingItemBackgroundDrawable(Context c)
	{
		Drawable drawable = c.getResources().getDrawable(R.drawable.afdpkw_clipping_item_bacground_selector);
		// Unlike the checked icon, this filter is applied without a flag check, using the
		// half-alpha color from getClippingItemBackgroundColorFilter with SRC_ATOP.
		drawable.setColorFilter(getClippingItemBackgroundColorFilter(c), PorterDuff.Mode.SRC_ATOP);
		return drawable;
	}
	
	public static int getStoreTabTitle(Context c)
	{
		// Returns a resource id, not text: the custom title id when its text is not empty,
		// otherwise the built-in R.string.store id.
		return (c.getString(R.string.afdptek_public_store_tab_title).equals("") ? R.string.store : R.string.afdptek_public_store_tab_title);
	}

	public static int getLibraryTabTitle(Context c)
	{
		return (c.getString(R.string.afdptek_public_lib_tab_title).equals("") ? R.string.library : R.string.afdptek_public_lib_tab_title);
	}

	public static int getWebTabTitle(Context c)
	{
		// No fallback here, unlike the store and library titles.
		return R.string.afdptek_public_web_tab_title;
	}

	public static int getClippingTabTitle(Context c)
	{
		return R.string.afdptek_public_clipping_tab_title;
	}
	
	/************************************************************
	 * Actionbar elements
	 ***********************************************************/
	public static boolean hasActionBarItems(Context c)
	{
		// True when any one of the account window, restore, subscription or notification items
		// applies; the last three each consult the kit controller.
		return (isAccountWindowEnabled(c) || isRestoreEnabled(c) || hasAvailableSubscriptions(c) || isNotificationsEnabled(c));
	}

	public static boolean isAccountWindowEnabled(Context c)
	{
		return c.getString(R.string.afdptek_public_account_window_enable).contentEquals("true");
	}

	public static boolean isRestoreEnabled(Context c)
	{
		// Restore needs both the kit's permission and the build flag.
		boolean restoreAllowed = KioskKitController.getInstance(c).canRestoreInAppTransactions();
		boolean restoreEnabled = c.getString(R.string.afdptek_public_login_restore_button_enable).contentEquals("true");
		
		return (restoreAllowed && restoreEnabled);
	}
	
	public static boolean hasAvailableSubscriptions(Context c)
	{
		// True when the controller reports at least one available subscription.
		return (KioskKitController.getInstance(c).getAvailableSubscriptions().size() > 0);
	}
	
	/************************************************************
	 * LOGIN / ACCOUNT
	 ***********************************************************/
	
	public static boolean isLoginPopupSuggested(Context c)
	{
		// Forced and suggested compare the same resource against different values, so at most one
		// of them is true at a time.
		return c.getString(R.string.afdptek_public_login_popup_behaviour).contentEquals(AppConfig.popupSuggested);
	}
	
	public static boolean isLoginPopupForced(Context c)
	{
		return c.getString(R.string.afdptek_public_login_popup_behaviour).contentEquals(AppConfig.popupForced);
	}
	
	public static boolean isAccountCreationAllowed(Context c)
	{
		return c.getString(R.string.afdptek_public_login_allow_account_creation).contentEquals("true");
	}
	
	/************************************************************
	 * NOTIFICATIONS
	 ***********************************************************/
	public static boolean isNotificationsEnabled(Context c)
	{
		// Push must be supported by the kit and also switched on in resources.
		boolean pushEnabled = KioskKitController.getInstance(c).isPushSupported();
		boolean pushServerConfigured = c.getString(R.string.afdptek_public_notifications_enable).contentEquals("true");
		
		return (pushEnabled && pushServerConfigured);
	}
	
	public static boolean isBackgroundDownloadEnabled(Context c)
	{
		return c.getString(R.string.afdptek_public_notifications_download_in_background_enable).contentEquals("true");
	}
	
	public static boolean isNotificationsLocalizationEnabled(Context c)
	{
		return c.getString(R.string.afdptek_public_notifications_localization_enable).contentEquals("true");
	}
	
	public static String getNotificationsSenderId(Context c)
	{
		// Returned as stored, without parsing or checks.
		return c.getString(R.string.afdptek_public_notifications_sender_id);
	}
}
