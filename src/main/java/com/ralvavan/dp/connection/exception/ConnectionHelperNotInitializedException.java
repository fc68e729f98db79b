package com.ralvavan.dp.connection.exception;

/**
 * Thrown by ConnectionHelper when it is used before its certificate was read.
 */
public class ConnectionHelperNotInitializedException extends RuntimeException
{
	public ConnectionHelperNotInitializedException(String message)
	{
		super(message);
	}
}
