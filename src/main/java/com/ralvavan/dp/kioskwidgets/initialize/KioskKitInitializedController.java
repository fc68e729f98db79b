/*
 * A single instance per process carries the kit's start from one splash screen to the next:
 * onStart asks the kit whether it is initialized, and the answer either repeats a finished login
 * to the current listener or asks the kit to connect. Kit events reach this object only between
 * onResume and onPause, while it is registered with the kit. The _ready and _demo flags outlive
 * each screen because the instance is shared, and a newly set listener replaces the old one.
 */
package com.ralvavan.dp.kioskwidgets.initialize;

import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.List;

/**
 * Starts the kiosk kit for a splash screen and tells its one listener how it goes: once the kit
 * is initialized it connects; the login, the issue list update that follows and the errors on the
 * way are handed on while the screen is resumed.
 */
public class KioskKitInitializedController implements KioskKitControllerListener, OnKioskKitInitializedListener {

    /**
     * Built by the first getInstance call; the contexts of later calls are ignored.
     */
    private static KioskKitInitializedController sInstance;

    private KioskKitController _kioskKitController;
    private KioskKitInitializedListener _listener;
    /**
     * Set by the first completed login and never cleared, so a later onStart reports the login
     * again instead of connecting.
     */
    private boolean _ready;
    /**
     * Set by a DemoEnable error; it reaches the listener only through a later onLoginCompleted, as
     * isDemo.
     */
    private boolean _demo;

    private KioskKitInitializedController(Context context) {
        _kioskKitController = KioskKitController.getInstance(context.getApplicationContext());
    }

    public static synchronized KioskKitInitializedController getInstance(Context context) {
        if (sInstance == null)
            sInstance = new KioskKitInitializedController(context);
        return sInstance;
    }

    public void setKioskKitInitializedListener(KioskKitInitializedListener listener) {
        _listener = listener;
    }

    /** True once the kit is logged in. */
    public boolean isReady() {
        return _ready;
    }

    public void onStart() {
        _kioskKitController.isInitialized(this);
    }

    public void onResume() {
        _kioskKitController.addKioskKitControllerListener(this);
    }

    public void onPause() {
        _kioskKitController.removeKioskKitControllerListener(this);
    }

    @Override
    public void onKioskKitInitialized(boolean initialized) {
        // The initialized flag is not read here: a kit already logged in is reported at once,
        // otherwise connect is asked for.
        if (_ready)
            onLoginCompleted(_kioskKitController);
        else
            _kioskKitController.connect();
    }

    @Override
    public void onLoginCompleted(KioskKitController controller) {
        // Set before notifying, so isReady already returns true inside the listener's callback.
        _ready = true;
        if (_listener != null)
            _listener.onKioskKitInitialized(_demo);
    }

    @Override
    public void onLoginFailed(KioskKitController controller, ConnectionError error) {
        if (_listener != null)
            _listener.onErrorKioskKitInitializedHappened(error);
    }

    @Override
    public void onIssueListUpdated(KioskKitController controller) {
        // Issue list updates that come before the first login, or while no listener is set, are
        // dropped.
        if (_ready && _listener != null)
            _listener.onUpdateSucceed();
    }

    @Override
    public void onIssueContentUpdated(KioskKitController controller, Issue issue) {
    }

    @Override
    public void onError(KioskKitController controller, ConnectionError error) {
        // The demo error is still forwarded, so a listener sees demo mode as an error now and as
        // isDemo at login.
        if (error.getType() == ConnectionError.ConnectionErrorType.DemoEnable)
            _demo = true;
        if (_listener != null)
            _listener.onErrorKioskKitInitializedHappened(error);
    }

    @Override
    public void canRemoveDataForIssue(List<Issue> issues) {
    }
}
