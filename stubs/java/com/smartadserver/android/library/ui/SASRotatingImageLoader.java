package com.smartadserver.android.library.ui;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the SmartAdServer SDK's loading indicator view.
 */
public class SASRotatingImageLoader extends View {

	public SASRotatingImageLoader(Context context) {
		super(context);
	}
}
