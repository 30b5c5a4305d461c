/*
 * Static Base64 helpers over android.util.Base64: encode uses NO_WRAP, so its output has no line
 * breaks, while decode uses DEFAULT, which accepts input with or without them.
 */
package com.sec.pcw.hybrid.signin;

import android.util.Base64;

/**
 * Base64 without line breaks, so an encoded digest can be used directly as key text.
 */
public final class Base64Codec {
    private Base64Codec() {
    }

    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }

    /**
     * Throws IllegalArgumentException on text that is not Base64.
     */
    public static byte[] decode(byte[] data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
