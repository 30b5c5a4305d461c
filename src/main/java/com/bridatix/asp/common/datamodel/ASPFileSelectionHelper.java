/*
 * Tracks which of a fixed number of list positions are selected and which are directories, keeping
 * running counts so isAllSelected needs no scan. Marking a position as a directory also selects
 * it, and deselectAll leaves directories selected, yet isSelected and the iterator from
 * getSelectedFileIndexes report only non-directory positions. Every index must lie in 0..size-1,
 * or the array access throws ArrayIndexOutOfBoundsException.
 */
package com.bridatix.asp.common.datamodel;

import java.util.Iterator;

public class ASPFileSelectionHelper {
	private final int totalCount;

	private final boolean[] selectedIndexes;
	private final boolean[] directoryIndexes;

	private int selectedCount;
	private int directoryCount;

	public ASPFileSelectionHelper(int size) {
		totalCount = size;
		selectedIndexes = new boolean[size];
		directoryIndexes = new boolean[size];
	}

	public boolean isSelected(int index) {
		return selectedIndexes[index] && !directoryIndexes[index];
	}

	/**
	 * Counts change only on a real transition, so repeating the same value leaves selectedCount
	 * unchanged; the raw flag is read here, so directories count as selected too.
	 */
	public void setSelected(int index, boolean isSelected) {
		boolean wasSelected = selectedIndexes[index];
		if (isSelected && !wasSelected) {
			++selectedCount;
		} else if (!isSelected && wasSelected) {
			--selectedCount;
		}
		selectedIndexes[index] = isSelected;
	}

	public void setIsDirectory(int index) {
		if (!directoryIndexes[index]) {
			++directoryCount;
			directoryIndexes[index] = true;
			setSelected(index, true);
		}
	}

	/**
	 * Example with size 3 and one directory: after selectAll, selectedCount is 3 and
	 * directoryCount 1, so 3 > 1 gives true; if all three were directories, 3 > 3 gives false.
	 */
	public boolean isAllSelected() {
		// selected directories alone do not count as everything being selected
		return selectedCount == totalCount && selectedCount > directoryCount;
	}

	public void selectAll() {
		for (int i = 0; i < totalCount; ++i) {
			setSelected(i, true);
		}
	}

	public void deselectAll() {
		// because directories are always 'selected'
		for (int i = 0; i < totalCount; ++i) {
			if (!directoryIndexes[i]) {
				setSelected(i, false);
			}
		}
	}

	public Iterator<Integer> getSelectedFileIndexes() {
		return new Iterator<Integer>() {
			// Starts at the first reported position, or -1 when there is none, which hasNext reads
			// as exhausted.
			private int index = getNextSelected(0);
			private int lastIndex = -1;

			public boolean hasNext() {
				return index != -1;
			}

			public Integer next() {
				int nextIndex = index;
				lastIndex = nextIndex;
				index = getNextSelected(index + 1);
				return nextIndex;
			}

			// Clears the selection of the position last returned by next; the cursor has already
			// moved past it, so iteration carries on unaffected.
			public void remove() {
				setSelected(lastIndex, false);
			}

			private int getNextSelected(int startIndex) {
				for (int i = startIndex; i < totalCount; ++i) {
					if (isSelected(i)) {
						return i;
					}
				}
				return -1;
			}
		};
	}
}
