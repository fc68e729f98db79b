/*
 * Builds the shared frame for the kiosk's tabbed screens. Whatever content a subclass sets is
 * placed inside a background frame, and a full-window translucent glass pane is laid over the
 * window's decor view. That pane blocks touches and shows a spinner whenever the TouchLocker2
 * singleton reports a locked state. onCreate resets that singleton, registers this activity as its
 * listener and only then builds the containers. When a screen started with REQUEST_SETTINGS
 * returns, the activity checks again whether the account is still linked and may hand over to the
 * forced login screen.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.template.kiosk.common.AppConfig;
import com.ralvavan.dp.template.kiosk.common.TouchLocker2;

import tr.bimeks.bihaber.R;

/**
 * Implementing TouchLocker2.TouchLockListener is what lets lock changes show or hide the glass
 * pane.
 */
public abstract class KioskBaseActivity extends SherlockFragmentActivity implements TouchLocker2.TouchLockListener {

    private static final String LOG_TAG = "kioskBaseActivity";

    /**
     * Fixed id given to the glass pane so that a later setContentView call can find the pane it
     * added to the decor view and remove it before adding it again.
     */
    private final static int GLASSPANE_ID = 1033;

    public static final int SECTION_ID_STORE = 70;
    public static final int SECTION_ID_LIBRARY = 71;
    public static final int SECTION_ID_WEB = 72;
    public static final int SECTION_ID_SETTINGS = 75;
    public static final int SECTION_ID_CLIPPING = 76;
    public static final int SECTION_ID_ADD_FOLDER = 77;

    private LinearLayout _glassPaneLayout;
    private LinearLayout _interfaceContainer;
    private FrameLayout _globalContainer;

    protected int _currentTabID;
    /**
     * Request code that onActivityResult matches to run the account-linked check; results for any
     * other code skip that check.
     */
    public static final int REQUEST_SETTINGS = 67;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TouchLocker2.getInstance().reset();
        TouchLocker2.getInstance().setListener(this);
        // Must run before any subclass calls setContentView, because both overrides use the
        // containers created here.
        buildUI();
    }

    /**
     * Creates the outer background frame, the vertical inner container and the hidden glass pane,
     * but attaches none of them; setContentView(View) assembles them into the window.
     */
    public void buildUI() {

        _globalContainer = new FrameLayout(this);
        _globalContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _globalContainer.setBackgroundResource(R.drawable.afdptek_app_background_repeat);

        _interfaceContainer = new LinearLayout(this);
        _interfaceContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        _interfaceContainer.setOrientation(LinearLayout.VERTICAL);

        _glassPaneLayout = new LinearLayout(this);
        _glassPaneLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // An alpha of 150 out of 255 gives a translucent black veil, so the content stays dimly
        // visible while locked.
        _glassPaneLayout.setBackgroundColor(Color.argb(150, 0, 0, 0));
        _glassPaneLayout.setGravity(Gravity.CENTER);
        _glassPaneLayout.setId(GLASSPANE_ID);
        // Consuming every touch is what blocks the interface underneath while the pane is visible.
        _glassPaneLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Intercept all touch event
                return true;
            }
        });
        // Stays hidden until onTouchLockStateChanged(true) makes it visible.
        _glassPaneLayout.setVisibility(View.GONE);

        // The action bar shows the logo drawable in place of the title text.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setLogo(R.drawable.afdptek_actionbar_logo);
    }

    @Override
    public void setContentView(View view) {
        // Both containers are cleared first so the method can be called again: a view can have
        // only one parent, so the old content and the inner container are detached before being
        // added back.
        _interfaceContainer.removeAllViews();
        _interfaceContainer.addView(view);
        _globalContainer.removeAllViews();
        _globalContainer.addView(_interfaceContainer);
        super.setContentView(_globalContainer);

        // The pane is added last to the decor view, so it draws above everything already in the
        // window. A pane left by an earlier call is found by GLASSPANE_ID and removed first, which
        // keeps exactly one pane present.
        ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        View proxyView = decor.findViewById(GLASSPANE_ID);
        if (proxyView != null) {
            decor.removeView(proxyView);
        }
        decor.addView(_glassPaneLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(int resID) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null parent, the layout params on the resource's root view are not applied. This
        // path wraps only the inner container and attaches neither the background frame nor the
        // glass pane.
        View viewFromLayout = inflater.inflate(resID, null);

        _interfaceContainer.removeAllViews();
        _interfaceContainer.addView(viewFromLayout);
        super.setContentView(_interfaceContainer);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SETTINGS) {
            checkAccountUnlinked();
        }
    }

    /**
     * Redirects only when the config forces the login popup and KioskKitController reports no
     * linked account; otherwise it does nothing. finish() comes before startActivity, so this
     * screen leaves the back stack and the new screen fades in.
     */
    public void checkAccountUnlinked() {
        boolean isForcedPopupBehaviour = AppConfig.isLoginPopupForced(this);
        boolean isLinked = KioskKitController.getInstance(this).isLinked();
        if (isForcedPopupBehaviour && !isLinked) {
            // Opening the Login Popup as forced to start
            Intent forcedLogin = new Intent(this, KioskForcedLoginActivity.class);
            finish();
            startActivity(forcedLogin);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    public void onTouchLockStateChanged(final boolean state) {

        // post() runs the view changes on the UI thread, where views must be changed, whichever
        // thread delivered the callback.
        _glassPaneLayout.post(new Runnable() {

            @Override
            public void run() {
                if (state) {
                    // The pane is cleared and a fresh spinner added on every lock, so repeated
                    // locks never stack more than one spinner.
                    _glassPaneLayout.removeAllViews();
                    ProgressBar progressBar = new ProgressBar(KioskBaseActivity.this);
                    progressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    _glassPaneLayout.addView(progressBar);
                    _glassPaneLayout.setVisibility(View.VISIBLE);
                } else {
                    _glassPaneLayout.setVisibility(View.GONE);
                }
            }
        });
    }

}
