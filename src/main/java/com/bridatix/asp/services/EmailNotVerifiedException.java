/*
 * Exception with a fixed message. Because it extends ConnectException, it can be thrown wherever a
 * connection failure is declared, and callers tell it apart only by its type.
 */
package com.bridatix.asp.services;

import java.net.ConnectException;

/**
 * The storage gateway refused a token because the account's e-mail address is not verified yet
 * (error code 21114). It passes through the gateway calls' ConnectException clause.
 */
public class EmailNotVerifiedException extends ConnectException {
	private static final long serialVersionUID = 1L;

	public EmailNotVerifiedException() {
		super("E-mail address not verified");
	}
}
