/*
 * Server-side deleter for images. Each batch body carries status INCLUDE and up to 50 source ids,
 * and the parent posts it to the image delete path, deleting local rows only if every batch
 * succeeds.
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

public final class ImageDeleter extends BaseDeviceMediaDeleter {

	public ImageDeleter(Device device) {
		super(device, ASPMediaStore.Images.Media.CONTENT_URI);
	}

	@Override
	protected String getApiPath() {
		return "/api/pCloud/device/media/photo/images/delete";
	}

	@Override
	protected JSONObject buildRequestBody(ArrayList<ContentValues> values, int offset) throws JSONException {
		final JSONObject body = new JSONObject();
		body.put("status", "INCLUDE");

		final JSONArray items = new JSONArray();
		// Reads the same 50-item window the parent steps through: offset 50 of 60 values gives
		// items 50-59.
		final int max = Math.min(offset + 50, values.size());
		for (int i = offset; i < max; i++) {
			final String sourceId = values.get(i).getAsString("source_media_id");
			items.put(sourceId);
		}
		body.put("items", items);

		// Only devices with the PC physical type get inRecycleBin.
		if (getDevice().hasPhysicalType(SlinkDevicePhysicalType.PC)) {
			body.put("inRecycleBin", true);
		}

		return body;
	}

}
