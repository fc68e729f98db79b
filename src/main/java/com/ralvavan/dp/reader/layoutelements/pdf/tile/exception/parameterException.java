package com.ralvavan.dp.reader.layoutelements.pdf.tile.exception;

/** A handle or value given to the PDF engine is not valid. */
public class parameterException extends Exception {
	private static final long serialVersionUID = 1L;

	public parameterException(String message) {
		super(message);
	}
}
