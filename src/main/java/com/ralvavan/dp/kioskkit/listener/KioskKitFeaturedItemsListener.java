package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.FeaturedItem;

import java.util.List;

/**
 * Receives the featured items of a key and resource.
 */
public interface KioskKitFeaturedItemsListener {
	void onFeaturedItemsRetrieved(List<FeaturedItem> featuredItems, String key, String resourceId, ConnectionError error);
}
