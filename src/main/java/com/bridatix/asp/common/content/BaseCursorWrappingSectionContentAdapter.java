/*
 * Exposes a loaded query result as section data, where each row of the wrapped cursor describes
 * one section and its count column gives how many rows that section spans. loadDataImpl lets the
 * subclass produce a cursor through loadCursor and turns its count column into running offsets.
 * finishLoad then installs that cursor and the parent stores the section list, while cancelLoad
 * closes a cursor that will not be installed. Every Cursor method delegates to the installed
 * cursor and falls back to an empty-looking default while none is installed, so callers can query
 * before the first load or after close.
 */
package com.bridatix.asp.common.content;

import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.os.BadParcelableException;
import android.os.Parcel;

import java.util.ArrayList;

public abstract class BaseCursorWrappingSectionContentAdapter<T extends ContentId> extends BaseSectionContentAdapter<T> {

	protected static class CursorWrappingLoadContext extends BaseSectionLoadContext {
		/**
		 * Cursor produced during a load; finishLoad makes it the adapter's cursor, or cancelLoad
		 * closes it.
		 */
		public Cursor mLoadCursor;
	}

	/**
	 * Only finishLoad installs a cursor here and close resets it to null, so null is what
	 * isDataLoaded reports as not loaded.
	 */
	private Cursor mCursor = null;

	protected BaseCursorWrappingSectionContentAdapter() {
	}

	protected BaseCursorWrappingSectionContentAdapter(Parcel parcel) throws BadParcelableException {
		super(parcel);
	}

	@Override
	public boolean isDataLoaded() {
		return mCursor != null;
	}

	@Override
	public int getCount() {
		return (mCursor != null) ? mCursor.getCount() : 0;
	}

	@Override
	public int getPosition() {
		return (mCursor != null) ? mCursor.getPosition() : -1;
	}

	@Override
	public boolean move(int offset) {
		return (mCursor != null) ? mCursor.move(offset) : false;
	}

	@Override
	public boolean moveToPosition(int position) {
		return (mCursor != null) ? mCursor.moveToPosition(position) : false;
	}

	@Override
	public boolean moveToFirst() {
		return (mCursor != null) ? mCursor.moveToFirst() : false;
	}

	@Override
	public boolean moveToLast() {
		return (mCursor != null) ? mCursor.moveToLast() : false;
	}

	@Override
	public boolean moveToNext() {
		return (mCursor != null) ? mCursor.moveToNext() : false;
	}

	@Override
	public boolean moveToPrevious() {
		return (mCursor != null) ? mCursor.moveToPrevious() : false;
	}

	@Override
	public boolean isFirst() {
		return (mCursor != null) && mCursor.isFirst();
	}

	@Override
	public boolean isLast() {
		return (mCursor != null) && mCursor.isLast();
	}

	@Override
	public boolean isBeforeFirst() {
		return (mCursor != null) && mCursor.isBeforeFirst();
	}

	@Override
	public boolean isAfterLast() {
		return (mCursor != null) && mCursor.isAfterLast();
	}

	@Override
	public int getColumnIndex(String columnName) {
		return (mCursor != null) ? mCursor.getColumnIndex(columnName) : -1;
	}

