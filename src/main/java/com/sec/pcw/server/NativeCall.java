package com.sec.pcw.server;

import android.os.Build;

import com.sec.pcw.util.DebugLog;

/**
 * Wraps the native AES routines. The Java wrappers serialize calls through one lock and turn
 * failures into the string "ERROR" instead of throwing.
 */
public class NativeCall {
	private static final String NATIVE_LOG_TAG = "mfl_slpf_NativeCall";
    public static boolean DEBUG_MODE = false;

    static {
        // A failed load is logged and not rethrown, so the class still initializes. Later native
        // calls then throw UnsatisfiedLinkError, which encrypt and decrypt map to "ERROR".
        try {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                System.loadLibrary("SLPF_security");
            } else {
                System.loadLibrary("SLPF_security");
            }
            DebugLog.logVerbose(NATIVE_LOG_TAG, "SLPF_security loaded");
        } catch (UnsatisfiedLinkError e) {
            DebugLog.logErrorWithThrowable(NATIVE_LOG_TAG, "::could not load Security library: " + e.getMessage(), e);
        }
    }

    private static void debugLog(String string) {
        if (DEBUG_MODE)
            DebugLog.logVerbose(NATIVE_LOG_TAG, string);
    }

    /**
     * Shared by encrypt and decrypt, so at most one native call runs at a time across both.
     */
    private static final Object lock = new Object();

    /**
     * Returns null for null input, "ERROR" on failure, and the cipher text otherwise. Callers can
     * only detect failure by comparing the result with "ERROR".
     */
    public static String encrypt(String plainText) {

        String result = null;
        try {
            synchronized (lock) {
                if (plainText != null) {
                    result = NativeCall.encryptAESUrl(plainText);
                }
            }
        } catch (java.lang.UnsatisfiedLinkError e) {
            result = "ERROR";
            e.printStackTrace();
        } catch (Exception e) {
            result = "ERROR";
            DebugLog.logErrorWithThrowable(NATIVE_LOG_TAG, "::could not encrypt " + e.getMessage(), e);
        }

        // Plain text and cipher text are key material and are not written to the log.
        debugLog("::encryptNativeAESUrl() failed:" + "ERROR".equals(result));

        return result;
    }


    /**
     * This is the method to get the decrypted string content
     *
     * @param cipherText encrypted string
     * @return "ERROR" on failure, null for null input and the decrypted string on success
     */
    public static String decrypt(String cipherText) {

        String result = null;

        try {
            synchronized (lock) {
                if (cipherText != null) {
                    result = NativeCall.decryptAESUrl(cipherText);
                }
            }
        } catch (java.lang.UnsatisfiedLinkError e) {
            result = "ERROR";
            e.printStackTrace();

        } catch (Exception e) {
            result = "ERROR";
            DebugLog.logErrorWithThrowable(NATIVE_LOG_TAG, "::could not decrypt " + e.getMessage(), e);
        }

        // Cipher text and plain text are key material and are not written to the log.
        debugLog("::decryptNativeAESUrl() failed:" + "ERROR".equals(result));

        return result;
    }

    public static native String encryptAES(String plainText);

    public static native String decryptAES(String cipherText);

    public native static String encryptAESUrl(String plainText);

    public native static String decryptAESUrl(String cipherText);
}
