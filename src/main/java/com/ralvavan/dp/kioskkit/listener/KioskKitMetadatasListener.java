package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Receives the metadatas of the linked account.
 */
public interface KioskKitMetadatasListener {
	void onMetadatasRetrieved(String metadatas, ConnectionError error);
}
