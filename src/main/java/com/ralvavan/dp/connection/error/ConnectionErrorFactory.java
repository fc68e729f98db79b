package com.ralvavan.dp.connection.error;

import android.content.Context;

/**
 * Makes a new ConnectionError for each call, with its message from the string resource
 * "dp_connection_error_" + the type name (res/values/strings_connection.xml).
 */
public final class ConnectionErrorFactory
{
	private static ConnectionErrorFactory sInstance;

	private final Context _context;

	private ConnectionErrorFactory(Context context)
	{
		_context = context.getApplicationContext();
	}

	public static synchronized ConnectionErrorFactory getInstance(Context context)
	{
		if (sInstance == null)
			sInstance = new ConnectionErrorFactory(context);
		return sInstance;
	}

	public ConnectionError getError(ConnectionError.ConnectionErrorType type)
	{
		int id = _context.getResources().getIdentifier("dp_connection_error_" + type.name(), "string", _context.getPackageName());
		return new ConnectionError(type, id != 0 ? _context.getString(id) : type.name());
	}
}
