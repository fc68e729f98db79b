package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when an account was created.
 */
public interface OnAccountCreationListener
{
	void onAccountCreationFinished(ConnectionError error);
}
