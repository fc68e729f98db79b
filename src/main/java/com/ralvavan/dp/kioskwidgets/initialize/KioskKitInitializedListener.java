package com.ralvavan.dp.kioskwidgets.initialize;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told how the start of the kiosk kit goes (see {@link KioskKitInitializedController}).
 */
public interface KioskKitInitializedListener {

    /** The kit is initialized and logged in; isDemo tells whether the portal reported demo mode. */
    public void onKioskKitInitialized(boolean isDemo);

    /** An error of the start: failed login, no connection, demo mode (DemoEnable)... */
    public void onErrorKioskKitInitializedHappened(ConnectionError connectionError);

    /** The issue list was updated from the portal after the login. */
    public void onUpdateSucceed();
}
