package com.ralvavan.dp.connection.listener.notification;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when the push subscription or its channels were sent.
 */
public interface OnNotificationSubscribedListener
{
	void onNotificationSubscribed(ConnectionError error);
}
