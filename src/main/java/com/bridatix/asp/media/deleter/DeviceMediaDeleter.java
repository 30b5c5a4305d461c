/*
 * Base for per-device deleters. It holds the device and the local content URI and declares
 * deleteMedia over rows carrying source_media_id. deleteByMediaIds, which subclasses call, removes
 * those rows from the local table. cleanOrphans does nothing unless overridden.
 */
package com.bridatix.asp.media.deleter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.bridatix.asp.datamodel.Device;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public abstract class DeviceMediaDeleter {

	private final Device device;
	private final Uri contentUri;

	/**
	 * Lets callers stop a deleteMedia run and be told as each item is handled.
	 */
	public interface CancellationToken {

		public boolean isCancelled();

		public void onItemProcessed();
	}

	protected final Device getDevice() {
		return device;
	}

	public DeviceMediaDeleter(Device device, Uri contentUri) {
		this.device = device;
		this.contentUri = contentUri;
	}

	public abstract int deleteMedia(CancellationToken cancelToken, ContentResolver resolver, ArrayList<ContentValues> values)
			throws InterruptedException;

	protected final int deleteByMediaIds(ContentResolver resolver, ArrayList<ContentValues> values) {
		int deleted = 0;

		// Deleting by device and media id.
		final int max = 50;
		for (int i = 0; i < values.size(); i += max) {
			final StringBuilder whereClause = new StringBuilder();
			// One slot for the device id plus one per item in the batch: 120 values give batches
			// of 50, 50 and 20, so 51, 51 and 21 slots.
			final String[] parameters = new String[Math.min(values.size(), i + max) - i + 1];
			parameters[0] = Integer.toString(device.getId());

			whereClause.append('(').append("device_id=?) AND (");
			whereClause.append("source_media_id IN (");

			int p = 1;
			for (int j = i; j < Math.min(values.size(), i + max); j++) {
				final String sourceId = values.get(j).getAsString("source_media_id");
				if (StringUtils.isNotEmpty(sourceId)) {
					parameters[p] = sourceId;
					p++;

					// p has already moved past this id, so p > 2 means an earlier id was written
					// and a comma is needed first.
					if (p > 2) {
						whereClause.append(',');
					}

					whereClause.append('?');
				}
			}
			whereClause.append("))");

			// copyOf trims the array to the slots actually filled, since skipped empty ids would
			// leave trailing nulls.
			deleted += resolver.delete(contentUri, whereClause.toString(), Arrays.copyOf(parameters, p));
		}
		return deleted;
	}

	public int cleanOrphans(ContentResolver resolver) {
		return 0;
	}
}
