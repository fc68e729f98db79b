/*
 * Login screen that stands in front of the main tab screen when configuration forces or suggests
 * linking an account. It inflates the splash layout, reveals the login form, skip button and
 * remember-me option according to configuration, and hands the entered credentials to an
 * AccountController. The controller's link callback opens KioskMainTabActivity on success or shows
 * an error dialog. validForm locks the form and switches the ViewSwitcher to its spinner before
 * each request. The error path or a user cancel unlocks it through lockInterface(false). The
 * controller is also forwarded each lifecycle step from onStart to onStop.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskwidgets.account.AccountActionListener;
import com.ralvavan.dp.kioskwidgets.account.AccountController;
import com.ralvavan.dp.kioskwidgets.account.AccountControllerListener;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.template.kiosk.common.AppConfig;
import com.ralvavan.dp.template.kiosk.common.KioskDrawables;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.ViewUtils;

import tr.bimeks.bihaber.R;

/**
 * Listens to AccountController for link results and serves as KioskDialogListener, so yes/no
 * questions can be shown through showInfoDialog.
 */
public class KioskForcedLoginActivity extends Activity implements AccountControllerListener, KioskDialogListener {

    public static final int REQUEST_LOGIN = 67;


    private AccountController _accountController;

    private EditText _loginEditText;
    private EditText _passwordEditText;

    private Button _loginButton;
    private Button _skipButton;

    private TextView _createAccountTextView;
    private TextView _lostPasswordTextView;

    private CheckBox _rememberMeCheckbox;

    private ViewSwitcher _spinnerViewSwitcher;

    private View _root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The form is built before the controller is created and initialized, so its views already
        // exist when the controller's callbacks arrive.
        buildUI();

