/*
 * A second singleton of the genre member model that names GENRE_MEMBERS_SYNC as its table and
 * reports no join, inheriting insert, URIs and the write table.
 */
package com.bridatix.asp.datamodel;

public final class GenreMemberSyncTable extends GenreMemberTable {
	private static final class InstanceHolder {
		private static GenreMemberSyncTable instance = new GenreMemberSyncTable();
	}
	
	public static GenreMemberSyncTable getSyncInstance() {
		return InstanceHolder.instance;
	}

	private GenreMemberSyncTable() {
		super();
	}

	/** {@inheritDoc} */
	@Override
	protected String getTableName() {
		return "GENRE_MEMBERS_SYNC";
	}
	
	@Override
	public boolean usesJoin() {
		return false;
	}
}
