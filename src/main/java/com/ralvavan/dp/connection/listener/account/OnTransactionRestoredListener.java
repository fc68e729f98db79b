package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when a store transaction was restored.
 */
public interface OnTransactionRestoredListener
{
	void onTransactionRestored(ConnectionError error, String payload);
}
