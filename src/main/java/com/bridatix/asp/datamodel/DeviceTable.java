/*
 * Describes the device table: queries and writes use DEVICES, entry and device URIs are built with
 * the "device" segment, and the content URI and MIME types come from ASPMediaStore.Device. The one
 * instance is held in a package-visible InstanceHolder.
 */
package com.bridatix.asp.datamodel;

import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

public final class DeviceTable extends DupAwareDataModel {
	static final class InstanceHolder {
		static DeviceTable instance = new DeviceTable();
	}

	private DeviceTable() {
	}

	@Override
	public Uri entryUri(final long id) {
		return buildEntryUri(id, "device");
	}

	@Override
	public Uri deviceUri(final long deviceId) {
		return buildDeviceUri(deviceId, "device");
	}

	@Override
	public Uri getContentUri() {
		return ASPMediaStore.Device.CONTENT_URI;
	}

	@Override
	protected String getTableName() {
		return "DEVICES";
	}

	@Override
	public String getWriteTable() {
		return "DEVICES";
	}

	@Override
	protected String getIdColumn() {
		return null;
	}

	@Override
	public String getEntryMimeType() {
		return ASPMediaStore.Device.ENTRY_CONTENT_TYPE;
	}

	@Override
	public String getMimeType() {
		return ASPMediaStore.Device.CONTENT_TYPE;
	}

	@Override
	public String[] getProjection(final QueryContext queryContext) {
		return null;
	}

	/**
	 * Always false, so no device row ever matches on title, artist, album or keywords.
	 */
	@Override
	protected boolean matchesColumns(final String[] rowIdAndDupId, final String title, final String artist, final String album, final String keywords) {
		return false;
	}
}