	@Override
	public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
		// With no cursor installed getColumnIndex returns -1, so this throws for every column
		// until a load has finished.
		final int index = getColumnIndex(columnName);
		if (index < 0) {
			throw new IllegalArgumentException("Column " + columnName + " not found.");
		}
		return index;
	}

	@Override
	public String getColumnName(int columnIndex) {
		return (mCursor != null) ? mCursor.getColumnName(columnIndex) : null;
	}

	@Override
	public String[] getColumnNames() {
		return (mCursor != null) ? mCursor.getColumnNames() : null;
	}

	@Override
	public int getColumnCount() {
		return (mCursor != null) ? mCursor.getColumnCount() : 0;
	}

	@Override
	public byte[] getBlob(int columnIndex) {
		return (mCursor != null) ? mCursor.getBlob(columnIndex) : null;
	}

	@Override
	public String getString(int columnIndex) {
		return (mCursor != null) ? mCursor.getString(columnIndex) : null;
	}

	@Override
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
		if (mCursor != null) {
			mCursor.copyStringToBuffer(columnIndex, buffer);
		}
	}

	@Override
	public short getShort(int columnIndex) {
		return (mCursor != null) ? mCursor.getShort(columnIndex) : 0;
	}

	@Override
	public int getInt(int columnIndex) {
		return (mCursor != null) ? mCursor.getInt(columnIndex) : 0;
	}

	@Override
	public long getLong(int columnIndex) {
		return (mCursor != null) ? mCursor.getLong(columnIndex) : 0L;
	}

	@Override
	public float getFloat(int columnIndex) {
		return (mCursor != null) ? mCursor.getFloat(columnIndex) : 0.0f;
	}

	@Override
	public double getDouble(int columnIndex) {
		return (mCursor != null) ? mCursor.getDouble(columnIndex) : 0.0;
	}

	@Override
	public int getType(int columnIndex) {
		return (mCursor != null) ? mCursor.getType(columnIndex) : Cursor.FIELD_TYPE_NULL;
	}

	@Override
	public boolean isNull(int columnIndex) {
		return (mCursor != null) ? mCursor.isNull(columnIndex) : true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void deactivate() {
		// Closes and drops the wrapped cursor, so after deactivate the adapter reports no data
		// until another load finishes.
		close();
	}

	@Override
	public void close() {
		if (mCursor != null) {
			mCursor.close();
			// Clearing the field makes later calls take the null defaults instead of touching a
			// closed cursor.
			mCursor = null;
		}
	}

	@Override
	public boolean isClosed() {
		return (mCursor != null) ? mCursor.isClosed() : true;
	}

	protected abstract Cursor loadCursor(Cursor curor);

	@Override
	protected BaseSectionLoadContext loadDataImpl(Cursor cursor) {
		CursorWrappingLoadContext loadContext = null;

		// A null cursor here yields a null context, which hasLoadToFinish rejects, so finishLoad
		// leaves the current cursor and sections untouched.
		final Cursor loadCursor = loadCursor(cursor);
		if (loadCursor != null) {
			loadContext = new CursorWrappingLoadContext();
			loadContext.mLoadCursor = loadCursor;
			// One section per row, so the row count is the final list size.
			loadContext.mLoadSections = new ArrayList<SectionInfo>(loadCursor.getCount());

			if (loadCursor.moveToFirst()) {
				// Throws IllegalArgumentException when the cursor lacks the configured count
				// column, which defaults to BaseColumns._COUNT.
				final int countFieldIndex = loadCursor.getColumnIndexOrThrow(getCountFieldName());
				int offset = 0;
				do {
					final SectionInfo sectionInfo = new SectionInfo();
					// Offsets accumulate: counts 3, 0 and 5 give sections at offsets 0, 3 and 3,
					// and the empty middle section owns no rows.
					sectionInfo.mOffset = offset;
					sectionInfo.mLength = loadCursor.getInt(countFieldIndex);
					loadContext.mLoadSections.add(sectionInfo);
					offset += sectionInfo.mLength;
				} while (loadCursor.moveToNext());
			}
		}

		return loadContext;
	}

	@Override
	public void cancelLoad(Object loadContext) {
		// A cursor-carrying context holds the cursor from loadDataImpl; closing and clearing it
		// here releases a result that will not be installed.
		if (loadContext instanceof CursorWrappingLoadContext) {
			final CursorWrappingLoadContext cursorContext = (CursorWrappingLoadContext) loadContext;
			if (cursorContext.mLoadCursor != null) {
				cursorContext.mLoadCursor.close();
				cursorContext.mLoadCursor = null;
			}
		}
		super.cancelLoad(loadContext);
	}

	@Override
	public boolean hasLoadToFinish(Object loadContext) {
		return loadContext instanceof CursorWrappingLoadContext;
	}

	@Override
	public void finishLoad(Object loadContext) {
		if (loadContext instanceof CursorWrappingLoadContext) {
			// The previous cursor is closed before its reference is overwritten, because once it
			// is replaced this adapter can no longer close it.
			if (mCursor != null) {
				mCursor.close();
			}
			mCursor = ((CursorWrappingLoadContext) loadContext).mLoadCursor;
		}
		// The parent then swaps in the section list built alongside this cursor, which keeps
		// cursor rows and sections in step.
		super.finishLoad(loadContext);
	}
}
