/*
 * Serves one file transfer session, named by the last path segment of the request URI, and the
 * HTTP method chooses the action. GET looks the session up in the live transfers, then in the
 * manager's transfer cache, then in the FileTransferSessions table, and writes it as JSON through
 * TransferSessionJson. POST asks the manager to create a transfer under that id, and DELETE passes
 * the id to setTransferPaused with false. A row read from the table is wrapped in
 * CursorTransferSession, which answers the session interface from a copied row and uses fixed
 * values for live progress.
 */
package com.bridatix.asp.dws.handlers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.filetransfer.FileTransferManager;
import com.bridatix.asp.filetransfer.FileTransferManagerProvider;
import com.bridatix.asp.filetransfer.FileTransferSession;
import com.bridatix.asp.util.JsonEntity;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.json.JSONObject;

public final class SessionStatusHandler implements HttpRequestHandler {
	/**
	 * Used for the content resolver and to get the shared FileTransferManager.
	 */
	private final Context context;

	public SessionStatusHandler(Context context) {
		this.context = context;
	}

	@Override
	public final void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws HttpException, IOException {
		final Uri uri = Uri.parse(request.getRequestLine().getUri());

		// parse the sessionId out of the path
		final String sessionId = uri.getLastPathSegment();

		// A null or empty segment stops the request with 400 before the manager is fetched.
		if (StringUtils.isEmpty(sessionId)) {
			response.setReasonPhrase("sessionId required");
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
			return;
		}

		final FileTransferManager transferManager = FileTransferManagerProvider.getInstance(this.context);

		final String method = request.getRequestLine().getMethod();
		if ("GET".equalsIgnoreCase(method)) {
			FileTransferSession transferSession = transferManager.getTransfer(sessionId);
			if (transferSession == null) {
				transferSession = transferManager.getTransferCache().get(sessionId);
			}
			if (transferSession == null) {
				// Only sessions not held in memory reach the table, and such a row is reported as
				// COMPLETED whatever state it was stored with.
				transferSession = loadSessionFromDb(sessionId);
				if (transferSession != null) {
					transferSession.setStatus(FileTransferSession.Status.COMPLETED);
				}
			}

			if (transferSession == null) {
				response.setStatusCode(HttpStatus.SC_NOT_FOUND);
			} else {
				new TransferSessionJson();
				final JSONObject responseJson = TransferSessionJson.toJson(transferSession);
				response.setEntity(new JsonEntity(responseJson));
			}
		} else if ("POST".equalsIgnoreCase(method)) {
			final FileTransferSession session = transferManager.createTransfer(sessionId);
			// A null result from createTransfer gives 404; on success the response keeps its
			// default status and has no body.
			if (session == null) {
				response.setStatusCode(HttpStatus.SC_NOT_FOUND);
			}
		} else if ("DELETE".equalsIgnoreCase(method)) {
			transferManager.setTransferPaused(sessionId, false);
		} else {
			response.setStatusCode(HttpStatus.SC_NOT_IMPLEMENTED);
		}
	}

	/**
	 * Reads the first FileTransferSessions row whose uuid equals sessionId; a null cursor or no
	 * matching row gives null. The cursor is always closed in finally, which works because
	 * CursorTransferSession copies the row in its constructor and keeps no reference to the
	 * cursor.
	 */
	private FileTransferSession loadSessionFromDb(String sessionId) {
		final Cursor cursor = this.context.getContentResolver().query(ASPMediaStore.FileTransferSessions.CONTENT_URI, null,
				"uuid=?", new String[] { sessionId }, null);
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					return new CursorTransferSession(cursor);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Answers FileTransferSession from one stored row: counts, size, label and devices come from
	 * the copied columns, while per-file progress values are fixed at zero, null or false. Getters
	 * that unbox getAsLong or getAsInteger throw NullPointerException if the column is missing or
	 * null.
	 */
	private static final class CursorTransferSession implements FileTransferSession {
		/**
		 * Not final, so that setStatus can mark the session complete after it is loaded.
		 */
		private ASPMediaStore.FileTransferState state;
		private final ContentValues values;

		public CursorTransferSession(final Cursor cursor) {
			state = ASPMediaStore.FileTransferState.fromCursor(cursor);

			// simplify extracting the data from the cursor
			values = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, values);
		}

		@Override
		public final String getSessionId() {
			return values.getAsString("uuid");
		}

		@Override
		public final long getStartTime() {
			return values.getAsLong("createdTime");
		}

		@Override
		public final int getPercent() {
			return 0;
		}

		@Override
		public final boolean isAborted() {
			return false;
		}

		@Override
		public final boolean isStopped() {
			return false;
		}

		@Override
		public final int getTotalCount() {
			return values.getAsInteger("numFiles");
		}

		@Override
		public final int getSkippedCount() {
			return values.getAsInteger("numFilesSkipped");
		}

		@Override
		public final Set<Device> getDevices() {
			final int deviceId = values.getAsInteger("sourceDeviceId");
			final Device device = DeviceDataModel.getInstance().getDeviceById(deviceId);
			// Holds the source device alone, or nothing when its id is unknown;
			// TransferSessionJson shows the device name only for a set of size one.
			return device == null ? Collections.<Device> emptySet() : Collections.singleton(device);
		}

		@Override
		public final Device getDevice() {
			final int deviceId = values.getAsInteger("targetDeviceId");
			return DeviceDataModel.getInstance().getDeviceById(deviceId);
		}

		@Override
		public final long getEndTime() {
			return 0;
		}

		@Override
		public final long getTotalBytes() {
			return values.getAsLong("transferSize");
		}

		@Override
		public final long getTotalBytesSent() {
			// Sent bytes equal the stored transfer size, so the completed-session clamp in
			// TransferSessionJson leaves totalBytes unchanged.
			return getTotalBytes();
		}

		@Override
		public final String getLabel() {
			return values.getAsString("firstFileName");
		}

		@Override
		public final boolean isActive() {
			return true;
		}

		@Override
		public final boolean isRunning() {
			return false;
		}

		@Override
		public final boolean isDownload() {
			return false;
		}

		@Override
		public final boolean isAutoUpload() {
			return false;
		}

		@Override
		public final int getCurrentFileIndex() {
			// Points at the last file: 5 files gives index 4, and 0 files gives -1.
			return getTotalCount() - 1;
		}

		@Override
		public final String getFileName() {
			return null;
		}

		@Override
		public final long getCurrentBytesSent() {
			return 0;
		}

		@Override
		public final long getCurrentFileBytes() {
			return 0;
		}

		@Override
		public final Status getStatus() {
			// Any stored state other than COMPLETE is reported as STOPPED.
			return state.equals(ASPMediaStore.FileTransferState.COMPLETE) ? FileTransferSession.Status.COMPLETED : FileTransferSession.Status.STOPPED;
		}

		@Override
		public final String getDestination() {
			return null;
		}

		@Override
		public final boolean isPaused() {
			return false;
		}

		@Override
		public final boolean isThemeEnabled() {
			return false;
		}

		@Override
		public final void setStatus(Status status) {
			// Only COMPLETED changes the state and any other status is ignored, so a session never
			// moves back out of COMPLETE.
			if (status == Status.COMPLETED) {
				state = ASPMediaStore.FileTransferState.COMPLETE;
			}
		}
	}
}
