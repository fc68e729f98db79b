package com.ralvavan.dp.connection.exception;

/**
 * Thrown by ConnectionHelper when its certificate can't be found or read.
 */
public class CertificateNotFoundException extends RuntimeException
{
	public CertificateNotFoundException(String message)
	{
		super(message);
	}
}
