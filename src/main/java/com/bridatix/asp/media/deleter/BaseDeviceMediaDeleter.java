/*
 * Deletes media on a remote device by posting source ids to a server API in batches of 50, then
 * removes the same rows locally only if no batch was rejected. Subclasses supply the API path and
 * the JSON body for each batch.
 */
package com.bridatix.asp.media.deleter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.nts.NtsUtils;
import com.sec.pcw.util.DebugLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseDeviceMediaDeleter extends DeviceMediaDeleter {

	public BaseDeviceMediaDeleter(Device device, Uri contentUri) {
		super(device, contentUri);
	}

	@Override
	public final int deleteMedia(CancellationToken cancelToken, ContentResolver resolver, ArrayList<ContentValues> values)
			throws InterruptedException {
		boolean failed = false;
		try {
			// The step of 50 must match the window buildRequestBody reads from offset: with 120
			// values the requests cover 0-49, 50-99 and 100-119, and a FAIL stops the loop.
			for (int offset = 0; offset < values.size() && !failed; offset += 50) {
				JSONObject resultJson = NtsUtils.getInstance().post(getDevice(), getApiPath(), buildRequestBody(values, offset));
				// optString yields an empty string when "result" is absent, so only an explicit
				// FAIL counts as a rejection.
				String result = resultJson.optString("result");
				if ("FAIL".equals(result)) {
					failed = true;
					if (getDevice().isSyncServer()) {
						getDevice().refresh();
					}
				}
			}

			if (!failed) {
				return deleteByMediaIds(resolver, values);
			}
		} catch (Exception e) {
			DebugLog.logErrorWithThrowable("mfl_BaseASPDeviceMediaDeleter", "Failed to delete media.", e);
		}
		// Reached after a rejected batch or any exception, including JSON errors from
		// buildRequestBody.
		return 0;
	}

	protected abstract String getApiPath();

	protected abstract JSONObject buildRequestBody(ArrayList<ContentValues> values, int offset) throws JSONException;

}
