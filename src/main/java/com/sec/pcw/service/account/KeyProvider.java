/*
 * Reads identifiers stored encrypted in the "pcw_preferece" preferences, decrypts them with
 * NativeCall, and falls back to live device ids when a preference is absent. It also formats
 * register ids of the form "prefix:value" by encrypting the part after the first colon.
 * getContentKey supplies the id behind AesCrypto's content key. The account receiver writes these
 * preferences on sign-in and removes them on sign-out.
 */
package com.sec.pcw.service.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.sec.pcw.server.NativeCall;
import com.sec.pcw.util.DeviceUtil;

public final class KeyProvider {
    public static String getContentKey(Context context) {
        String contentKey = null;
        SharedPreferences prefs = context.getSharedPreferences("pcw_preferece", Context.MODE_MULTI_PROCESS);
        contentKey = prefs.getString("contentKey", null);
        if (contentKey != null) {
            contentKey = NativeCall.decrypt(contentKey);
        }
        // The telephony device id is used only when the preference is absent or the native decrypt
        // returns null.
        return contentKey == null ? DeviceUtil.getTelephonyDeviceId(context) : contentKey;

    }

    public static String getRegisterId(Context context) {
        String registerId = null;
        SharedPreferences prefs = context.getSharedPreferences("pcw_preferece", Context.MODE_MULTI_PROCESS);
        registerId = prefs.getString("registerID", null);
        if (registerId != null) {
            registerId = NativeCall.decrypt(registerId);
        }
        return registerId == null ? DeviceUtil.getDeviceIdForContext(context) : registerId;
    }

    /**
     * For a null input, the stored register id is used. Otherwise "acct:123" becomes "acct:" plus
     * the encrypted "123". For "a:b:c", the parts after the second one are dropped, giving "a:"
     * plus the encrypted "b". Input with no colon, or nothing after it ("a:" splits into one
     * part), returns "ERROR".
     */
    public static String normalizeKey(Context context, String registerId) {
        String result = "ERROR";

        if(registerId == null) {
            result = getNormalizedRegisterId(context);
        } else {
            String[] separated;
            if (registerId.contains(":")) {
                separated = registerId.split(":");
                if (separated != null && separated.length >= 2) {
                    result = separated[0] + ":" + NativeCall.encrypt(separated[1]);
                }
            }
        }

        return result;
    }

    /**
     * Applies the same split-and-encrypt rule as normalizeKey to the value from getRegisterId,
     * returning "ERROR" when no second part exists.
     */
    public static String getNormalizedRegisterId(Context context) {
        String registerId = getRegisterId(context);

        String result = "ERROR";

        if (registerId.contains(":")) {
            String[] separated = registerId.split(":");
            if (separated != null && separated.length >= 2) {
                result = separated[0] + ":" + NativeCall.encrypt(separated[1]);
            }
        } else {
            result = "ERROR";
        }
        return result;
    }
}
