/*
 * Callbacks of an AccountController: it first hands itself to the UI as action listener, then
 * reports link and unlink results.
 */
package com.ralvavan.dp.kioskwidgets.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * An account UI driven by an AccountController.
 */
public interface AccountControllerListener {

    public void addAccountActionListener(AccountActionListener actionListener);

    public void onAccountLinked(String linkResult, ConnectionError error);

    public void onAccountUnlinked(ConnectionError error);
}