        _accountController = new AccountController(KioskForcedLoginActivity.this);
        _accountController.initialize(this, this);
    }

    private void buildUI() {

        // The inflated tree is set as content only after linkViewsToIds has wired it up.
        _root = LayoutInflater.from(this).inflate(R.layout.splashscreen_layout, null, false);

        linkViewsToIds();

        boolean isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        if (isLandscape) {
            // Hide the logo on small screens in landscape
            int smallestWidth = DeviceUtils.getSmallestScreenWithDP(this);
            // Example: in landscape, a device whose smallest width is 600dp hides the logo, while
            // one at 720dp or more keeps it; portrait always keeps it.
            if (smallestWidth < 720) {
                _root.findViewById(R.id.splashscreen_layout_logo_imageview).setVisibility(View.GONE);
            }
        }

        setContentView(_root);
    }

    private void linkViewsToIds() {

        View loginLayout = _root.findViewById(R.id.splashscreen_layout_login_linearlayout);
        View rememberMeLayout = _root.findViewById(R.id.splashscreen_layout_remember_me_layout);

        boolean forcedLoginBehaviour = AppConfig.isLoginPopupForced(this);
        boolean suggestedLoginBehaviour = AppConfig.isLoginPopupSuggested(this);
        // Boolean.valueOf is true only for the text "true" in any letter case; any other text,
        // including empty, leaves remember-me hidden.
        boolean rememberMeBehaviour = Boolean.valueOf(getString(R.string.afdptek_public_login_remember_me_checkbox_enable));

        // These layouts are only ever made visible here, never hidden, so their starting
        // visibility comes from the layout file.
        if (forcedLoginBehaviour || suggestedLoginBehaviour) {
            loginLayout.setVisibility(View.VISIBLE);
        }

        if (rememberMeBehaviour) {
            rememberMeLayout.setVisibility(View.VISIBLE);
        }

        _loginEditText = (EditText) _root.findViewById(R.id.splashscreen_layout_login_edittext);
        ViewUtils.setBackgroundDrawable(_loginEditText, KioskDrawables.createLoginEditDrawable(this));

        _passwordEditText = (EditText) _root.findViewById(R.id.splashscreen_layout_password_edittext);
        ViewUtils.setBackgroundDrawable(_passwordEditText, KioskDrawables.createLoginEditDrawable(this));

        // Fix for password default font style
        _passwordEditText.setTypeface(Typeface.DEFAULT);
        _passwordEditText.setTransformationMethod(new PasswordTransformationMethod());

        _loginButton = (Button) _root.findViewById(R.id.splashscreen_layout_login_button);
        _loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                validForm();
            }
        });

        _skipButton = (Button) _root.findViewById(R.id.splashscreen_layout_skip_button);
        // The skip button appears only in suggested mode, so under forced login the main screen
        // opens only after a successful link.
        _skipButton.setVisibility(suggestedLoginBehaviour ? View.VISIBLE : View.GONE);
        _skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startMainActivity();

            }
        });

        _rememberMeCheckbox = (CheckBox) _root.findViewById(R.id.splashscreen_layout_remember_me_checkbox);

        KioskKitController kioskKitController = KioskKitController.getInstance(this);
        // The box starts from the stored flag. The listener is attached afterwards, so this
        // initial setChecked does not write the flag back.
        _rememberMeCheckbox.setChecked(kioskKitController.isUserDataPersistent());
        _rememberMeCheckbox.setButtonDrawable(KioskDrawables.createCheckboxDrawable(this));
        _rememberMeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                KioskKitController.getInstance(KioskForcedLoginActivity.this).setIsUserDataPersistent(isChecked);
            }
        });

        _spinnerViewSwitcher = (ViewSwitcher) _root.findViewById(R.id.splashscreen_layout_spinnerlayout_viewswitcher);
        // Child 1 is the idle form and child 0 the spinner, matching lockInterface.
        _spinnerViewSwitcher.setDisplayedChild(1);

        _createAccountTextView = (TextView) _root.findViewById(R.id.splashscreen_layout_createaccount_textview);
        _createAccountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchWebLink(getString(R.string.afdptek_public_login_create_account_url));
            }
        });
        // Each link is hidden when its URL resource is empty; the click handler reads the resource
        // again on every click.
        if (TextUtils.isEmpty(getString(R.string.afdptek_public_login_create_account_url))) {
            _createAccountTextView.setVisibility(View.GONE);
        }

        _lostPasswordTextView = (TextView) _root.findViewById(R.id.splashscreen_layout_lostpassword_textview);
        _lostPasswordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchWebLink(getString(R.string.afdptek_public_login_forgot_password_url));
            }
        });
        if (TextUtils.isEmpty(getString(R.string.afdptek_public_login_forgot_password_url))) {
            _lostPasswordTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        _accountController.onStart();

        super.onStart();
    }

    @Override
    protected void onResume() {
        _accountController.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        _accountController.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // This activity is removed as listener before the controller's own onStop; nothing in this
        // class registers it again on a later onStart.
        _accountController.removeAccountControllerListener(this);
        _accountController.onStop();

        super.onStop();
    }

    private void validForm() {

        String loginText = _loginEditText.getText().toString();
        String passwordText = _passwordEditText.getText().toString();

        // Login is checked before password, so with both fields empty only the login error is
        // shown. Text is not trimmed, so a field holding only spaces passes.
        if (TextUtils.isEmpty(loginText)) {
            onErrorHappened(ConnectionErrorFactory.getInstance(KioskForcedLoginActivity.this).getError(ConnectionError.ConnectionErrorType.InvalidLoginError));
        } else if (TextUtils.isEmpty(passwordText)) {
            onErrorHappened(ConnectionErrorFactory.getInstance(KioskForcedLoginActivity.this).getError(ConnectionError.ConnectionErrorType.InvalidPasswordError));
        } else {
            lockInterface(true);

            // Config decides between linking or creating an account and linking an existing user
            // only; the form stays locked until a callback unlocks it or opens the main screen.
            if (AppConfig.isAccountCreationAllowed(this)) {
                _accountController.linkOrCreateAccount(loginText, passwordText, false);
            } else {
                _accountController.linkDeviceWithUser(loginText, passwordText, false);
            }
        }
    }

    private void launchWebLink(String url) {

        if ((!url.startsWith("http://")) && (!url.startsWith("https://"))) {
            url = "http://" + url;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        startActivity(intent);
    }

    private void startMainActivity() {
        Intent mainActivityIntent = new Intent(this, KioskMainTabActivity.class);
        // finish() comes before startActivity, so the login screen leaves the back stack and Back
        // from the main screen does not return here.
        finish();
        startActivity(mainActivityIntent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void lockInterface(boolean lock) {

        _spinnerViewSwitcher.setDisplayedChild(lock ? 0 : 1);

        // Block interaction on touched but use focusable mode instead of # enabled
        // layout effect
        _loginEditText.setFocusable(!lock);
        _passwordEditText.setFocusable(!lock);

        _loginEditText.setFocusableInTouchMode(!lock);
        _passwordEditText.setFocusableInTouchMode(!lock);

        _loginButton.setEnabled(!lock);
    }

    private void onErrorHappened(ConnectionError error) {
        // The form is unlocked before the dialog. No dialog is shown once the activity is
        // finishing.
        lockInterface(false);

        if (!isFinishing()) {
            DialogUtils.showSimpleDialog(KioskForcedLoginActivity.this, android.R.drawable.ic_dialog_alert, getString(R.string.afdpreaderengine_dialog_title_error),
                    error.getMessage(), null);
        }
    }

    @Override
    public void addAccountActionListener(AccountActionListener actionListener) {

    }

    @Override
    public void onAccountLinked(String linkResult, ConnectionError error) {

        // NoError opens the main screen, UserCancelNoError only unlocks the form, and every other
        // type goes to the error dialog. error is read without a null check, so it must be
        // non-null. While finishing, nothing happens and the form stays locked.
        if (!isFinishing()) {
            if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                startMainActivity();
            } else if ((error.getType() == ConnectionError.ConnectionErrorType.UserCancelNoError) || (error.getType() == ConnectionError.ConnectionErrorType.NoError)) {
                lockInterface(false);
            } else {
                onErrorHappened(error);
            }
        }
    }

    @Override
    public void onAccountUnlinked(ConnectionError error) {
        // A successful unlink does nothing here; only error results are shown.
        if (error.getType() != ConnectionError.ConnectionErrorType.NoError) {
            onErrorHappened(error);
        }
    }

    @Override
    public void showInfoDialog(int iconResByUser, String title, String message, DialogUtils.SimpleQuestionListener infoDialogListener) {

        // The question dialog uses the system alert icon and the app's yes and no labels, and
        // passes the user's answer to infoDialogListener.
        if (!isFinishing()) {
            DialogUtils.showSimpleQuestionDial(KioskForcedLoginActivity.this, android.R.drawable.ic_dialog_alert, title, message, getString(R.string.yes),
                    getString(R.string.no), infoDialogListener);
        }
    }
}
