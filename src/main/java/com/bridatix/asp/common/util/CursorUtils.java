/*
 * Reads Cursor columns by name and returns a default of false, 0, null or FIELD_TYPE_NULL when the
 * column is absent, so one reader can serve cursors with different projections. When a column is
 * missing, a debug message is logged if the shared general log level's value is at most Log.DEBUG.
 * The OrThrow variants instead go through getColumnIndexOrThrow and throw IllegalArgumentException
 * for an absent column. isRecentlyModified builds on getLong to test whether a seconds timestamp
 * lies within the last day.
 */
package com.bridatix.asp.common.util;

import android.database.Cursor;

/**
 * handy utility methods for dealing with {@link Cursor}s
 */
public class CursorUtils {

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 milliseconds. The long literal keeps the multiplication
     * from overflowing int.
     */
    public static final long MS_IN_A_DAY = 1000L * 60 * 60 * 24;
    private static final String TAG = "mfl_" + CursorUtils.class.getSimpleName();
    /**
     * Holds the same object as AspLogLevels.LOGLEVEL_GENERAL, so levels loaded later by
     * loadLogLevels take effect here without reassignment.
     */
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

    /**
     * returns default of false if column is invalid
     */
    public static boolean getBoolean(Cursor cursor, String columnName) {
        final int columnIndex = cursor.getColumnIndex(columnName);
        boolean result = false;
        if (columnIndex >= 0) {
            // Any nonzero integer counts as true.
            result = cursor.getInt(columnIndex) != 0;
        } else if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "CursorUtils: getBoolean: invalid column: " + columnName);
        }
        return result;
    }

    /**
     * returns default of 0 if column is invalid
     */
    public static int getInt(Cursor cursor, String columnName) {
        final int columnIndex = cursor.getColumnIndex(columnName);
        int result = 0;
        if (columnIndex >= 0) {
            result = cursor.getInt(columnIndex);
        } else if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "CursorUtils: getInt: invalid column: " + columnName);
        }
        return result;
    }

    public static boolean isNull(Cursor cursor, String columnName) {
        final int columnIndex = cursor.getColumnIndex(columnName);
        // An absent column counts as null, so false always means the column exists and holds a
        // value.
        return columnIndex < 0 || cursor.isNull(columnIndex);
    }
    /** to possibly be used when the return value is generated directly from {@link Cursor#getInt(int)}, rather than anything in this class */
    public static int getIntOrThrow(Cursor cursor, String columnName) throws IllegalArgumentException {
        // Unlike getInt, a missing column raises IllegalArgumentException from
        // getColumnIndexOrThrow instead of returning 0.
        return cursor.getInt(cursor.getColumnIndexOrThrow(columnName));
    }

    /**
     * returns default of null if column is invalid
     */
    public static String getString(Cursor cursor, String columnName) {
        final int columnIndex = cursor.getColumnIndex(columnName);
        String result = null;
        if (columnIndex >= 0) {
            // A SQL NULL also comes back as null here, so a null result does not tell a missing
            // column from an empty value.
            result = cursor.getString(columnIndex);
        } else if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "CursorUtils: getString: invalid column: " + columnName);
        }
        return result;
    }

    /** to possibly be used when the return value is generated directly from {@link Cursor#getString(int)}, rather than anything in this class */
    public static String getStringOrThrow(Cursor cursor, String columnName) throws IllegalArgumentException {
        return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
    }

    /** to possibly be used when the return value is generated directly from {@link Cursor#getLong(int)}, rather than anything in this class */
    public static long getLongOrThrow(Cursor cursor, String columnName) throws IllegalArgumentException {
        return cursor.getLong(cursor.getColumnIndexOrThrow(columnName));
    }

    /**
     * @return default of 0 for invalid columns
     */
    public static long getLong(Cursor cursor, String columnName) {
        final int columnIndex = cursor.getColumnIndex(columnName);
        long result = 0;
        if (columnIndex >= 0) {
            result = cursor.getLong(columnIndex);
        } else if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "CursorUtils: getLong: invalid column: " + columnName);
        }
        return result;
    }

    /**
     * @return default of 0.0 for invalid columns
     */
    public static double getDouble(Cursor cursor, String columnName) {
        final int columnIndex = cursor.getColumnIndex(columnName);
        double result = 0;
        if (columnIndex >= 0) {
            result = cursor.getDouble(columnIndex);
        } else if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "CursorUtils: getDouble: invalid column: " + columnName);
        }
        return result;
    }

    /**
     * @param modifiedColumn a long-valued column in seconds
     * @return true if column indicates a modification within the last day
     */
    public static boolean isRecentlyModified(Cursor cursor, String modifiedColumn) {
        // A missing column or a value of 0 or less gives false without reading the clock.
        long modifiedDate = getLong(cursor, modifiedColumn);
        boolean result = false;
        if (modifiedDate > 0) {
            final long timezoneInUnixTimeFromUTC = System.currentTimeMillis();
            // The value here is simply the current epoch time in milliseconds, and the column is
            // converted from seconds. With now at 1,000,000,000 ms and a modified value of 999,000
            // s, the difference is 1,000,000 ms, which is within 86,400,000, so the result is
            // true. A future timestamp gives a negative difference and also counts as recent.
            result = (timezoneInUnixTimeFromUTC - modifiedDate * 1000) <= MS_IN_A_DAY;
        }
        return result;
    }

    public static int getColumnType(Cursor cursor, String columnName) {
        final int columnIndex = cursor.getColumnIndex(columnName);
        // A missing column reports FIELD_TYPE_NULL, the same as a column holding NULL.
        int fieldType = Cursor.FIELD_TYPE_NULL;
        if (columnIndex >= 0) {
            fieldType = cursor.getType(columnIndex);
        } else if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "CursorUtils: getColumnType: invalid column: " + columnName);
        }
        return fieldType;
    }
}
