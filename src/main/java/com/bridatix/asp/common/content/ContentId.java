package com.bridatix.asp.common.content;

import android.database.Cursor;
import android.os.Parcelable;

/**
 * Identifies one row of a content adapter by the values of its id column(s).
 */
public interface ContentId extends Parcelable {
	/**
	 * Takes the id values from the cursor's current row.
	 */
	void setValues(Cursor cursor);

	/**
	 * True when the cursor's current row has this id's values.
	 */
	boolean equalsCursorValues(Cursor cursor);
}
