package com.ralvavan.dp.template;

import com.ralvavan.dp.template.kiosk.KioskApplication;

/**
 * The app's Application for the shell's tests: it first drops the singletons and static state an
 * earlier test left in the shared class loader, then starts as the app does.
 */
public class TestKioskApplication extends KioskApplication {

	@Override
	public void onCreate() {
		KioskTestCase.resetStatics();
		super.onCreate();
	}
}
