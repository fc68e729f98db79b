/*
 * Drives account linking for a UI through the kit controller. linkOrCreateAccount stores the
 * credentials and starts a look-up. The look-up answer either links at once or creates the account
 * first, and the creation answer links or reports the failure. The pending login is the shared
 * marker: it is set only while that chain runs and cleared before linking, so answers arriving
 * with no pending request are ignored. Link and unlink results from the kit are forwarded to every
 * registered listener.
 */
package com.ralvavan.dp.kioskwidgets.account;

import android.content.Context;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Links the device with a user account, creating the account first when asked to and none exists,
 * and reports the result to its listeners. KioskKit events are received between onResume and
 * onPause.
 */
public class AccountController extends KioskController implements AccountActionListener, KioskKitConnectionListener {

    /**
     * Copy-on-write lets a listener remove itself during a notification loop without a
     * ConcurrentModificationException.
     */
    protected CopyOnWriteArrayList<AccountControllerListener> _listeners = new CopyOnWriteArrayList<AccountControllerListener>();

    /** Login and password of a pending linkOrCreateAccount, kept until the look-up answers. */
    private String _pendingLogin;
    /**
     * Password and type are not cleared after linking; only the login serves as the pending
     * marker.
     */
    private String _pendingPassword;
    private ConnectionHelper.AccountConnectionType _pendingType;

    public AccountController(Context context) {
        super(context);
    }

    /**
     * The contains check keeps repeated initialize calls from registering a listener twice, which
     * would otherwise double every callback.
     */
    public void initialize(AccountControllerListener listener, KioskDialogListener kioskDialogListener) {
        listener.addAccountActionListener(this);
        if (!_listeners.contains(listener))
            _listeners.add(listener);
        setKioskDialogListener(kioskDialogListener);
    }

    public void removeAccountControllerListener(AccountControllerListener listener) {
        _listeners.remove(listener);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onResume() {
        _kkController.addKioskKitConnectionListener(this);
    }

    @Override
    public void onPause() {
        _kkController.removeKioskKitConnectionListener(this);
    }

    /**
     * Looks the login up: an existing account is linked, otherwise it is created and linked.
     */
    public void linkOrCreateAccount(String login, String password, boolean isFacebook) {
        _pendingLogin = login;
        _pendingPassword = password;
        // The type is computed once so that the look-up, creation and link steps all use the same
        // connection type.
        _pendingType = connectionType(isFacebook);
        _kkController.lookUpUserAccount(login, _pendingType);
    }

    public void linkDeviceWithUser(String login, String password, boolean isFacebook) {
        _kkController.linkDeviceWithUser(login, password, connectionType(isFacebook));
    }

    private static ConnectionHelper.AccountConnectionType connectionType(boolean isFacebook) {
        // Logins that are not Facebook pass a null type.
        return isFacebook ? ConnectionHelper.AccountConnectionType.FacebookType : null;
    }

    @Override
    public void onAccountFounded(KioskKitController kkController, boolean found) {
        // No pending request means this answer belongs to a look-up started elsewhere, so it is
        // dropped.
        if (_pendingLogin == null)
            return;
        if (found) {
            linkPending();
        } else {
            _kkController.createUserAccount(_pendingLogin, _pendingPassword, _pendingType, true);
        }
    }

    @Override
    public void onAccountCreated(KioskKitController kkController, ConnectionError error) {
        if (_pendingLogin == null)
            return;
        // The error is read without a null check, so the kit must always pass an error object.
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            linkPending();
        } else {
            // The marker is cleared before listeners run, so a listener that starts a new
            // linkOrCreateAccount keeps its own pending state. A null login is reported because
            // nothing was linked.
            _pendingLogin = null;
            for (AccountControllerListener l : _listeners)
                l.onAccountLinked(null, error);
        }
    }

    private void linkPending() {
        String login = _pendingLogin;
        // Clearing the marker before linking stops a repeated look-up or creation answer from
        // starting a second link.
        _pendingLogin = null;
        _kkController.linkDeviceWithUser(login, _pendingPassword, _pendingType);
    }

    @Override
    public void onAccountLinked(KioskKitController kkController, String login, ConnectionError error) {
        // Results of direct linkDeviceWithUser calls are forwarded here too, with the login the
        // kit reports.
        for (AccountControllerListener l : _listeners)
            l.onAccountLinked(login, error);
    }

    @Override
    public void onAccountUnlinked(KioskKitController kkController, ConnectionError error) {
        for (AccountControllerListener l : _listeners)
            l.onAccountUnlinked(error);
    }
}
