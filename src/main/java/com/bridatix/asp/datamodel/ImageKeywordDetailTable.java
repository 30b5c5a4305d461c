/*
 * A singleton variant of the file keyword model that answers getQueryTable with
 * IMAGE_KEYWORD_DETAIL and inherits insert, URIs and the write table.
 */
package com.bridatix.asp.datamodel;

public final class ImageKeywordDetailTable extends FileKeywordTable {
	private static final class InstanceHolder {
		private static ImageKeywordDetailTable instance = new ImageKeywordDetailTable();
	}
	
	public static ImageKeywordDetailTable getImageKeywordInstance() {
		return InstanceHolder.instance;
	}
	
	private ImageKeywordDetailTable() {
		super();
	}

	/** {@inheritDoc} */
	@Override
	public String getQueryTable() {
		return "IMAGE_KEYWORD_DETAIL";
	}
}
