package com.ralvavan.dp.connection.listener.notification;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when the push subscription was removed.
 */
public interface OnNotificationUnsubscribedListener
{
	void onNotificationUnsubscribed(ConnectionError error);
}
