/*
 * Reports one file's path, size, modification time and MIME type as a one-row cursor, or as an
 * empty cursor when the file does not exist. Every getter reads the file live through getValue, so
 * the values reflect the file at the moment of the call.
 */
package com.bridatix.asp.datamodel;

import android.database.AbstractCursor;

import com.bridatix.asp.common.util.FileTypeHelper;

import java.io.File;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Simple cursor used for file queries.
 */
public final class FileCursor extends AbstractCursor {

    /**
     * Each column's index here is the index that getValue switches on.
     */
    private final String[] COLUMN_NAMES = {
            "_data",
            "_size",
            "date_modified",
            "mime_type",
    };

    private final File file;

    public FileCursor(final File file) {
        this.file = file;
    }

    @Override
    public final int getCount() {
        // Checked on every call, so the count changes if the file appears or disappears.
        return file.exists() ? 1 : 0;
    }

    @Override
    public final String[] getColumnNames() {
        return COLUMN_NAMES;
    }

    @Override
    public final String getString(final int column) {
        // ObjectUtils.toString turns null into an empty string, so an out-of-range column reads as
        // empty here while isNull reports true.
        return ObjectUtils.toString(getValue(column));
    }

    @Override
    public final short getShort(final int column) {
        // Only columns 1 and 2 hold numbers. Columns 0 and 3 fail the cast, and an out-of-range
        // column throws a NullPointerException.
        return ((Number) getValue(column)).shortValue();
    }

    @Override
    public final int getInt(final int column) {
        return ((Number) getValue(column)).intValue();
    }

    @Override
    public final long getLong(final int column) {
        return ((Number) getValue(column)).longValue();
    }

    @Override
    public final float getFloat(final int column) {
        return ((Number) getValue(column)).floatValue();
    }

    @Override
    public final double getDouble(final int column) {
        return ((Number) getValue(column)).doubleValue();
    }

    @Override
    public final boolean isNull(final int column) {
        return getValue(column) == null;
    }

    /**
     * The cursor position is not consulted because there is at most one row; any index outside 0
     * to 3 yields null.
     */
    private Object getValue(final int index) {
        Object result = null;
        switch (index) {
        case 0:
            result = file.getAbsolutePath();
            break;
        case 1:
            result = Long.valueOf(file.length());
            break;
        case 2:
            result = Long.valueOf(file.lastModified());
            break;
        case 3:
            result = FileTypeHelper.getMimeTypeForFile(file.getName(), null);
            break;
        }
        return result;
    }
}
