package com.bridatix.asp.common.content;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcelable;

import com.samsung.android.sdk.samsunglink.SlinkMediaSet;

import java.util.HashMap;
import java.util.Set;

/**
 * A Cursor plus a load lifecycle, listeners and row selection. It is Parcelable so its state can
 * be saved and restored.
 */
public interface ContentAdapter<T extends ContentId> extends Cursor, Parcelable {

	public interface ContentAdapterListener {
		void onDataSetChanged(ContentAdapter<?> adapter);

		void onDataSetInvalidated(ContentAdapter<?> adapter);

		void onDataLoaded(ContentAdapter<?> adapter);

		void onLoadFailed(ContentAdapter<?> adapter);
	}

	/**
	 * Call this after construction or unparceling and before loading. Subclasses such as
	 * ContentResolverContentAdapter get their ContentResolver here.
	 */
	void initContext(Context context);

	void destroy();

	boolean isDestroyed();

	void setSectionContentAdapter(SectionContentAdapter<?> adapter);

	SectionContentAdapter<?> getSectionContentAdapter();

	/**
	 * Indicates that this content adapter is in an editing state, usually
	 * meaning that the user is selecting items in the UI.
	 */
	void setIsEditing(boolean isEditing);

	/**
	 * Gets whether this content adapter is in an editing state (probably
	 * meaning that the user is selecting items in the UI).
	 */
	boolean isEditing();

	/**
	 * createForEdit asks for a copy restricted by the subclass's filter, even when this adapter is
	 * not editing.
	 */
	ContentAdapter<T> createFilteredAdapter(boolean createForEdit);

	SlinkMediaSet createMediaSet();

	boolean registerListener(ContentAdapterListener listener, long contentObserverDelay, long dataSetChangedDelay);

	void deregisterListener(ContentAdapterListener listener);

	boolean isLoading();

	boolean isDataLoaded();

	boolean isDataStale();

	void loadData();

	void loadDataSynchronously();

	void pauseDataSetChangedNotifications(ContentAdapterListener listener);

	boolean resumeDataSetChangedNotifications(ContentAdapterListener listener);

	T instantiateId();

	boolean isRowMultiSelected(int position);

	void setRowMultiSelected(int position, boolean isSelected);

	void setAllRowsMultiSelected(boolean selected);

	/**
	 * Returns true only if the content adapter has been explicitly set to
	 * "all-selected" mode.
	 */
	boolean isAllSelected();

	int getNumRowsMultiSelected();

	Cursor getSelectionCursor();

	int[] getAllSelectedRows();

	int getRowOfId(T id);

	HashMap<T, Integer> getIdIndexes(Set<T> ids);

	T getSingleSelectedId();

	void setSingleSelectedId(T id);

	int getSingleSelectedRow();

	void setSingleSelectedRow(int position);
}
