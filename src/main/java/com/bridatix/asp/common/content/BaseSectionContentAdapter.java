/*
 * Keeps the section layout of a content adapter as a list of offset and length pairs, and maps
 * absolute row positions to sections with a binary search. The list is replaced whole in
 * finishLoad from the context that loadDataImpl returned, so it changes only when a load is
 * finished. Collapsed state is a set of section ids read from the current row after
 * moveToPosition. That set and the count column name are the state written to and read from a
 * Parcel. Many Cursor extras are inert defaults here.
 */
package com.bridatix.asp.common.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseSectionContentAdapter<T extends ContentId> implements SectionContentAdapter<T> {

	protected static class SectionInfo {
		/**
		 * First absolute row covered by the section; offsets are the running sum of earlier
		 * lengths.
		 */
		public int mOffset;
		/**
		 * Number of rows in the section; zero is allowed, and such a section contains no row.
		 */
		public int mLength;
	}

	protected static class BaseSectionLoadContext {
		public ArrayList<SectionInfo> mLoadSections;
	}

	private String mCountFieldName = BaseColumns._COUNT;

	private boolean mIsDestroyed = false;

	/**
	 * Holds ids of collapsed sections; destroy clears them, but finishLoad leaves them in place.
	 */
	private final HashSet<T> mCollapsedSections = new HashSet<T>(10);

	/**
	 * Starts empty, so the lookup methods throw until a load has been finished.
	 */
	private ArrayList<SectionInfo> mSections = new ArrayList<SectionInfo>(5);

	public BaseSectionContentAdapter() {
	}

	public BaseSectionContentAdapter(Parcel parcel) {
		// read parcelable state
		mCountFieldName = parcel.readString();

		// Reads must follow the order of writeToParcel: the count field name first, then the
		// number of ids and each id.
		final int size = parcel.readInt();
		for (int i = 0; i < size; i++) {
			mCollapsedSections.add((T) parcel.readParcelable(getClass().getClassLoader()));
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// write parcelable state
		dest.writeString(mCountFieldName);

		final int size = mCollapsedSections.size();
		dest.writeInt(size);
		for (T collapsedSection : mCollapsedSections) {
			dest.writeParcelable(collapsedSection, 0);
		}
	}

	@Override
	public void initContext(Context context) {
		// Clears the flag set by destroy, so a destroyed adapter becomes usable again after
		// initContext.
		mIsDestroyed = false;
	}

	protected abstract T instantiateSectionId();

	protected abstract T copySectionId(T sectionId);

	protected abstract BaseSectionLoadContext loadDataImpl(Cursor curor);

	@Override
	public boolean setCountFieldName(String countFieldName) {
		// Null-safe comparison; returns true only when the stored name actually changed.
		final boolean isChanged = !StringUtils.equals(mCountFieldName, countFieldName);
		if (isChanged) {
			mCountFieldName = countFieldName;
		}
		return isChanged;
	}

	protected final String getCountFieldName() {
		return mCountFieldName;
	}

	@Override
	public Object loadData(Cursor cursor) {
		return loadDataImpl(cursor);
	}

	@Override
	public void cancelLoad(Object loadContext) {
	}

	@Override
	public boolean hasLoadToFinish(Object loadContext) {
		return loadContext instanceof BaseSectionLoadContext;
	}

	@Override
	public void finishLoad(Object loadContext) {
		if (loadContext instanceof BaseSectionLoadContext) {
			// The whole list is replaced by the one built during the load, not merged.
			mSections = ((BaseSectionLoadContext) loadContext).mLoadSections;
		}
	}

	@Override
	public int getNumRowsInSection(int section) {
		return mSections.get(section).mLength;
	}

	@Override
	public void destroy() {
		mIsDestroyed = true;
		mSections.clear();
		mCollapsedSections.clear();
		// close is the Cursor close supplied by the subclass, releasing the wrapped data after the
		// sections are emptied.
		close();
	}

	@Override
	public boolean isDestroyed() {
		return mIsDestroyed;
	}

	@Override
	public void registerContentObserver(ContentObserver observer) {
	}

	@Override
	public void unregisterContentObserver(ContentObserver observer) {
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public boolean setSectionCollapsed(int position, boolean isCollapsed) {
		// Section ids are read from the row at this position, so an invalid position leaves the
		// set unchanged and returns false.
		if (moveToPosition(position)) {
			final T sectionId = instantiateSectionId();
			sectionId.setValues(this);
			final boolean wasCollapsed = mCollapsedSections.contains(sectionId);
			// Returns true only when the set actually changed; setting the current state again
			// returns false.
			if (wasCollapsed != isCollapsed) {
				if (isCollapsed) {
					mCollapsedSections.add(sectionId);
				} else {
					mCollapsedSections.remove(sectionId);
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isSectionCollapsed(int position) {
		boolean isCollapsed = false;
		// An out-of-range position reports not collapsed.
		if (moveToPosition(position)) {
			final T sectionId = instantiateSectionId();
			sectionId.setValues(this);
			isCollapsed = mCollapsedSections.contains(sectionId);
		}
		return isCollapsed;
	}

	@Override
	public int getSectionForRow(int position) {
		final int numSections = mSections.size();
		int section = -1;

		if (numSections == 0) {
			// Throws when no load has finished or the last load produced no sections.
			throw new IndexOutOfBoundsException("There are no sections available.");
		} else {

			// Do a binary search
			int low = 0;
			int high = numSections - 1;

			// Check the bounds
			int compare = sectionContainsRow(mSections.get(low), position);
			// The first and last sections are checked before the loop, so rows outside the covered
			// range fail at once with a clear message.
			if (compare == 0) {
				section = low;
			} else if (compare < 0) {
				throw new IndexOutOfBoundsException("Illegal row. Before first section.");
			} else {
				compare = sectionContainsRow(mSections.get(high), position);
				if (compare == 0) {
					section = high;
				} else if (compare > 0) {
					throw new IndexOutOfBoundsException("Illegal row. Past last section.");
				} else {
					// Example: lengths 3, 0, 5 and 2 give offsets 0, 3, 3 and 8. For row 6 the
					// bounds checks pass. Mid 1 is the empty section, whose end is 2, so the row
					// lies after it and low becomes 1. Mid 2 then covers rows 3 to 7 and is
					// returned.
					while (low < high) {
						// Written as an offset from low rather than (low + high) / 2, which keeps
						// the sum from overflowing.
						final int midValue = (high - low) / 2 + low;
						compare = sectionContainsRow(mSections.get(midValue), position);
						if (compare == 0) {
							section = midValue;
							break;
						} else if (compare < 0) {
							high = midValue;
						} else {
							// With two candidates left, mid equals low, so assigning low = mid
							// would probe the same section forever; jumping to high ends the loop.
							if (low == midValue) {
								low = high;
							} else {
								low = midValue;
							}
						}
					}
					if (section < 0) {
						throw new IllegalStateException("Row was not found in section list.");
					}
				}
			}
		}

		return section;
	}

	private int sectionContainsRow(SectionInfo section, int row) {
		// For an empty section end is offset - 1, so no row ever compares as inside it.
		final int end = section.mOffset + section.mLength - 1;
		if (row < section.mOffset) {
			return -1;
		} else if (row > end) {
			return 1;
		}
		return 0;
	}

	@Override
	public int getSectionStartRow(int section) {
		return mSections.get(section).mOffset;
	}

	@Override
	public int getSectionEndRow(int section) {
		final SectionInfo sectionInfo = mSections.get(section);
		// An empty section yields offset - 1, one less than its start row.
		return sectionInfo.mOffset + sectionInfo.mLength - 1;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean requery() {
		return false;
	}

	@Override
	public void acquireSourceReadLock() {
	}

	@Override
	public void releaseSourceReadLock() {
	}

	@Override
	public Uri getNotificationUri() {
		return null;
	}

	@Override
	public void setNotificationUri(ContentResolver cr, Uri uri) {
	}

	@Override
	public boolean getWantsAllOnMoveCalls() {
		return false;
	}

	@Override
	public Bundle getExtras() {
		return null;
	}

	@Override
	public void setExtras(Bundle extras) {
	}

	@Override
	public Bundle respond(Bundle extras) {
		return null;
	}
}
