/*
 * The listing that init loads is what getCount, getFile, getFileNonBlocking and the selection
 * methods index into. destroy ends the browser's use, and registered observers hear when the data
 * set changes.
 */
package com.bridatix.asp.common.datamodel;

import android.database.DataSetObserver;

import java.io.IOException;
import java.util.Iterator;

/**
 * Lists one directory (the current one) and keeps a selection of its entries by index.
 */
public interface ASPFileBrowser<T extends ASPFile> {
	/**
	 * Loads the listing of startingDirectory (the browser's root when null), sorted and filtered.
	 */
	void init(T startingDirectory, ASPFileSortType sortType, String nameFilter, boolean needToCountFiles)
			throws InterruptedException, IOException;

	void destroy();

	T getCurrentDirectory();

	T getParentDirectory();

	String getCurrentDirectoryAbsolutePath();

	/**
	 * Number of entries in the current listing, the bound for every index.
	 */
	int getCount();

	/**
	 * May block until the entry is loaded.
	 */
	T getFile(int index) throws InterruptedException, IOException;

	/**
	 * Returns null when the entry is not loaded yet.
	 */
	T getFileNonBlocking(int index);

	void setSelected(int index, boolean selected);

	boolean isSelected(int index);

	void selectAll();

	void deselectAll();

	boolean isAllSelected();

	/**
	 * Yields positions in the same numbering as getFile.
	 */
	Iterator<Integer> getSelectedFileIndexes();

	void registerDataSetObserver(DataSetObserver observer);

	void unregisterDataSetObserver(DataSetObserver observer);
}
