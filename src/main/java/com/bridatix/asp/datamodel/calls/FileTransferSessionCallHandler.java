/*
 * Reports the state of a file transfer session as a JSON string, keyed by the session id passed as
 * the method. call looks first in the manager's active transfers, then in its transfer cache, then
 * in the FileTransferSessions table. A stored row is wrapped in FileTransferSessionRecord, a
 * read-only view with fixed defaults for live progress fields. toJson then maps the session's
 * status flags to a SlinkFileTransferState and adds the device names.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.filetransfer.FileTransferManager;
import com.bridatix.asp.filetransfer.FileTransferManagerProvider;
import com.bridatix.asp.filetransfer.FileTransferSession;
import com.samsung.android.sdk.samsunglink.R;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils.SlinkFileTransferSessionInfo.SlinkFileTransferState;
import com.sec.pcw.util.DebugLog;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTransferSessionCallHandler implements CallHandler {

	@Override
	public boolean isAsync() {
		return false;
	}

	/**
	 * Application context taken from ServiceRegistry at construction; findSession queries through
	 * it and not through the context passed to call.
	 */
	private final Context context;

	public FileTransferSessionCallHandler() {
		this.context = ServiceRegistry.getService(ASPApplication.class);
	}

	private static final Logger logger = LoggerFactory.getLogger(FileTransferSessionCallHandler.class);

	@Override
	public Bundle call(Context context, String method, Bundle extras) {
		logger.trace("::call: entered");
		JSONObject json = null;
		if (!StringUtils.isEmpty(method)) {
			FileTransferManager manager = FileTransferManagerProvider.getInstance(context);
			// Lookup order is active transfers, then cache, then the database, so a live session
			// wins over a stored record with the same id.
			FileTransferSession session = manager.getTransfer(method);
			if (session == null) {
				session = (FileTransferSession) manager.getTransferCache().get(method);
			}
			if (session == null) {
				session = findSession(method);
			}
			if (session != null) {
				json = toJson(session);
			} else {
				logger.debug("session is null : " + method);
			}
		}
		DebugLog.logDebug("mfl_FileTransferSessionCallHanlder", "json is null? : " + (json == null));
		final Bundle result = new Bundle();
		// An empty method or an unknown session still returns a Bundle, with a null method_result.
		result.putString("method_result", (json != null) ? json.toString() : null);
		return result;
	}

	/**
	 * Takes only the first row matching the uuid; the values are copied out before the finally
	 * block closes the cursor.
	 */
	private FileTransferSession findSession(String sessionId) {
		Cursor c = context.getContentResolver().query(ASPMediaStore.FileTransferSessions.CONTENT_URI, null, "uuid=?", new String[] { sessionId }, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					return new FileTransferSessionRecord(c);
				}
			} finally {
				c.close();
			}
		}
		return null;
	}

	/**
	 * Snapshot of one stored session row. Fields with no column return fixed values: no progress,
	 * not running, not stopped, always active. The only mutable part is state, through setStatus.
	 */
	private static final class FileTransferSessionRecord implements FileTransferSession {

		private ASPMediaStore.FileTransferState state;
		private final ContentValues values;

		public FileTransferSessionRecord(Cursor c) {
			// The state is read from the cursor before the row is copied, while the cursor is
			// still open on that row.
			state = ASPMediaStore.FileTransferState.fromCursor(c);
			values = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, values);
		}

		@Override
		public String getSessionId() {
			return values.getAsString("uuid");
		}

		@Override
		public long getStartTime() {
			return values.getAsLong("createdTime");
		}

		@Override
		public int getPercent() {
			return 0;
		}

		@Override
		public boolean isAborted() {
			return false;
		}

		@Override
		public boolean isStopped() {
			return false;
		}

		@Override
		public int getTotalCount() {
			return values.getAsInteger("numFiles");
		}

		@Override
		public int getSkippedCount() {
			return values.getAsInteger("numFilesSkipped");
		}

		@Override
		public Set<Device> getDevices() {
			// getAsInteger returns null for a missing column, and unboxing that into int throws
			// NullPointerException; the same holds for the other numeric getters here.
			final int sourceId = values.getAsInteger("sourceDeviceId");
			final Device sourceDevice = DeviceDataModel.getInstance().getDeviceById(sourceId);
			return sourceDevice == null ? Collections.<Device> emptySet() : Collections.singleton(sourceDevice);
		}

		@Override
		public Device getDevice() {
			final int targetId = values.getAsInteger("targetDeviceId");
			return DeviceDataModel.getInstance().getDeviceById(targetId);
		}

		@Override
		public long getEndTime() {
			return 0;
		}

		@Override
		public long getTotalBytes() {
			return values.getAsLong("transferSize");
		}

		@Override
		public long getTotalBytesSent() {
			// Reports the full size as sent, since a stored record carries no partial progress.
			return getTotalBytes();
		}

		@Override
		public String getLabel() {
			return values.getAsString("firstFileName");
		}

		@Override
		public boolean isActive() {
			return true;
		}

		@Override
		public boolean isRunning() {
			return false;
		}

		@Override
		public boolean isDownload() {
			return false;
		}

		@Override
		public boolean isAutoUpload() {
			return false;
		}

		@Override
		public int getCurrentFileIndex() {
			// Points at the last file, consistent with a record whose transfer has ended.
			return getTotalCount() - 1;
		}

		@Override
		public String getFileName() {
			return null;
		}

		@Override
		public long getCurrentBytesSent() {
			return 0;
		}

		@Override
		public long getCurrentFileBytes() {
			return 0;
		}

		@Override
		public Status getStatus() {
			// Any stored state other than COMPLETE reads as STOPPED.
			return state.equals(ASPMediaStore.FileTransferState.COMPLETE) ? Status.COMPLETED : Status.STOPPED;
		}

		@Override
		public String getDestination() {
			return null;
		}

		@Override
		public boolean isPaused() {
			return false;
		}

		@Override
		public boolean isThemeEnabled() {
			return false;
		}

		@Override
		public void setStatus(Status status) {
			// Only COMPLETED changes the state, and no status ever moves it back.
			if (status == Status.COMPLETED) {
				state = ASPMediaStore.FileTransferState.COMPLETE;
			}
		}
	}

	private static JSONObject toJson(FileTransferSession session) {
		JSONObject json = new JSONObject();
		try {
			json.put("currentBytesSent", session.getCurrentBytesSent());
			json.put("totalBytesSent", session.getTotalBytes());
			// PENDING is kept only when the status is neither COMPLETED nor STOPPED and the
			// session is neither stopped nor running.
			SlinkFileTransferState status = SlinkFileTransferState.PENDING;
			DebugLog.logDebug("Morgan", "session.getStatus() : " + session.getStatus());

			if (session.getStatus() == FileTransferSession.Status.COMPLETED) {
				status = SlinkFileTransferState.COMPLETE;
			} else if (session.getStatus() == FileTransferSession.Status.STOPPED) {
				status = SlinkFileTransferState.CANCELLED;
			}

			// These flags override the status mapping above. Example: a stored record is never
			// stopped or running, so COMPLETE stays COMPLETE and STOPPED stays CANCELLED.
			if (session.isStopped()) {
				status = SlinkFileTransferState.ERROR;
			} else if (session.isRunning()) {
				status = SlinkFileTransferState.IN_PROGRESS;
			}

			json.put("status", status);
			json.put("id", session.getSessionId());

			Set<Device> devices = session.getDevices();
			String name;

			// A single device supplies both controllerName and sourceName; no device or several
			// devices fall back to the localized unknown label.
			if (devices.size() == 1) {
				name = devices.iterator().next().getName();
			} else {
				name = ServiceRegistry.getService(ASPApplication.class).getString(R.string.setting_unknown);
			}

			json.put("controllerName", name);
			json.put("sourceName", name);
			Device target = session.getDevice();
			json.put("targetName", target != null ? target.getName() : ServiceRegistry.getService(ASPApplication.class).getString(R.string.setting_unknown));

		} catch (JSONException e) {
			throw new RuntimeException("Trouble building json response", e);
		}
		DebugLog.logError("Morgan", "json : " + json.toString());
		return json;
	}

}
