/*
 * Maps each sort choice to an SQL ORDER BY fragment, a column name optionally followed by DESC,
 * for a cursor query, and maps such a fragment back to its constant. The two duration sorts have
 * no fragment, so getCursorSortOrder returns null for them and the reverse lookup never yields
 * them.
 */
package com.bridatix.asp.common.datamodel;

public enum ASPFileSortType {
	DATE_MODIFIED_ASC("last_modified"),
	DATE_MODIFIED_DESC("last_modified DESC"),
	SIZE_ASC("_size"),
	SIZE_DESC("_size DESC"),
	NAME_ASC("_display_name"),
	NAME_DESC("_display_name DESC"),
	TYPE_ASC("mime_type"),
	TYPE_DESC("mime_type DESC"),
	DURATION_ASC(null),
	DURATION_DESC(null);

	private final String cursorSortOrder;

	private ASPFileSortType(final String columnName) {
		cursorSortOrder = columnName;
	}

	public final String getCursorSortOrder() {
		return cursorSortOrder;
	}

	/**
	 * @param cursorSortOrder - string representing ASPFileTypes cursor sort order
	 * @return - ASPFileSortType associated with cursorSortOrder
	 */
	public static ASPFileSortType getSortTypeFromCursorSortOrder(final String cursorSortOrder) {
		// Null input and any unmatched string give null; matching ignores case, so "_SIZE desc"
		// yields SIZE_DESC, but the single space before DESC must be kept.
		ASPFileSortType result = null;
		if (cursorSortOrder != null) {
			for (ASPFileSortType sortType : values()) {
				if (cursorSortOrder.equalsIgnoreCase(sortType.cursorSortOrder)) {
					result = sortType;
					break;
				}
			}
		}
		return result;
	}

	public static ASPFileSortType getDefaultSortType() {
		return ASPFileSortType.DATE_MODIFIED_DESC;
	}
}
