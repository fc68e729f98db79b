/*
 * Declares the single callback that hands back the featured items together with the request's
 * ConnectionError.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.FeaturedItem;

import java.util.List;

/**
 * Gets the featured items.
 */
public interface OnConnectionHelperFeaturedItemsListener
{
	void onGetFeaturedItems(List<FeaturedItem> featuredItems, ConnectionError error);
}
