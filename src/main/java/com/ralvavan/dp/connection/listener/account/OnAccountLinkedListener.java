package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when the device was linked to an account.
 */
public interface OnAccountLinkedListener
{
	void onAccountLinked(ConnectionError error);
}
