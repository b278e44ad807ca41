package org.test.flashtest.archive.java.lib.tools.zip.encrypted;

import java.io.IOException;

/**
 * The password given for an encrypted zip entry is missing or wrong.
 */
public class PasswordException extends IOException {

	private static final long serialVersionUID = 1L;

	public PasswordException(String message) {
		super(message);
	}
}
