/*
 * Deletes document rows, splitting them into groups by device and also by the is_personal flag,
 * with each group getting its own deleter. The flag is added to the projection and to the sort
 * order, so rows sharing a device and flag arrive together. SLINK deleters are given the flag of
 * their group.
 */
package com.bridatix.asp.media;

import android.database.Cursor;
import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.media.deleter.DeviceMediaDeleter;
import com.bridatix.asp.media.deleter.DocumentDeleter;
import com.bridatix.asp.media.deleter.DocumentJournalDeleter;
import com.bridatix.asp.media.deleter.GenericCloudDeleter;

import org.apache.commons.lang3.ArrayUtils;

public final class DocumentMediaLoadTask extends DeviceMediaLoadTask {
	/**
	 * Holds the flag of the last row read. createSource runs after switchDeviceIfChanged has
	 * updated it, so a new SLINK deleter gets the new group's flag.
	 */
	private boolean lastPersonal = false;

	@Override
	protected final Uri getContentUri() {
		return ASPMediaStore.Documents.Media.CONTENT_URI;
	}

	@Override
	protected final DeviceMediaDeleter createSource(Device device) {
		DeviceMediaDeleter source = null;
		switch (device.getTransportType()) {
			case SLINK:
				source = new DocumentDeleter(device, lastPersonal);
				break;
			case LOCAL:
				source = new DocumentJournalDeleter(device);
				break;
			case WEB_STORAGE:
				source = new GenericCloudDeleter(device, ASPMediaStore.Documents.Media.CONTENT_URI);
				break;
			default:
				break;
		}
		return source;
	}

	@Override
	protected final String[] getProjection() {
		return (String[]) ArrayUtils.add(super.getProjection(), "is_personal");
	}

	@Override
	protected final boolean switchDeviceIfChanged(Cursor cursor) {
		boolean switched = super.switchDeviceIfChanged(cursor);

		boolean personal = CursorUtils.getBoolean(cursor, "is_personal");
		// A flag change within one device counts as a switch and flushes the buffered group;
		// sorted rows (device 1, false) then (1, true) form two groups.
		switched |= (personal != lastPersonal);
		lastPersonal = personal;
		return switched;
	}

	@Override
	protected final String getSortOrder() {
		return super.getSortOrder() + ",is_personal";
	}
}
