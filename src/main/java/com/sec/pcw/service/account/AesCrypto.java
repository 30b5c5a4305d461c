/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS5 padding, a fixed IV and Base64 text
 * for the cipher side. Each public call first derives two keys: a content key from
 * KeyProvider.getContentKey, and a candidate key from the "candidateKey" preference or the
 * device's exceptional id. Each key is made by hashing a seed prefix plus the id with MD5 and
 * Base64-encoding the digest. Decryption tries the content key and, after any exception, retries
 * with the candidate key. Failures are logged when the log level allows and then rethrown to the
 * caller.
 */
package com.sec.pcw.service.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.hybrid.signin.Base64Codec;
import com.sec.pcw.server.NativeCall;
import com.sec.pcw.util.DebugLog;
import com.sec.pcw.util.DeviceUtil;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCrypto {

    /**
     * Shared by every encrypt and decrypt call; changing these bytes makes the first block of
     * already stored cipher text decrypt wrongly.
     */
    private static final byte[] iv = new byte[]{62, (byte) 0xb5, 1, 69, (byte) 0xe4, (byte) 0xf8, 117, 63, 8, (byte) 0x9d, (byte) 0x9f, 87, 59, 99, (byte) 0xef, 75};
    /**
     * Errors are logged only when this level's value is at most Log.ERROR; it is set once here and
     * never reassigned.
     */
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;


    /**
     * This is the method to get the decrypted string content
     *
     * @return the decrypted string; throws on failure
     */
    public static String decrypt(Context context, String cipherText) throws Exception {

        try {
            // Both keys are derived before any decryption, so if either derivation throws, the
            // call fails even when the content key alone would have worked.
            return decryptOrFallback(generateContentKey(context), generateCandidateKey(context), cipherText);

        } catch (Exception e) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logErrorWithThrowable("mfl_slpf_AESCrypto", "::decryptAES:", e);
            }
            throw e;
        }
    }

    /**
     * Second and last attempt in decryptOrFallback: Base64-decodes the input, decrypts with the
     * fixed IV and reads the bytes as UTF-8. Any failure here, such as a padding error from a
     * wrong key, is logged and rethrown to the public caller.
     */
    private static String decryptWithKey(String key, String cipherText) throws Exception {
        try {
            byte[] encryptedBytes = Base64Codec.decode(cipherText.getBytes("UTF-8"));

            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES/CBC/PKCS5Padding");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);

            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);

            return new String(decryptedBytes, "UTF-8");

        } catch (Exception e) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logErrorWithThrowable("mfl_slpf_AESCrypto", "::decryptAES:", e);
            }
            throw e;
        }

    }


    /**
     * Any exception from the content-key attempt triggers the retry with candidateKey, whether it
     * comes from bad Base64, an unusable key length or a padding error. An exception from the
     * retry is not caught here.
     */
    private static String decryptOrFallback(String key, String candidateKey, String cipherText) throws Exception {
        String result = null;
        try {
            byte[] encryptedBytes = Base64Codec.decode(cipherText.getBytes("UTF-8"));

            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES/CBC/PKCS5Padding");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);

            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);

            result = new String(decryptedBytes, "UTF-8");

        } catch (Exception e) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logErrorWithThrowable("mfl_slpf_AESCrypto", "::decryptAES:", e);
            }
            result = decryptWithKey(candidateKey, cipherText);
        }
        return result;

    }

    /**
     * Derives both keys the same way as decrypt and delegates to encryptOrFallback; exceptions are
     * logged and rethrown unchanged.
     */
    public static String encrypt(Context context, String plainText) throws Exception {
        try {
            return encryptOrFallback(generateContentKey(context), generateCandidateKey(context), plainText);
        } catch (Exception e) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logErrorWithThrowable("mfl_slpf_AESCrypto", "::encryptAES:", e);
            }
            throw e;
        }

    }


    private static String encryptOrFallback(String key, String candidateKey, String plainText)
            throws Exception {
        String result = null;
        try {

            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES/CBC/PKCS5Padding");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);


            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
            // The plain text is encoded as UTF-8 before encryption, matching the UTF-8 decoding
            // done on decryption.
            byte[] cipherBytes =cipher.doFinal(plainText.getBytes("UTF-8"));

            byte[] encryptedBytes = Base64Codec.encode(cipherBytes);

            // If the encoder returns null, result stays null and null is returned without an
            // exception.
            if (encryptedBytes != null)
                result = new String(encryptedBytes, "UTF-8");

        } catch (Exception e) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logErrorWithThrowable("mfl_slpf_AESCrypto", "::encryptAES:", e);
            }
            result = decryptWithKey(candidateKey, plainText);
        }
        return result;

    }

    /**
     * Hashes the prefix plus the content key: for a content key "X", MD5 runs over
     * "CONTENT_ENCRYPT_KEY_SEED_TEXTX". With standard Base64 and no line breaks, the 16-byte
     * digest becomes 24 characters, which gives a 24-byte AES key. If KeyProvider returns null,
     * Java concatenation hashes the prefix followed by the text "null".
     */
    private static String generateContentKey(Context context) throws Exception {
        String result = null;
        try {
            String contentKey = KeyProvider.getContentKey(context);
            String keyText = "CONTENT_ENCRYPT_KEY_SEED_TEXT" + contentKey;
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(keyText.getBytes("UTF-8"));
            byte[] ab = Base64Codec.encode(messageDigest.digest());

            if (ab != null) {
                result = new String(ab, "UTF-8");
            }
        } catch (Exception e) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logErrorWithThrowable("mfl_slpf_AESCrypto", "::generateContentKey:", e);
            }
            throw e;
        }
        return result;
    }

    private static String generateCandidateKey(Context context) throws Exception {
        String result = null;
        try {
            String contentKey =null;
            // MODE_MULTI_PROCESS makes Android reload the file when it has changed on disk, so
            // values committed by the account receiver in another process are seen.
            SharedPreferences prefs = context.getSharedPreferences("pcw_preferece", Context.MODE_MULTI_PROCESS);
            contentKey = prefs.getString("candidateKey", null);
            if (contentKey != null) {
                contentKey = NativeCall.decrypt(contentKey);
            }
            // The exceptional id is used only when the preference is missing or the native decrypt
            // returns null. The seed and hashing match generateContentKey, so decryption works
            // only if the same id was used when the data was encrypted.
            contentKey = contentKey == null ? DeviceUtil.getExceptionalId(context) : contentKey;

            String keyText = "CONTENT_ENCRYPT_KEY_SEED_TEXT" + contentKey;

            MessageDigest messageDigest;
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(keyText.getBytes("UTF-8"));

            byte[] ab = Base64Codec.encode(messageDigest.digest());

            if (ab != null) {
                result = new String(ab, "UTF-8");
            }
        } catch (Exception e) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logErrorWithThrowable("mfl_slpf_AESCrypto", "::generateCandidateKey:", e);
            }
            throw e;
        }
        return result;
    }

}
