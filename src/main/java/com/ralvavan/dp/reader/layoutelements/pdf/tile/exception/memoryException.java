package com.ralvavan.dp.reader.layoutelements.pdf.tile.exception;

/** The PDF engine ran out of memory or could not read a file. */
public class memoryException extends Exception {
	private static final long serialVersionUID = 1L;

	public memoryException(String message) {
		super(message);
	}
}
