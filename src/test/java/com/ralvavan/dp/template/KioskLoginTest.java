/*
 * Exercises the login screen the splash opens when the configuration asks for it. The class's
 * Config shadows Resources with ConfigStrings, so a test puts a value for a configuration string
 * before the app starts. startOnLogin sets the login popup behaviour, runs the splash, then builds
 * the login activity from the intent the splash started; submit fills both fields and clicks
 * login. Tests check error dialogs, whether KioskKitController reports a linked user, and which
 * activity is started next.
 */
package com.ralvavan.dp.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.template.kiosk.activities.KioskBaseActivity;
import com.ralvavan.dp.template.kiosk.activities.KioskForcedLoginActivity;
import com.ralvavan.dp.template.kiosk.activities.KioskMainTabActivity;
import com.ralvavan.dp.template.kiosk.activities.KioskSettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import tr.bimeks.bihaber.R;

/** The login screen, as the splash and the main tabs open it when the configuration forces or suggests it. */
@Config(shadows = ConfigStrings.class)
public class KioskLoginTest extends KioskTestCase {

	/**
	 * Set by startOnLogin; rememberMeIsKept replaces it with a fresh instance to check what was
	 * persisted.
	 */
	private Activity login;

	/** With that login popup behaviour, the app's start lands an unlinked user on the login screen. */
	private void startOnLogin(String behaviour) {
		// Put before the splash runs, so the value is in place whenever the app reads it during
		// start.
		ConfigStrings.values.put(R.string.afdptek_public_login_popup_behaviour, behaviour);
		startSplash();
		// Built from the intent the splash started, so the login activity gets the same extras the
		// app gave it.
		login = Robolectric.buildActivity(KioskForcedLoginActivity.class, nextStarted(KioskForcedLoginActivity.class)).setup().get();
	}

	private void submit(String email, String password) {
		((EditText) login.findViewById(R.id.splashscreen_layout_login_edittext)).setText(email);
		((EditText) login.findViewById(R.id.splashscreen_layout_password_edittext)).setText(password);
		login.findViewById(R.id.splashscreen_layout_login_button).performClick();
	}

	/**
	 * Reads the app's own message for that error type, so the assertions hold whatever the text
	 * is.
	 */
	private String error(ConnectionErrorType type) {
		return ConnectionErrorFactory.getInstance(app).getError(type).getMessage();
	}

	@Test
	public void anEmptyLoginThenAnEmptyPasswordShowTheirErrors() {
		startOnLogin("forced");
		assertFalse(login.findViewById(R.id.splashscreen_layout_skip_button).isShown());
		submit("", "");
		// An empty login is reported even with an empty password; only once a login is given does
		// the next submit report the empty password.
		assertTrue(latestDialogMessage().contains(error(ConnectionErrorType.InvalidLoginError)));
		submit("okur@bihaber.test", "");
		assertTrue(latestDialogMessage().contains(error(ConnectionErrorType.InvalidPasswordError)));
	}

	@Test
	public void aGoodLoginLinksAndOpensTheMainTabs() {
		startOnLogin("forced");
		submit("okur@bihaber.test", "wrong");
		runUntil(() -> latestDialogMessage() != null);
		// The dialog text is the assertion's message, so a mismatch shows what the portal
		// answered.
		assertTrue(latestDialogMessage(), latestDialogMessage().contains("wrong password"));
		assertFalse(KioskKitController.getInstance(app).isLinked());

		submit("okur@bihaber.test", "okur1234");
		// Waits for the main tabs to start, which is what a good login leads to.
		nextStarted(KioskMainTabActivity.class);
		assertTrue(KioskKitController.getInstance(app).isLinked());
		assertEquals("okur@bihaber.test", KioskKitController.getInstance(app).getLinkedLogin());
	}

	@Test
	public void skipOpensTheMainTabsWhenTheLoginIsSuggested() {
		startOnLogin("suggested");
		login.findViewById(R.id.splashscreen_layout_skip_button).performClick();
		nextStarted(KioskMainTabActivity.class);
		// Skipping also finishes the login screen, so back does not return to it.
		assertTrue(login.isFinishing());
	}

	@Test
	public void rememberMeIsKept() {
		// Enables the checkbox through the configuration shadow before start; the assertion below
		// checks that it is then shown.
		ConfigStrings.values.put(R.string.afdptek_public_login_remember_me_checkbox_enable, "true");
		startOnLogin("forced");
		CheckBox rememberMe = (CheckBox) login.findViewById(R.id.splashscreen_layout_remember_me_checkbox);
		assertTrue(rememberMe.isShown());
		rememberMe.performClick();
		assertTrue(KioskKitController.getInstance(app).isUserDataPersistent());
		// A new login activity, built without the splash's intent, must read the persisted choice
		// back as checked.
		login = Robolectric.buildActivity(KioskForcedLoginActivity.class).setup().get();
		assertTrue(((CheckBox) login.findViewById(R.id.splashscreen_layout_remember_me_checkbox)).isChecked());
	}

	@Test
	public void backFromTheSettingsAForcedLoginOpensForAnUnlinkedUser() {
		startApp();
		// Set only after startApp, so the app started normally and just the return from the
		// settings sees the forced behaviour.
		ConfigStrings.values.put(R.string.afdptek_public_login_popup_behaviour, "forced");
		find(main.get().getWindow().getDecorView(), android.widget.TextView.class).stream()
				.filter(v -> v.getText().toString().equals(app.getString(R.string.settings))).findFirst().get().performClick();
		// The settings must be started for a result with REQUEST_SETTINGS, since the result
		// delivered below is matched to that request code.
		ShadowActivity.IntentForResult settings = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(KioskSettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
		assertEquals(KioskBaseActivity.REQUEST_SETTINGS, settings.requestCode);
		nextStarted(KioskSettingsActivity.class);
		// Delivers RESULT_OK for the settings request; with forced behaviour and no linked user
		// the main tabs then open the login and finish themselves.
		shadowOf(main.get()).receiveResult(settings.intent, Activity.RESULT_OK, null);
		nextStarted(KioskForcedLoginActivity.class);
		assertTrue(main.get().isFinishing());
	}
}
