/*
 * Server-side deleter for songs. Each batch body has view SONG and nests status INCLUDE and up to
 * 50 source ids under depth1; the parent posts it to the song delete path. cleanOrphans clears
 * artist, album and genre rows for the device through their orphan-clean URIs.
 */
package com.bridatix.asp.media.deleter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.Device;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SongDeleter extends BaseDeviceMediaDeleter {

	public SongDeleter(Device device) {
		super(device, ASPMediaStore.Audio.Media.CONTENT_URI);
	}

	@Override
	protected String getApiPath() {
		return "/api/pCloud/device/media/music/songs/delete";
	}

	@Override
	protected JSONObject buildRequestBody(ArrayList<ContentValues> values, int offset) throws JSONException {
		final JSONObject body = new JSONObject();
		body.put("view", "SONG");

		// Unlike the image and video bodies, status and items sit inside the depth1 object rather
		// than at the top level.
		final JSONObject depth = new JSONObject();
		depth.put("status", "INCLUDE");
		final JSONArray items = new JSONArray();
		final int max = Math.min(offset + 50, values.size());
		for (int i = offset; i < max; i++) {
			final String sourceId = values.get(i).getAsString("source_media_id");
			items.put(sourceId);
		}
		depth.put("items", items);
		body.put("depth1", depth);

		// PC devices also get inRecycleBin at the top level.
		if (getDevice().hasPhysicalType(SlinkDevicePhysicalType.PC)) {
			body.put("inRecycleBin", true);
		}

		return body;
	}

	/**
	 * Sums the counts from one unfiltered delete on each orphan-clean URI.
	 */
	@Override
	public int cleanOrphans(ContentResolver resolver) {
		final int deviceId = getDevice().getId();
		final Uri[] orphanAudioUris = { ASPMediaStore.Audio.Artists.getOrphanCleanUriForDevice(deviceId),
				ASPMediaStore.Audio.Albums.getOrphanCleanUriForDevice(deviceId),
				ASPMediaStore.Audio.Genres.getOrphanCleanUriForDevice(deviceId) };
		int cleaned = 0;
		for (Uri uri : orphanAudioUris) {
			cleaned += resolver.delete(uri, null, null);
		}
		return cleaned;
	}

}
