package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told whether an account exists.
 */
public interface LookUpAccountListener
{
	void onLookUpAccountFinished(ConnectionError error);
}
