/*
 * Stateless hex encoder; toHexString is only another name for format.
 */
package com.bridatix.asp.util;

/**
 * Writes message digests as lowercase hex, two digits a byte.
 */
public final class DigestFormatter {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private DigestFormatter() {
	}

	public static String format(byte[] digest) {
		final char[] out = new char[digest.length * 2];
		for (int i = 0; i < digest.length; i++) {
			// The mask removes the sign bits that a negative byte keeps after the shift. Example:
			// byte 0xAB (-85) gives 'a' from the high nibble and 'b' from the low one.
			out[2 * i] = HEX[(digest[i] >> 4) & 0x0F];
			out[2 * i + 1] = HEX[digest[i] & 0x0F];
		}
		return new String(out);
	}

	public static String toHexString(byte[] digest) {
		return format(digest);
	}
}
