/*
 * The row positions passed to getSectionForRow, getSectionStartRow and getSectionEndRow are
 * content rows, while the cursor's own rows are sections. The load context from loadData is opaque
 * to callers, and they only hand it back to hasLoadToFinish, finishLoad or cancelLoad.
 */
package com.bridatix.asp.common.content;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcelable;

/**
 * The sections of a ContentAdapter: a Cursor whose rows are sections, each covering a run of the
 * content rows. Sections can be collapsed. Loading runs in steps: loadData (off the UI thread)
 * returns a load context that finishLoad installs, or cancelLoad drops.
 */
public interface SectionContentAdapter<T extends ContentId> extends Cursor, Parcelable {
	/**
	 * Call this after construction or unparceling and before loading.
	 */
	void initContext(Context context);

	boolean isDataLoaded();

	/**
	 * Returns true when the name changed, so the sections need reloading.
	 */
	boolean setCountFieldName(String countFieldName);

	Object loadData(Cursor cursor);

	void cancelLoad(Object loadContext);

	boolean hasLoadToFinish(Object loadContext);

	void finishLoad(Object loadContext);

	int getNumRowsInSection(int section);

	void destroy();

	boolean isDestroyed();

	boolean setSectionCollapsed(int position, boolean isCollapsed);

	boolean isSectionCollapsed(int position);

	int getSectionForRow(int position);

	int getSectionStartRow(int section);

	int getSectionEndRow(int section);

	/**
	 * Each acquireSourceReadLock needs a matching releaseSourceReadLock.
	 */
	void acquireSourceReadLock();

	void releaseSourceReadLock();
}
