/*
 * Shows a splash view supplied by a subclass and hands off to the subclass's main screen once the
 * kiosk kit controller reports that it is ready, that an update succeeded, or that an error
 * happened. onCreate records the start time, builds the view and registers the activity as the
 * controller's listener, and the lifecycle calls are forwarded to the controller. Each start path
 * shown here funnels into forceStart, which detaches the listener, cancels the pending check and
 * calls startMainActivity; the _forceStartCalled flag keeps the callbacks from starting twice.
 */
package com.ralvavan.dp.kioskwidgets.utils;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskwidgets.initialize.KioskKitInitializedController;
import com.ralvavan.dp.kioskwidgets.initialize.KioskKitInitializedListener;
import com.ralvavan.utils.DialogUtils;

public abstract class SplashscreenActivity extends Activity implements KioskKitInitializedListener {
    /**
     * Uptime at creation in milliseconds; getTimeElapsed measures from it, so time in deep sleep
     * is not counted.
     */
    protected long _timeStarted;
    /**
     * Set once a start has been committed; the controller callbacks check it so startMainActivity
     * is not reached a second time through them.
     */
    protected boolean _forceStartCalled;
    private FrameLayout _rootLayout;
    protected KioskKitInitializedController _kioskKitInitializedController;

    /**
     * Posted on the root layout by startCheckDelayed; keeping a single instance lets
     * removeCallbacks cancel whichever check is pending.
     */
    private Runnable _checkRunnable = new Runnable() {
        @Override
        public void run() {
            checkCanStart();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _timeStarted = SystemClock.uptimeMillis();
        _forceStartCalled = false;

        // buildUI runs before the controller is obtained, so _rootLayout exists before any
        // callback can reach forceStart, which removes callbacks from it.
        buildUI();
        intialized();
    }

    protected void intialized() {
        _kioskKitInitializedController = KioskKitInitializedController.getInstance(this);
        _kioskKitInitializedController.setKioskKitInitializedListener(this);
    }

    protected void buildUI() {
        _rootLayout = new FrameLayout(this);
        _rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        View splashscreen = onCreateView();
        _rootLayout.addView(splashscreen);

        setContentView(_rootLayout);
    }

    protected abstract View onCreateView();

    protected abstract void startMainActivity();

    /**
     * Example: created at uptime 10000 ms and called at 12500 ms, this returns 2500.
     */
    public long getTimeElapsed() {
        return SystemClock.uptimeMillis() - _timeStarted;
    }

    /**
     * The base check starts unconditionally and reports true; a subclass can override it to wait
     * for its own conditions and re-post with startCheckDelayed.
     */
    protected boolean checkCanStart() {
        forceStart();
        return true;
    }

    /**
     * The listener is cleared first so no later controller callback reaches this activity after
     * the hand-off.
     */
    protected void forceStart() {
        _forceStartCalled = true;
        _kioskKitInitializedController.setKioskKitInitializedListener(null);
        removeStartCheck();
        startMainActivity();
    }

    protected void showDialogError(String message, Runnable action) {
        DialogUtils.showSimpleDialog(this, 0, "", message, action);
    }

    /**
     * Any pending delayed check is cancelled before running synchronously, so the check runs once
     * rather than twice.
     */
    public void startCheckImmediately() {
        _rootLayout.removeCallbacks(_checkRunnable);
        _checkRunnable.run();
    }

    /**
     * Replaces any earlier pending check, so repeated calls keep only the latest delay.
     */
    public void startCheckDelayed(long delay) {
        _rootLayout.removeCallbacks(_checkRunnable);
        _rootLayout.postDelayed(_checkRunnable, delay);
    }

    public void removeStartCheck() {
        _rootLayout.removeCallbacks(_checkRunnable);
    }

    /** ACTIVITY LIFECYCLE **/
    @Override
    protected void onStart() {
        super.onStart();

        _kioskKitInitializedController.onStart();
    }

    @Override
    protected void onResume() {
        _kioskKitInitializedController.onResume();

        super.onResume();
    }

    @Override
    protected void onPause() {
        _kioskKitInitializedController.onPause();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        _kioskKitInitializedController.setKioskKitInitializedListener(null);
        removeStartCheck();

        super.onDestroy();
    }

    /** KIOSKKITCONTROLLER **/

    @Override
    public void onKioskKitInitialized(boolean isDemo) {
        // Only a ready controller schedules the start, 5000 ms later on a separate Handler, so
        // removeStartCheck does not cancel it; the flag prevents a second start.
        if (_kioskKitInitializedController.isReady()) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!_forceStartCalled)
                        forceStart();
                }
            }, 5000);
        }
    }

    @Override
    public void onErrorKioskKitInitializedHappened(ConnectionError connectionError) {

        // A DemoEnable error shows its message with no dialog action and starts 4000 ms later; any
        // other error type starts at once.
        if (connectionError.getType() == ConnectionError.ConnectionErrorType.DemoEnable) {
            showDialogError(connectionError.getMessage(), null);

            if(!_forceStartCalled)
            {
                // The flag is set before the delay so the other callbacks skip their own start
                // meanwhile; the posted runnable then calls forceStart without checking it.
                _forceStartCalled = true;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        forceStart();
                    }
                }, 4000);
            }
        }
        else {
            if(!_forceStartCalled)
                forceStart();
        }
    }

    @Override
    public void onUpdateSucceed() {
        if(!_forceStartCalled)
            forceStart();
    }
}
