package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when a subscription was added to the account.
 */
public interface OnSubscriptionAddedListener
{
	void onSubscriptionAdded(String titleId, String productId, ConnectionError error, String requestId);
}
