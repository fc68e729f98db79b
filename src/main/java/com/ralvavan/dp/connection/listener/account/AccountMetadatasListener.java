package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Gets the metadata of the account.
 */
public interface AccountMetadatasListener
{
	void onAccountMetadatasRetrieved(ConnectionError error, String metadatas);
}
