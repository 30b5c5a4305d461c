/*
 * Geolocation model that queries and writes the same GEO_LOCATION table, exposes one shared
 * instance and offers no per-device view.
 */
package com.bridatix.asp.datamodel;

import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

public final class GeoLocationTable extends BaseDataModel {

	/**
	 * A public list of geolocation columns; getProjection itself returns null and does not use it.
	 */
	public static final String[] projection = new String[] {
			"_id",
			"latitude",
			"longitude",
			"addr",
			"langagecode",
		};

	/**
	 * Prevents instantiation of this class from outside.
	 */
	private GeoLocationTable() {
		super();
	}

	@Override
	public Uri entryUri(long id) {
		return buildEntryUri(id, "geolocation");
	}
	
	@Override
	public Uri deviceUri(long id) {
		// Every request for a device-scoped URI throws UnsupportedOperationException, so device
		// filtering cannot be routed through this model.
		throw new UnsupportedOperationException("No per-device filtering for GeoLocation.");
	}

	/**
	 * {@inheritDoc}
	 * @return <code>null</code>
	 */
	@Override
	public String[] getProjection(final QueryContext qc) {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	protected String getIdColumn() {
		return null;
	}

	@Override
	public Uri getContentUri() {
		return ASPMediaStore.GeoLocation.CONTENT_URI;
	}
	
	/** {@inheritDoc} */
	@Override
	public String getQueryTable() {
		return "GEO_LOCATION";
	}

	/** {@inheritDoc} */
	@Override
	public String getWriteTable() {
		return "GEO_LOCATION";
	}

	@Override
	public String getEntryMimeType() {
		return ASPMediaStore.GeoLocation.ENTRY_CONTENT_TYPE;
	}

	@Override
	public String getMimeType() {
		return ASPMediaStore.GeoLocation.CONTENT_TYPE;
	}
	
	/**
	 * Holder idiom: the instance is created on the first getInstance call.
	 */
	private static final class InstanceHolder {
		public static final GeoLocationTable instance = new GeoLocationTable();
	}
	
	public static GeoLocationTable getInstance() {
		return InstanceHolder.instance;
	}
}
