package com.ralvavan.dp.reader.layoutelements.pdf.tile.exception;

/** The PDF engine is in a state where the call cannot run. */
public class statusException extends Exception {
	private static final long serialVersionUID = 1L;

	public statusException(String message) {
		super(message);
	}
}
