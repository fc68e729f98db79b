package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.ProductInfo;

import java.util.List;

/**
 * Gets the subscriptions of the user for a title.
 */
public interface UserSubscriptionsListener
{
	void onUserSubscriptionsFinished(String titleId, List<ProductInfo> products, ConnectionError error);
}
