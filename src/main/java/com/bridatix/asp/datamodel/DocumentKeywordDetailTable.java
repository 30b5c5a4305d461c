/*
 * Keeps FileKeywordTable behaviour but reads from DOCUMENT_KEYWORD_DETAIL, the only override. The
 * single instance comes from getInstance.
 */
package com.bridatix.asp.datamodel;

public final class DocumentKeywordDetailTable extends FileKeywordTable {
	private static final class InstanceHolder {
		private static DocumentKeywordDetailTable instance = new DocumentKeywordDetailTable();
	}

	public static DocumentKeywordDetailTable getInstance() {
		return InstanceHolder.instance;
	}

	private DocumentKeywordDetailTable() {
	}

	@Override
	public String getQueryTable() {
		return "DOCUMENT_KEYWORD_DETAIL";
	}
}
