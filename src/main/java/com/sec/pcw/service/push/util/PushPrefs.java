/*
 * Keeps the push module's settings in the shared-preferences file "asp_push_pref_15", which every
 * read and write here opens with MODE_MULTI_PROCESS. Registration ids and the MG-registered flag
 * are stored per push type, under keys that start with the push type string. The backoff keys
 * cleared here are the ones PushUtil reads and doubles when it schedules retries. Account names go
 * through NativeCall on the way in and on the way out, and push_state holds bit flags that are
 * changed with OR and AND-NOT. Each writer returns the boolean from CacheDirectoryUtils.
 */
package com.sec.pcw.service.push.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bridatix.asp.util.CacheDirectoryUtils;
import com.sec.pcw.server.NativeCall;

/***********************************************
 * Shared preference class to manage push common preference.
 ***********************************************/
public final class PushPrefs {

    /**
     * @param context A context object
     * @param pushType Push type (Ex. SPP, GCM)
     * @return the registration id from shared preferences. If no registration id is saved, an
     *         empty string will be returned instead.
     */
    public static String getRegistration(final Context context, final String pushType) {
        // The key is the push type followed by "registration", so "SPP" reads "SPPregistration"
        // and a null pushType reads "nullregistration". An absent key gives "".
        return context.getSharedPreferences("asp_push_pref_15", Context.MODE_MULTI_PROCESS).getString(
                pushType + "registration", "");
    }

    /**
     * Saves the registration id on shared prefs.
     */
    public static boolean saveRegistration(final Context context, final String pushRegistration, final String pushType) {
        final SharedPreferences.Editor editor = context.getSharedPreferences("asp_push_pref_15",
                Context.MODE_MULTI_PROCESS).edit();
        // The key is built the same way as in getRegistration, so save, get, has and remove always
        // agree on one key for a given push type.
        editor.putString(pushType + "registration", pushRegistration);
        // The result of commitEditor is passed back to the caller unchanged. The commit runs here,
        // not in the background, because the registration request reads the id right after.
        return CacheDirectoryUtils.commitEditor(editor);
    }

    /**
     * Removes the registration id from the shared preferences.
     */
    public static boolean removeRegistration(final Context context, final String pushType) {
        final SharedPreferences.Editor editor = context.getSharedPreferences("asp_push_pref_15",
                Context.MODE_MULTI_PROCESS).edit();
        editor.remove(pushType + "registration");
        // Removal goes through commitAsync, unlike saveRegistration, and its result is returned as
        // is.
        return CacheDirectoryUtils.commitAsync(editor);
    }

    public static boolean hasRegistration(final Context context, final String pushType) {
        // An id saved as the empty string counts as not registered, the same as a missing key.
        return !getRegistration(context, pushType).equals("");
    }

    /**
     * Removes the c2dm backoff value from the shared preferences.
     */
    public static boolean clearC2dmBackoff(final Context context) {
        // Each clear removes its key rather than writing a value, so the next reader falls back to
        // its own default.
        final SharedPreferences.Editor editor = context.getSharedPreferences("asp_push_pref_15", Context.MODE_MULTI_PROCESS).edit();
        editor.remove("c2dm_backoff");
        return CacheDirectoryUtils.commitAsync(editor);
    }

    public static boolean clearGcmBackoff(final Context context) {
        final SharedPreferences.Editor editor = context.getSharedPreferences("asp_push_pref_15", Context.MODE_MULTI_PROCESS).edit();
        editor.remove("gcm_backoff");
        return CacheDirectoryUtils.commitAsync(editor);
    }

    /**
     * Removes the spp backoff value from the shared preferences.
     */
    public static boolean clearSppBackoff(final Context context) {
        final SharedPreferences.Editor editor = context.getSharedPreferences("asp_push_pref_15", Context.MODE_MULTI_PROCESS).edit();
        editor.remove("spp_backoff");
        return CacheDirectoryUtils.commitAsync(editor);
    }

    /**
     * Removes the http backoff value from the shared preferences.
     */
    public static boolean clearHttpBackoff(final Context context) {
        final SharedPreferences.Editor editor = context.getSharedPreferences("asp_push_pref_15", Context.MODE_MULTI_PROCESS).edit();
        // PushUtil.retryHttpsRequest reads "http_backoff" with a default of 1000, so after this
        // the next HTTP retry waits 1000 ms and the doubling starts again from there.
        editor.remove("http_backoff");
        return CacheDirectoryUtils.commitAsync(editor);
    }

    /**
     * Removes the token backoff value from the shared preferences.
     */
    public static boolean clearTokenBackoff(final Context context) {
        final SharedPreferences.Editor editor = context.getSharedPreferences("asp_push_pref_15", Context.MODE_MULTI_PROCESS).edit();
        // The capital T matches the key that PushUtil.retryTokenRequest reads, whose default is
        // also 1000 ms.
        editor.remove("Token_backoff");
        return CacheDirectoryUtils.commitAsync(editor);
    }

