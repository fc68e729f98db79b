package com.actionbarsherlock.app;

import android.support.v4.app.FragmentActivity;

/**
 * Stand-in for ActionBarSherlock's SherlockFragmentActivity (the library is served only as an
 * apklib): a support FragmentActivity whose support action bar wraps the platform one.
 */
public class SherlockFragmentActivity extends FragmentActivity {

	private ActionBar mSupportActionBar;

	public ActionBar getSupportActionBar() {
		if (mSupportActionBar == null) {
			mSupportActionBar = new ActionBar(this);
		}
		return mSupportActionBar;
	}
}
