/*
 * Implements a cursor with zero rows and a single integer "_id" column, while keeping a provider
 * query registration open for as long as the cursor is live. The constructor calls
 * provider.beginQuery and stores the returned id. deactivate and close hand that id to endQuery
 * once and clear it, and requery on an unclosed cursor begins a new query if the id was released.
 * Every value getter throws because no row exists; observer, notification, extras and window calls
 * do nothing or return null.
 */
package com.bridatix.asp.datamodel;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.CursorWindow;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

public final class EmptyIdCursor implements CrossProcessCursor {
	/**
	 * Shared array returned by getColumnNames, so every caller receives the same instance.
	 */
	private final static String[] ID_COLUMNS = new String[] { "_id" };

	private final ASPMediaStoreProvider provider;
	/**
	 * Null means no registration is currently held with the provider.
	 */
	private Long queryId;
	private boolean closed = false;

	public EmptyIdCursor(final ASPMediaStoreProvider provider) {
		this.provider = provider;
		// Each instance starts a provider query here, so it must be deactivated or closed for
		// endQuery to run.
		this.queryId = provider.beginQuery();
	}

	@Override
	public final int getCount() {
		return 0;
	}

	@Override
	public final int getPosition() {
		// Position -1 is before the first row, consistent with a count of 0 and isBeforeFirst
		// returning true.
		return -1;
	}

	@Override
	public final boolean move(final int offset) {
		return false;
	}

	@Override
	public final boolean moveToPosition(final int position) {
		return false;
	}

	@Override
	public final boolean moveToFirst() {
		return false;
	}

	@Override
	public final boolean moveToLast() {
		return false;
	}

	@Override
	public final boolean moveToNext() {
		return false;
	}

	@Override
	public final boolean moveToPrevious() {
		return false;
	}

	@Override
	public final boolean isFirst() {
		return false;
	}

	@Override
	public final boolean isLast() {
		return false;
	}

	@Override
	public final boolean isBeforeFirst() {
		return true;
	}

	@Override
	public final boolean isAfterLast() {
		return false;
	}

	@Override
	public final int getColumnIndex(final String columnName) {
		return -1;
	}

	@Override
	public final int getColumnIndexOrThrow(final String columnName) throws IllegalArgumentException {
		// Only "_id" is accepted, and it is always at index 0.
		if (!"_id".equals(columnName)) {
			throw new IllegalArgumentException();
		}
		return 0;
	}

	@Override
	public final String getColumnName(final int columnIndex) {
		if (columnIndex != 0) {
			throw new ArrayIndexOutOfBoundsException();
		}
		return "_id";
	}

	@Override
	public final String[] getColumnNames() {
		return ID_COLUMNS;
	}

	@Override
	public final int getColumnCount() {
		return 1;
	}

	@Override
	public final byte[] getBlob(final int columnIndex) {
		// throwNoRows always throws, so this return is unreachable and exists only to satisfy the
		// compiler.
		throwNoRows();
		return null;
	}

	@Override
	public final String getString(final int columnIndex) {
		throwNoRows();
		return null;
	}

	@Override
	public final void copyStringToBuffer(final int columnIndex, final CharArrayBuffer buffer) {
		throwNoRows();
	}

	@Override
	public final short getShort(final int columnIndex) {
		throwNoRows();
		return 0;
	}

	@Override
	public final int getInt(final int columnIndex) {
		throwNoRows();
		return 0;
	}

	@Override
	public final long getLong(final int columnIndex) {
		throwNoRows();
		return 0;
	}

	@Override
	public final float getFloat(final int columnIndex) {
		throwNoRows();
		return 0;
	}

	@Override
	public final double getDouble(final int columnIndex) {
		throwNoRows();
		return 0;
	}

	@Override
	public final int getType(final int columnIndex) {
		// Answers from the column layout alone without throwing: index 0 is integer, any other
		// index is reported as null type.
		return (columnIndex == 0) ? Cursor.FIELD_TYPE_INTEGER : Cursor.FIELD_TYPE_NULL;
	}

	@Override
	public final boolean isNull(final int columnIndex) {
		throwNoRows();
		return true;
	}

	@Override
	public final void deactivate() {
		releaseQuery();
	}

	private static void throwNoRows() {
		// Index -1 and size 0 match the fixed position and count.
		throw new CursorIndexOutOfBoundsException(-1, 0);
	}

	/**
	 * Clearing queryId makes release idempotent, so endQuery runs at most once per beginQuery even
	 * if deactivate and close both run.
	 */
	private void releaseQuery() {
		if (this.queryId != null) {
			this.provider.endQuery(this.queryId);
			this.queryId = null;
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	@Deprecated
	public final boolean requery() {
		// A closed cursor cannot be revived and returns false; after deactivate, requery registers
		// a new query and returns true.
		final boolean success;
		if (closed) {
			success = false;
		} else {
			success = true;
			if (this.queryId == null) {
				this.queryId = this.provider.beginQuery();
			}
		}
		return success;
	}

	@Override
	public final void close() {
		releaseQuery();
		// closed is set here and never reset.
		this.closed = true;
	}

	@Override
	public final boolean isClosed() {
		return this.closed;
	}

	@Override
	public final void registerContentObserver(final ContentObserver observer) {
	}

	@Override
	public final void unregisterContentObserver(final ContentObserver observer) {
	}

	@Override
	public final void registerDataSetObserver(final DataSetObserver observer) {
	}

	@Override
	public final void unregisterDataSetObserver(final DataSetObserver observer) {
	}

	@Override
	public final void setNotificationUri(final ContentResolver resolver, final Uri notifyUri) {
	}

	@Override
	public final Uri getNotificationUri() {
		return null;
	}

	@Override
	public final boolean getWantsAllOnMoveCalls() {
		return false;
	}

	@Override
	public final Bundle getExtras() {
		return null;
	}

	@Override
	public final Bundle respond(final Bundle extras) {
		return null;
	}

	@Override
	public final CursorWindow getWindow() {
		// No window exists because there are no rows to fill; fillWindow likewise writes nothing.
		return null;
	}

	@Override
	public final void fillWindow(final int startPos, final CursorWindow window) {
	}

	@Override
	public final boolean onMove(final int oldPosition, final int newPosition) {
		return false;
	}

	@Override
	public final void setExtras(final Bundle extras) {
	}
}
