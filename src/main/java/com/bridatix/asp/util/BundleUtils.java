/*
 * Reads a boolean from the first of several bundles that holds the key, skipping null bundles;
 * once one bundle matches, later bundles are not read.
 */
package com.bridatix.asp.util;

import android.os.Bundle;

public final class BundleUtils {
    public static boolean getBoolean(String key, Bundle... bundles) {
        boolean result = false;
        for (Bundle bundle : bundles) {
            if (bundle != null && bundle.containsKey(key)) {
                result = bundle.getBoolean(key);
                break;
            }
        }
        return result;
    }

    public static boolean getBoolean(String key, boolean defaultValue, Bundle... bundles) {
        // If no bundle has the key, defaultValue is returned, and the first overload acts as if it
        // were false. For example, with the key only in the second bundle, that bundle's value
        // wins.
        boolean result = defaultValue;
        for (Bundle bundle : bundles) {
            if (bundle != null && bundle.containsKey(key)) {
                result = bundle.getBoolean(key);
                break;
            }
        }
        return result;
    }
}
