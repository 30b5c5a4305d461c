/*
 * Server-side deleter for documents. Each batch body carries status INCLUDE, the personal flag
 * given at construction and up to 50 source ids, and the parent posts it to the document delete
 * path.
 */
package com.bridatix.asp.media.deleter;

import android.content.ContentValues;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.Device;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DocumentDeleter extends BaseDeviceMediaDeleter {

	/**
	 * Sent as isPersonal in every request body.
	 */
	private final boolean personal;

	public DocumentDeleter(Device device, boolean personal) {
		super(device, ASPMediaStore.Documents.Media.CONTENT_URI);
		this.personal = personal;
	}

	@Override
	protected String getApiPath() {
		return "/api/pCloud/device/media/doc/files/delete";
	}

	@Override
	protected JSONObject buildRequestBody(ArrayList<ContentValues> values, int offset) throws JSONException {
		final JSONObject body = new JSONObject();
		body.put("status", "INCLUDE");
		body.put("isPersonal", personal);

		final JSONArray items = new JSONArray();
		// Window of at most 50 items from offset: offset 100 of 120 values yields items 100-119.
		final int max = Math.min(offset + 50, values.size());
		for (int i = offset; i < max; i++) {
			final String sourceId = values.get(i).getAsString("source_media_id");
			items.put(sourceId);
		}
		body.put("items", items);

		// Devices with the PC physical type get inRecycleBin set to true; the key is omitted for
		// other devices.
		if (getDevice().hasPhysicalType(SlinkDevicePhysicalType.PC)) {
			body.put("inRecycleBin", true);
		}

		return body;
	}

}