    public static String getSamsungAccount(final Context context) {
        // A missing key passes "" to decodeAccount, and if decoding throws, "" is returned
        // instead.
        return decodeAccount(context.getSharedPreferences("asp_push_pref_15", Context.MODE_MULTI_PROCESS).getString(
                "samsung_account", ""));
    }

    public static boolean setSamsungAccount(final Context context, final String account) {
        final SharedPreferences.Editor editor = context.getSharedPreferences("asp_push_pref_15", Context.MODE_MULTI_PROCESS).edit();
        // The account is stored encoded. If encoding throws, "" is stored in its place.
        editor.putString("samsung_account", encodeAccount(account));
        return CacheDirectoryUtils.commitAsync(editor);
    }

    public static String getGoogleAccount(final Context context) {
        return decodeAccount(context.getSharedPreferences("asp_push_pref_15",
                Context.MODE_MULTI_PROCESS).getString("google_account", ""));
    }

    public static boolean setGoogleAccount(final Context context, final String account) {
        final SharedPreferences.Editor editor = context.getSharedPreferences("asp_push_pref_15",
                Context.MODE_MULTI_PROCESS).edit();
        editor.putString("google_account", encodeAccount(account));
        return CacheDirectoryUtils.commitAsync(editor);
    }

    public static boolean clearGoogleAccount (final Context context) {
        final SharedPreferences.Editor editor = context.getSharedPreferences("asp_push_pref_15",
                Context.MODE_MULTI_PROCESS).edit();
        editor.remove("google_account");
        return CacheDirectoryUtils.commitAsync(editor);
    }

    public static int getPushState(final Context context) {
        // A bit set of push states, which reads as 0 when it has never been written.
        return context.getSharedPreferences("asp_push_pref_15", Context.MODE_MULTI_PROCESS).getInt("push_state", 0);
    }

    private static boolean setPushState(final Context context, final int pushState) {
        final SharedPreferences.Editor editor = context.getSharedPreferences("asp_push_pref_15", Context.MODE_MULTI_PROCESS).edit();
        editor.putInt("push_state", pushState);
        return CacheDirectoryUtils.commitAsync(editor);
    }

    public static boolean addPushState (final Context context, final int pushState) {
        final int curState = getPushState(context);
        // OR sets the given bits and keeps the rest. For example, state 5 (101) plus 2 (010) gives
        // 7 (111), and adding bits that are already set writes the same value again.
        return setPushState(context, (curState | pushState));
    }

    public static boolean removePushState (final Context context, final int pushState) {
        final int curState = getPushState(context);
        // AND with the complement clears only the given bits. For example, state 7 (111) minus 1
        // (001) gives 6 (110).
        return setPushState(context, (curState & (~pushState)));
    }

    private static boolean setMgRegistered(final Context context, final int value,
            final String pushType) {

        final SharedPreferences.Editor editor = context.getSharedPreferences("asp_push_pref_15",
                Context.MODE_MULTI_PROCESS).edit();
        // Stored as 1 by markMgRegistered or 0 by markMgUnregistered, under the push type followed
        // by "MGRegistered".
        editor.putInt(pushType + "MGRegistered", value);
        return CacheDirectoryUtils.commitAsync(editor);
    }

    /**
     * The mark and check methods are static synchronized, so they serialize against each other on
     * the PushPrefs class lock.
     */
    public static synchronized boolean markMgRegistered(final Context context, final String pushType) {
        return setMgRegistered(context, 1, pushType);
    }

    public static synchronized boolean markMgUnregistered(final Context context, final String pushType) {
        return setMgRegistered(context, 0, pushType);
    }

    public static synchronized boolean isMgRegistered(final Context context, final String pushType) {
        // A null or empty push type is false without reading the preferences.
        if (!TextUtils.isEmpty(pushType)) {
            final int mgState = context.getSharedPreferences("asp_push_pref_15",
                    Context.MODE_MULTI_PROCESS).getInt(pushType + "MGRegistered", -1);
            // -1 is the default for a missing key, so a type that was never marked reads false,
            // just like one marked 0. Only a stored 1 gives true.
            if (-1 != mgState) {
                return 1 == mgState ? true : false;
            }
        }
        return false;
    }

    private static String encodeAccount(final String account) {
        try {
            // Any exception from the native call is caught, and "" is returned, so callers see an
            // empty account rather than a failure.
            return NativeCall.encrypt(account);
        } catch (final Exception e) {
        }
        return "";
    }

    private static String decodeAccount(final String account) {
        try {
            return NativeCall.decrypt(account);
        } catch (final Exception e) {
        }
        return "";
    }

}
