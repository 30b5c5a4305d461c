/*
 * Wraps android.util.Log so that every message passes through one on/off gate, decided once when
 * the class loads. On a user build, output stays off unless a marker file exists on external
 * storage; on any other build type it is on. The public methods fix a level and forward to one of
 * two private dispatchers. Each dispatcher either makes the matching Log call or drops the message
 * when suppression is set. No setter exists, so the gate cannot change after class initialisation.
 */
package com.sec.pcw.util;

import android.os.Build;
import android.util.Log;

import java.io.File;

public final class DebugLog {

    // SL_VERBOSE = 2
    // SL_DEBUG = 3;
    // SL_INFO = 4;
    // SL_WARN = 5;
    // SL_ERROR = 6;

    private static boolean logSuppressed = true;

    private static int minLogLevel = 2; // VERBOSE level

    static {
        // Runs once at class load, so creating or deleting the marker file takes effect only in a
        // new process. The status line that follows goes through the gate, so it appears only when
        // logging is enabled.
        logSuppressed = !isDebugEnabled();
        // Report whether logging is suppressed, at INFO level
        logAtLevel("SL_DEBUG", "IS_SHIP : "+logSuppressed, 4);
    }

    /**
     * Returns false only on a user build without the marker file, or if the check throws. An eng
     * build, for example, returns true whether or not the file exists. Its own two lines call
     * Log.i directly, so they print even when the gate will end up closed.
     */
    public static boolean isDebugEnabled(){
        boolean isDebugEnable=true;
        try {
            File file = new File("/mnt/sdcard/SL_DEBUG");

            Log.i("SL_DEBUG", "isLoggable:: isProductShip = " + "user".equals(Build.TYPE));
            Log.i("SL_DEBUG", "isLoggable:: SL_DEBUG_EXIST = " + file.exists());

            // If product is a ship build
            if ("user".equals(Build.TYPE)) {
                // If DEBUG file not present on SDCard
                if (!file.exists()) {
                    isDebugEnable = false;
                }
            }
        } catch (Exception e) {
            isDebugEnable = false;
            Log.w("SL_DEBUG", "isLoggable:: Exception occurred : " + e.getMessage());
        }
        return isDebugEnable;
    }
    // Valid Log levels -> 2: Log.VERBOSE, 3:Log.DEBUG, 4:Log.INFO, 5:Log.WARNING, 6:Log.ERROR

    private static void logAtLevel(String tag, String message, int level) {
        // Level based message logging

        if (!logSuppressed) {
            // Levels 2, 3, 5 and 6 map to verbose, debug, warn and error. Level 4 and any other
            // value, such as 0 or 7, fall through to info.
            switch (level) {
                case 2:
                    Log.v(tag, message);
                    break;
                case 3:
                    Log.d(tag, message);
                    break;
                case 5:
                    Log.w(tag, message);
                    break;
                case 6:
                    Log.e(tag, message);
                    break;
                case 4:
                default:
                    Log.i(tag, message);
                    break;
            }
        }
    }

    /**
     * Same level mapping as logAtLevel, but the throwable is passed to Log so its stack trace is
     * written after the message.
     */
    private static void logAtLevelWithThrowable(String tag, String message, Throwable throwable, int level) {
        // Level based message logging

        if (!logSuppressed) {
            switch (level) {
                case 2:
                    Log.v(tag, message, throwable);
                    break;
                case 3:
                    Log.d(tag, message, throwable);
                    break;
                case 5:
                    Log.w(tag, message, throwable);
                    break;
                case 6:
                    Log.e(tag, message, throwable);
                    break;
                case 4:
                default:
                    Log.i(tag, message, throwable);
                    break;
            }
        }
    }

    public static void logVerbose(String tag, String message) {
        logAtLevel(tag, message, 2); // VERBOSE
    }

    public static void logVerboseWithThrowable(String tag, String message, Throwable throwable) {
        logAtLevelWithThrowable(tag, message, throwable, 2); // VERBOSE
    }

    public static void logDebug(String tag, String message) {
        logAtLevel(tag, message, 3); // DEBUG
    }

    /**
     * Does the same as logDebugWithThrowable; the two overloads forward identically.
     */
    public static void logDebug(String tag, String message, Throwable throwable) {
        logAtLevelWithThrowable(tag, message, throwable, 3); // DEBUG
    }

    public static void logDebugWithThrowable(String tag, String message, Throwable throwable) {
        logAtLevelWithThrowable(tag, message, throwable, 3); // DEBUG
    }

    public static void logInfo(String tag, String message) {
        logAtLevel(tag, message, 4); // INFO
    }

    public static void logInfoWithThrowable(String tag, String message, Throwable throwable) {
        logAtLevelWithThrowable(tag, message, throwable, 4); // INFO
    }

    public static void logWarning(String tag, String message) {
        logAtLevel(tag, message, 5); // WARNING
    }

    public static void logWarningWithThrowable(String tag, String message, Throwable throwable) {
        logAtLevelWithThrowable(tag, message, throwable, 5); // WARNING
    }

    /**
     * Unlike the other warning methods, this logs only the throwable, with no message text.
     */
    public static void logWarningOnly(String tag, Throwable tr) {
        // Level based exception logging

        if (!logSuppressed) {
            Log.w(tag, tr); // WARNING
        }
    }

    public static void logError(String tag, String message) {
        logAtLevel(tag, message, 6); // ERROR
    }

    public static void logError(String tag, String message, Throwable throwable) {
        logAtLevelWithThrowable(tag, message, throwable, 6); // ERROR
    }

    public static void logErrorWithThrowable(String tag, String message, Throwable throwable) {
        logAtLevelWithThrowable(tag, message, throwable, 6); // ERROR
    }
}
