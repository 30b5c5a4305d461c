/*
 * Server-side deleter for videos. Each batch body carries status INCLUDE and up to 50 source ids,
 * and the parent posts it to the video clip delete path; local rows go only after every batch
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

public final class VideoDeleter extends BaseDeviceMediaDeleter {

	public VideoDeleter(Device device) {
		super(device, ASPMediaStore.Video.Media.CONTENT_URI);
	}

	@Override
	protected String getApiPath() {
		return "/api/pCloud/device/media/video/clips/delete";
	}

	@Override
	protected JSONObject buildRequestBody(ArrayList<ContentValues> values, int offset) throws JSONException {
		final JSONObject body = new JSONObject();
		body.put("status", "INCLUDE");

		final JSONArray items = new JSONArray();
		// max clamps the last window: offset 100 of 130 values takes items 100-129.
		final int max = Math.min(offset + 50, values.size());
		for (int i = offset; i < max; i++) {
			final String sourceId = values.get(i).getAsString("source_media_id");
			items.put(sourceId);
		}
		body.put("items", items);

		// inRecycleBin is added only for devices with the PC physical type.
		if (getDevice().hasPhysicalType(SlinkDevicePhysicalType.PC)) {
			body.put("inRecycleBin", true);
		}

		return body;
	}

}
