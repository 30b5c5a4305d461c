/*
 * Section content adapter whose source read lock is a cursor held open on
 * ASPMediaStore.ReadLock.CONTENT_URI. Releasing the lock means closing that cursor. At most one
 * lock cursor is held, because acquiring first releases any earlier one. close and destroy both
 * release it after the superclass has run.
 */
package com.bridatix.asp.common.content;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

public class AspReadLockableSectionContentAdapter extends SingleIdFieldSectionContentAdapter {
	/**
	 * Rebuilds the adapter through the Parcel constructor; a rebuilt adapter starts with no lock
	 * cursor.
	 */
	public static final Parcelable.Creator<AspReadLockableSectionContentAdapter> CREATOR = new Parcelable.Creator<AspReadLockableSectionContentAdapter>() {
		@Override
		public final AspReadLockableSectionContentAdapter createFromParcel(Parcel source) {
			return new AspReadLockableSectionContentAdapter(source);
		}

		@Override
		public final AspReadLockableSectionContentAdapter[] newArray(int size) {
			return new AspReadLockableSectionContentAdapter[size];
		}
	};
	private Cursor mLockCursor;

	public AspReadLockableSectionContentAdapter(String sectionField, int type) {
		super(sectionField, type);
	}

	public AspReadLockableSectionContentAdapter(Parcel source) {
		super(source);
	}

	// The lock is held by keeping a cursor on the read lock URI open until it is released.
	@Override
	public void acquireSourceReadLock() {
		// Releasing first keeps a repeated acquire from leaving an earlier cursor open.
		releaseSourceReadLock();
		// If query returns null, no lock is held and release has nothing to close.
		mLockCursor = mContentResolver.query(ASPMediaStore.ReadLock.CONTENT_URI, null, null, null, null);
	}

	@Override
	public void releaseSourceReadLock() {
		if (mLockCursor != null) {
			mLockCursor.close();
			mLockCursor = null;
		}
	}

	@Override
	public void close() {
		super.close();
		releaseSourceReadLock();
	}

	@Override
	public void destroy() {
		super.destroy();
		releaseSourceReadLock();
	}

}
