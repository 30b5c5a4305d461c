/*
 * Translates between sort types, sort names and numeric sort codes, and builds an ORDER BY
 * expression that ranks files by document type. The two lookup maps are filled once, in the
 * private constructor of the lazily created singleton. The clause is a static string built at
 * class load, and class loading fails if any document type has no extensions.
 */
package com.bridatix.asp;

import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.bridatix.asp.common.util.FileTypeHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;

/**
 * Maps an ASPFileSortType to any number of meaningful representations, be it by query parameters, sort by expressions (like WHEN...THEN) and more.
 */
public final class SortOrderMapper {
	
	/**
	 * Holder for lazy, one-time construction of the singleton instance.
	 */
	private static final class Holder {
		private static final SortOrderMapper INSTANCE = new SortOrderMapper();
	}
	
	public final static SortOrderMapper getInstance() {
		return Holder.INSTANCE;
	}

	private SortOrderMapper() {
		this.codeByName.put("OLD", 23);
		this.codeByName.put("RECENT", 24);
		this.codeByName.put("ASC_DATE", 17);
		this.codeByName.put("DESC_DATE", 18);
		this.codeByName.put("ATOZ", 15);
		this.codeByName.put("ZTOA", 16);
		this.codeByName.put("ASC_SIZE", 11);
		this.codeByName.put("DESC_SIZE", 12);
		this.codeByName.put("ASC_TIME", 19);
		this.codeByName.put("DESC_TIME", 20);
		this.codeByName.put("ASC_ALBUM", 9);
		this.codeByName.put("DESC_ALBUM", 10);
		this.codeByName.put("ASC_ARTIST", 5);
		this.codeByName.put("DESC_ARTIST", 6);
		this.codeByName.put("ASC_GENRE", 7);
		this.codeByName.put("DESC_GENRE", 8);
		this.codeByName.put("FILE_TYPE", 25);
		
		nameBySortType.put(ASPFileSortType.DATE_MODIFIED_ASC, "OLD");
		nameBySortType.put(ASPFileSortType.DATE_MODIFIED_DESC, "RECENT");
		nameBySortType.put(ASPFileSortType.NAME_ASC, "ATOZ");
		nameBySortType.put(ASPFileSortType.NAME_DESC, "ZTOA");
		nameBySortType.put(ASPFileSortType.SIZE_ASC, "ASC_SIZE");
		nameBySortType.put(ASPFileSortType.SIZE_DESC, "DESC_SIZE");
		nameBySortType.put(ASPFileSortType.DURATION_ASC, "ASC_TIME");
		nameBySortType.put(ASPFileSortType.DURATION_DESC, "DESC_TIME");
		nameBySortType.put(ASPFileSortType.TYPE_ASC, "FILE_TYPE");
	}
	
	/**
	 * Field initializers run before the constructor body whatever their position, so both maps
	 * exist when the constructor fills them.
	 */
	private final Map<String, Integer> codeByName = new HashMap<String, Integer>();
	/**
	 * Bidirectional map: getName looks up by sort type and getSortType by name. A repeated name or
	 * sort type would replace the earlier pair.
	 */
	private final BidiMap nameBySortType = new DualHashBidiMap();
	
	public static final String caseOrderClause;
	
	static {
		// For two document types with extensions {x} and {y, z}, this builds: CASE WHEN
		// (_display_name LIKE '%.x') THEN 1 WHEN (_display_name LIKE '%.y') || (_display_name LIKE
		// '%.z') THEN 2 ELSE 3 END,_display_name COLLATE LOCALIZED. The ELSE rank is one past the
		// last type's rank.
		final StringBuilder sb = new StringBuilder("CASE ");
		int i = 1;
		for (final FileTypeHelper.DocumentType docType : FileTypeHelper.DocumentType.values()) {
			final Collection<String> extensions = FileTypeHelper.getExtensionsForAspDocumentType(docType);
			if (extensions.isEmpty()) {
				throw new IllegalStateException("Expected all document types to have extensions defined");
			}
			String prefix = "WHEN ";
			for (final String extension : extensions) {
				sb.append(prefix + "(_display_name LIKE '%." + extension + "') ");
				prefix = "|| ";
			}
			sb.append("THEN " + i++ + " ");
		}
		sb.append("ELSE " + i + " END");
		sb.append(',').append("_display_name COLLATE LOCALIZED");
		caseOrderClause = sb.toString();
	}
	
	/**
	 * Returns -1 for any name not in the table, including null. For example, getCode("ATOZ") gives
	 * 15.
	 */
	public final int getCode(final String code) {
		final Integer intValue = this.codeByName.get(code);
		return intValue == null ? -1 : intValue.intValue();
	}
	
	public final String getName(final ASPFileSortType sortType) {
		return (String) this.nameBySortType.get(sortType);
	}
	
	/**
	 * Returns null for names that have a code but no sort type, such as ASC_ALBUM.
	 */
	public final ASPFileSortType getSortType(final String name) {
		return (ASPFileSortType) this.nameBySortType.getKey(name);
	}
}
