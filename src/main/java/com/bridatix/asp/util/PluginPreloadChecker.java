/*
 * Reports whether a marker class for a preloaded cloud plugin can be loaded, probing once and
 * caching the answer in static fields for later calls.
 */
package com.bridatix.asp.util;

import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.util.DebugLog;

public final class PluginPreloadChecker {
    private static final AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_CLOUD;
    private static final String TAG = "mfl_PluginCheck";

    private static boolean preloaded = false;
    private static boolean checked = false;

    public static boolean isPluginPreloaded() {
        if (!checked) {
            try {
                // Class.forName throws rather than returning null when the class is missing, so
                // the catch below is the absent path, and any Throwable counts as not preloaded.
                if (Class.forName("com.bridatix.cloud.preload.PreloadMarker") != null) {
                    preloaded = true;
                }
            } catch (final Throwable t) {
                if (logLevel.value() <= Log.VERBOSE) {
                    DebugLog.logVerbose(TAG, "::isPluginPreloaded:" + t.toString());
                }
                preloaded = false;
            }
            if (logLevel.value() <= Log.INFO) {
                DebugLog.logInfo(TAG, "::isPluginPreloaded: " + preloaded);
            }
            // Set after either outcome so later calls return the cached value without probing or
            // logging again.
            checked = true;
        }
        return preloaded;
    }
}
