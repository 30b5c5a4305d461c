/*
 * Runs metadata sync commands sent as JSON POST bodies. handle stores three values in instance
 * fields: the content resolver, the local device ID as owner and the remote device ID from the
 * context attribute. buildResponse then picks the Info or Sync command from the "Command" field
 * and executes it with those fields. JSON and protocol errors become a 400 whose plain-text body
 * carries the error and the request text. Because the fields are shared, handle is synchronized.
 */
package com.bridatix.asp.dws.handlers;

import android.content.ContentResolver;
import android.database.StaleDataException;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.util.JsonEntity;
import com.sec.pcw.util.DebugLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

final public class MetadataSyncHandler implements HttpRequestHandler {
	private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_DWS;
	private static final String TAG = "mfl_MetadataSyncHandler";

	/**
	 * Instance fields set per request; handle is synchronized, so requests that share this
	 * handler instance run one at a time.
	 */
	private int deviceId;
	private int ownerId;
	private ContentResolver resolver;
	
	@Override
	public synchronized void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
		// Only POST is accepted; any other method throws before any field is updated.
		String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
		if (!method.equals("POST")) {
			throw new MethodNotSupportedException(method + " method not supported");
		}
		
		resolver = ServiceRegistry.getService(ASPApplication.class).getContentResolver();
		ownerId = DeviceDataModel.getInstance().getLocalDevice().getId();
		Device remoteDevice = (Device) context.getAttribute("MFL_ATTR_DEVICE");
		// When the attribute is missing, deviceId keeps its value from the previous request on
		// this instance, or 0 if there was none.
		if (remoteDevice != null)
			deviceId = remoteDevice.getId();
		
		String errorMessage = null;
		// A POST without a body leaves errorMessage null, so it is logged as a success and no
		// entity is set.
		if (request instanceof HttpEntityEnclosingRequest) {
			HttpEntityEnclosingRequest entityEnclosingRequest = (HttpEntityEnclosingRequest) request;
			HttpEntity entity = entityEnclosingRequest.getEntity();
			String requestEntity = EntityUtils.toString(entity, "UTF-8");
			try {
				JSONObject requestJson = new JSONObject(requestEntity);
				response.setEntity(buildResponse(requestJson));
			} catch (JSONException e) {
				errorMessage = "Failed to parse request entity as JSON.\n" + "Request Entity: " + requestEntity;
			} catch (SyncProtocolException e) {
				errorMessage = "Failed to process sync protocol request.\n" + "Error: " + e.getLocalizedMessage() + "\n"
						+ "Request Entity: " + requestEntity;
			}
		}
		
		if (errorMessage == null) {
			if (logLevel.value() <= Log.DEBUG)
				DebugLog.logDebug(TAG, "Request processed successfully");
		} else {
			// Error messages are logged at info level regardless of logLevel.
			DebugLog.logInfo(TAG, errorMessage);
			response.setEntity(new StringEntity(errorMessage));
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
		}
	}
	
	/**
	 * Chooses a command from "Command" and runs it, retrying while the media store reports stale
	 * data. A missing field or an unknown command throws SyncProtocolException, which handle
	 * reports as a 400.
	 */
	private HttpEntity buildResponse(JSONObject requestJson) throws SyncProtocolException  {
		String command;
		try {
			command = requestJson.getString("Command");
		} catch (JSONException e) {
			throw new SyncProtocolException("The request is missing the \"Command\" field.");
		}
		
		SyncCommand syncCommand = null;
		if (command.equals("Info")) {
			syncCommand = new InfoCommandHandler();
		} else if (command.equals("Sync")) {
			syncCommand = new MediaSyncCommandHandler();
		} else {
			throw new SyncProtocolException("Unknown command: " + command);
		}
		
		boolean doRetry = true;
		int retryCount = 0;
		JSONObject response = null;
		// There are at most five attempts, and if every one throws StaleDataException, response is
		// still null when the entity is built. Other exceptions from execute propagate at once.
		while (doRetry && retryCount < 5) {
			doRetry = false;
			try {
				response = syncCommand.execute(requestJson, resolver, ownerId, deviceId);
			} catch (StaleDataException e) {
				// Some record in the media store has changed while we were working.
				// Retry from top in this case.
				doRetry = true;
				retryCount += 1;
			}
		}
		
		try {
			return new JsonEntity(response);
		} catch (UnsupportedEncodingException e) {
			// JsonEntity's encoding failure is wrapped as an unchecked exception, so it escapes
			// handle rather than becoming a 400.
			throw new RuntimeException("Trouble constructing the response entity");
		}
	}
	
	/**
	 * A sync command receives the parsed request, the resolver, the local device ID as ownerId and
	 * the remote one as deviceId, and returns the JSON response body.
	 */
	static public interface SyncCommand {
		JSONObject execute(JSONObject request, ContentResolver resolver, int ownerId, int deviceId) throws SyncProtocolException;
	}
	
	/**
	 * Checked error for a malformed or unsupported sync request; its message goes into the 400
	 * body.
	 */
	public static class SyncProtocolException extends Exception {
		private static final long serialVersionUID = -4408212037181604359L;
		public SyncProtocolException (String message) {
            super(message);
        }
	}
}
