package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when the device was unlinked from its account.
 */
public interface OnAccountUnlinkedListener
{
	void onAccountUnlinked(ConnectionError error);
}
