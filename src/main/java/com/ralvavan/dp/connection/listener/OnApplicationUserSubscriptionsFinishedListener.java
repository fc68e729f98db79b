package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.ProductInfo;

import java.util.List;

/**
 * Gets the subscriptions of the user in the whole application.
 */
public interface OnApplicationUserSubscriptionsFinishedListener
{
	void onApplicationUserSubscriptionsFinished(List<ProductInfo> products, ConnectionError error);
}
