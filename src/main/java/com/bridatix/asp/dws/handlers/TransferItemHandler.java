/*
 * Looks up a file transfer session by the last URI path segment. For GET it returns the session as
 * JSON through TransferSessionJson, or a 404 when no session matches. DELETE passes the ID to
 * setTransferPaused with false, and any other method gets a 501.
 */
package com.bridatix.asp.dws.handlers;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.json.JSONObject;

import com.bridatix.asp.filetransfer.FileTransferManager;
import com.bridatix.asp.filetransfer.FileTransferManagerProvider;
import com.bridatix.asp.util.JsonEntity;

/**
 * Reports the state of a transfer session (GET) or acts on it (DELETE).
 */
public final class TransferItemHandler implements HttpRequestHandler {

	/**
	 * Used only to obtain the FileTransferManager on each request.
	 */
	private final Context context;

	public TransferItemHandler(Context context) {
		this.context = context;
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws HttpException, IOException {
        Uri uri = Uri.parse(request.getRequestLine().getUri());
        String transferId = uri.getLastPathSegment();

		FileTransferManager fileTransferManager = FileTransferManagerProvider.getInstance(context);
		String method = request.getRequestLine().getMethod();
		if ("GET".equalsIgnoreCase(method)) {
			SaveFileSession transferSession = null;
			if (StringUtils.isNotEmpty(transferId)) {
				// getHandler is tried first, and findHandler only when that returns null.
				transferSession = fileTransferManager.getHandler(transferId);
				if (transferSession == null) {
					transferSession = fileTransferManager.findHandler(transferId);
				}
			}

			// An empty or missing ID also ends here, since no lookup was made.
			if (transferSession == null) {
				response.setStatusCode(HttpStatus.SC_NOT_FOUND);
			} else {
				JSONObject jsonSession = new TransferSessionJson().toJson(transferSession);
				JsonEntity entityOut = new JsonEntity(jsonSession);
				response.setEntity(entityOut);
			}
		} else if ("DELETE".equalsIgnoreCase(method)) {
			// With an empty ID, DELETE does nothing and the default status is kept.
			if (StringUtils.isNotEmpty(transferId)) {
				fileTransferManager.setTransferPaused(transferId, false);
			}
		} else {
			response.setStatusCode(HttpStatus.SC_NOT_IMPLEMENTED);
		}
	}
}
