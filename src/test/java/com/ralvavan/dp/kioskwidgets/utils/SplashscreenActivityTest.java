/*
 * Checks a minimal concrete splash screen: the subclass supplies a bare TextView and starts
 * KioskMainTabActivity, and the test expects that start to happen with the kit already reporting
 * ready.
 */
package com.ralvavan.dp.kioskwidgets.utils;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ralvavan.dp.kioskwidgets.initialize.KioskKitInitializedController;
import com.ralvavan.dp.template.KioskTestCase;
import com.ralvavan.dp.template.kiosk.activities.KioskMainTabActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * A splash of a kiosk built on the abstract one.
 */
public class SplashscreenActivityTest extends KioskTestCase {

	public static class Splash extends SplashscreenActivity {
		@Override
		protected View onCreateView() {
			return new TextView(this);
		}

		@Override
		protected void startMainActivity() {
			startActivity(new Intent(this, KioskMainTabActivity.class));
			// Finishing right after starting the main activity removes the splash from the back
			// stack.
			finish();
		}
	}

	@Test
	public void startsTheMainActivityOnceTheKitIsReady() {
		Robolectric.buildActivity(Splash.class).setup();
		nextStarted(KioskMainTabActivity.class);
		assertTrue(KioskKitInitializedController.getInstance(app).isReady());
	}
}
