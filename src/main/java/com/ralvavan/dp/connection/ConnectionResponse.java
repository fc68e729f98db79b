package com.ralvavan.dp.connection;

import com.ralvavan.dp.connection.error.ConnectionError;

import java.util.HashMap;

/**
 * The outcome of one portal request: its error, the answer data (sealed and opened) and the request URL.
 */
public final class ConnectionResponse
{
	private ConnectionError _connectionError;
	private HashMap<String, Object> _encryptedDataMap;
	private HashMap<String, Object> _decryptedDataMap;
	private String _urlRequest;

	public ConnectionError getConnectionError()
	{
		return _connectionError;
	}

	public void setConnectionError(ConnectionError connectionError)
	{
		_connectionError = connectionError;
	}

	/** The opened answer data, null when the request failed. */
	public HashMap<String, Object> getDataMap()
	{
		return _decryptedDataMap;
	}

	public void setEncryptedDataMap(HashMap<String, Object> encryptedDataMap)
	{
		_encryptedDataMap = encryptedDataMap;
	}

	public void setDecryptedDataMap(HashMap<String, Object> decryptedDataMap)
	{
		_decryptedDataMap = decryptedDataMap;
	}

	public String getURLRequest()
	{
		return _urlRequest;
	}

	public void setURLRequest(String urlRequest)
	{
		_urlRequest = urlRequest;
	}
}
