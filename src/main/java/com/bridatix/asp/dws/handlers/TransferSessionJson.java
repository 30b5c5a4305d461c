/*
 * Builds a JSON snapshot of a file transfer session's progress. It copies counters from the
 * session, derives the average rate and remaining time from the wall clock, and adds an array of
 * single-pair name objects. It is a stateless helper whose only public entry is toJson. JSON
 * errors surface as unchecked exceptions.
 */
package com.bridatix.asp.dws.handlers;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.filetransfer.FileTransferSession;
import com.samsung.android.sdk.samsunglink.R;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TransferSessionJson {

	public static JSONObject toJson(FileTransferSession transferSession) {
		final JSONObject result = new JSONObject();

		try {
			result.put("noOfTotalFiles", transferSession.getTotalCount());
			result.put("indexOfFile", transferSession.getCurrentFileIndex());
			result.put("currentFile", transferSession.getFileName());
			result.put("currentBytesSent", transferSession.getCurrentBytesSent());
			result.put("currentBytes", transferSession.getCurrentFileBytes());
			result.put("currentTab", transferSession.getDestination());
			result.put("totalBytesSent", transferSession.getTotalBytesSent());
			// When a completed session sent fewer bytes than planned, the sent count is reported
			// as the total, so progress reads full; e.g. total 1000, sent 800 gives totalBytes
			// 800.
			if (transferSession.getStatus().equals(FileTransferSession.Status.COMPLETED)) {
				if (transferSession.getTotalBytes() > transferSession.getTotalBytesSent()) {
					result.put("totalBytes", transferSession.getTotalBytesSent());
				} else {
					result.put("totalBytes", transferSession.getTotalBytes());
				}
			} else {
				result.put("totalBytes", transferSession.getTotalBytes());
			}
			result.put("sourceId", "TMP_SOURCE_ID");
			result.put("targetId", transferSession.getDevice().getPeerId());
			result.put("controllerId", "TMP_CONTROLLER_ID");
			result.put("status", transferSession.getStatus());
			result.put("stopReason", "NULL");
			result.put("stopReasonCode", 0);
			result.put("role", 2);

			result.put("sessionCreationTime", transferSession.getStartTime());
			result.put("id", transferSession.getSessionId());
			result.put("deleteAfterUpload", StringUtils.EMPTY);
			final long currentTimeMillis = System.currentTimeMillis();
			final long duration = currentTimeMillis - transferSession.getStartTime();
			final long averageRate;
			// The positive-duration guard avoids dividing by zero. Integer division gives bytes
			// per millisecond when the start time is a currentTimeMillis value; e.g. 5000 bytes
			// over 2000 ms gives 2.
			if (duration > 0) {
				averageRate = transferSession.getTotalBytesSent() / duration;
			} else {
				averageRate = -1;
			}
			result.put("transferRate", averageRate);
			long remainingTime;
			// A rate under one byte per unit truncates to 0, so this check also reports -1 for it.
			// Otherwise, with 10000 total, 5000 sent and rate 2, the result is 2500.
			if (averageRate > 0) {
				remainingTime = (transferSession.getTotalBytes() - transferSession.getTotalBytesSent()) / averageRate;
			} else {
				remainingTime = -1;
			}
			result.put("remainingTime", remainingTime);

			final JSONArray displayName = new JSONArray();
			final String sourceName;
			final Set<Device> devices = transferSession.getDevices();
			// Only a single device gives a real name; zero or several fall back to the localized
			// "unknown" string.
			if (devices.size() == 1) {
				sourceName = devices.iterator().next().getName();
			} else {
				sourceName = ServiceRegistry.getService(ASPApplication.class).getString(R.string.setting_unknown);
			}
			displayName.put(keyValueJson("controllerName", sourceName));
			displayName.put(keyValueJson("sourceName", sourceName));
			displayName.put(keyValueJson("targetName", transferSession.getDevice().getName()));
			result.put("displayName", displayName);
		} catch (JSONException e) {
			// Wrapping in an unchecked exception spares callers from handling JSONException.
			throw new RuntimeException("Trouble building json response", e);
		}
		return result;
	}

	private static JSONObject keyValueJson(String key, String value) throws JSONException {
		JSONObject result = new JSONObject();
		result.put(key, value);
		return result;
	}
}
