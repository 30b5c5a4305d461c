/*
 * Hashes a string's UTF-8 bytes with SHA-256 and renders the 32-byte digest through
 * DigestFormatter, giving 64 lowercase hex characters.
 */
package com.bridatix.asp.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes of strings, as lowercase hex.
 */
public final class HashUtils {

	private HashUtils() {
	}

	/**
	 * SHA-256 of the UTF-8 bytes of value.
	 */
	public static String sha256(String value) throws NoSuchAlgorithmException {
		// A new MessageDigest is taken on every call, so no digest state is shared between calls
		// or threads.
		return DigestFormatter.format(MessageDigest.getInstance("SHA-256").digest(value.getBytes(Charset.forName("UTF-8"))));
	}
}
