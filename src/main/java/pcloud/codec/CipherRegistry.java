/*
 * Both static methods ignore their arguments and always throw UnsupportedOperationException, so
 * every caller gets that exception instead of a string. There is no other path through either
 * method, and the private constructor blocks instances.
 */
package pcloud.codec;

/**
 * Entry points the code calls to reveal a string it hides (the name of the secure-transfer
 * library). The decoding is deliberately not written here: both methods throw, so
 * SecSecureFileTransferClientUnitJNI fails to initialize and the secure-transfer paths do not
 * work (see README).
 */
public final class CipherRegistry {
    private CipherRegistry() {
    }

    public static String decryptWithKey(String s, char k1, char k2, char k3) {
        throw new UnsupportedOperationException("hidden string is not decoded");
    }

    public static String decryptWithIndex(String s, char k1, char k2) {
        throw new UnsupportedOperationException("hidden string is not decoded");
    }
}
