package com.actionbarsherlock.app;

import android.app.Activity;

/**
 * Stand-in for ActionBarSherlock's ActionBar: the setters the app calls, handed on to the
 * platform action bar of the activity when the window has one.
 */
public class ActionBar {

	private final Activity mActivity;

	ActionBar(Activity activity) {
		mActivity = activity;
		// ActionBarSherlock's bar shows its home (icon or logo) unless told otherwise.
		if (mActivity.getActionBar() != null) mActivity.getActionBar().setDisplayShowHomeEnabled(true);
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		if (mActivity.getActionBar() != null) mActivity.getActionBar().setDisplayShowTitleEnabled(showTitle);
	}

	public void setDisplayUseLogoEnabled(boolean useLogo) {
		if (mActivity.getActionBar() != null) mActivity.getActionBar().setDisplayUseLogoEnabled(useLogo);
	}

	public void setLogo(int resId) {
		if (mActivity.getActionBar() != null) mActivity.getActionBar().setLogo(resId);
	}
}
