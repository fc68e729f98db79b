package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when a session (hello) or its setup data request ends.
 */
public interface OnConnectionEstablishedListener
{
	void onConnectionEtablished(ConnectionError error);
}
