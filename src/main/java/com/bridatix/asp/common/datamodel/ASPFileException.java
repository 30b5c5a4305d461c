/*
 * An IOException that also carries an integer error code, so callers can compare it with
 * ERROR_NO_ACCESS or ERROR_RESTRICTED instead of parsing the message.
 */
package com.bridatix.asp.common.datamodel;

import java.io.IOException;

public class ASPFileException extends IOException {
	public static final int ERROR_NO_ACCESS = 1;
	public static final int ERROR_RESTRICTED = 2;

	private static final long serialVersionUID = 7818375828146090156L;

	private final int mErrorCode;

	public ASPFileException(String message, int errorCode) {
		super(message);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
