package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when the purchases of the account were reset.
 */
public interface ResetPurchasesListener
{
	void onResetPurchasesWithError(ConnectionError error);
}
