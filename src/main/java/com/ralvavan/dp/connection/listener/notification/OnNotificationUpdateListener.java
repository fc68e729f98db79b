package com.ralvavan.dp.connection.listener.notification;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when the push location was updated.
 */
public interface OnNotificationUpdateListener
{
	void onNotificationUpdate(ConnectionError error);
}
