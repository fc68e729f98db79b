package com.ralvavan.dp.reader.layoutelements.pdf.tile.exception;

/** A progressive PDF engine job paused before its end. */
public class toBeContinuedException extends Exception {
	private static final long serialVersionUID = 1L;

	public toBeContinuedException(String message) {
		super(message);
	}
}
