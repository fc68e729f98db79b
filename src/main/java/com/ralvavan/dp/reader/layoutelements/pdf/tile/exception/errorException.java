package com.ralvavan.dp.reader.layoutelements.pdf.tile.exception;

/** The PDF engine failed on a call. */
public class errorException extends Exception {
	private static final long serialVersionUID = 1L;

	public errorException(String message) {
		super(message);
	}
}
