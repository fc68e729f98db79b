package com.ralvavan.dp.reader.layoutelements.pdf.tile.exception;

/** The PDF engine refused its licence (unlock). */
public class invalidLicenseException extends Exception {
	private static final long serialVersionUID = 1L;

	public invalidLicenseException(String message) {
		super(message);
	}
}
