/*
 * Handles a POST whose JSON body names a web storage type (SPName) and a sign-in flag (IsSignin).
 * It checks whether a web-storage device with that type, compared ignoring case, is already known,
 * and sends a local REFRESH_ALL broadcast only when that presence differs from the flag. A body
 * that is not valid JSON, or lacks either field, gets a 400 with a message. Other methods throw
 * MethodNotSupportedException.
 */
package com.bridatix.asp.dws.handlers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.sec.pcw.util.DebugLog;

import java.io.IOException;
import java.util.List;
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

/**
 * Handles the device list changed request message
 *
 */
public final class StorageDeviceListChangedHandler implements HttpRequestHandler {

	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_HTTPSERVER;

	/**
	 * Used for LocalBroadcastManager. handle's own parameter is also named context, so this field
	 * is reached through this.context.
	 */
	private final Context context;

	public StorageDeviceListChangedHandler(Context aContext) {
		context = aContext;
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
		// Upper-casing with an English locale keeps the comparison stable under locales with
		// unusual case rules.
		String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
		if (!method.equals("POST")) {
			throw new MethodNotSupportedException(method + " method not supported");
		}

		int status = HttpStatus.SC_OK;
		String errorMessage = null;

		if (request instanceof HttpEntityEnclosingRequest) {
			HttpEntity entity = ((HttpEntityEnclosingRequest)request).getEntity();

			String body = EntityUtils.toString(entity, "UTF-8");
			try {
				final JSONObject jsonBody = new JSONObject(body);

				DebugLog.logDebug("mfl_StorageDeviceListChangedHandler", "StorageDeviceListChangedHandler::body : " + jsonBody);

				// getString and getBoolean throw JSONException when a field is missing, which
				// leads to the 400 in the catch below.
				final String storageName = jsonBody.getString("SPName");
				final boolean isSignin = jsonBody.getBoolean("IsSignin");

				DebugLog.logDebug("mfl_StorageDeviceListChangedHandler", "StorageDeviceListChangedHandler::storageName : " + storageName);
				DebugLog.logDebug("mfl_StorageDeviceListChangedHandler", "StorageDeviceListChangedHandler::isSignin : " + isSignin);

				final DeviceDataModel deviceDataModel = DeviceDataModel.getInstance();

				// This branch sets its own 400 status and returns before the common status code at
				// the end.
				if (storageName == null) {
					response.setEntity(new StringEntity("Storage Name is NULL!"));
					response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
					return;
				}

				final List<Device> storageDevices = deviceDataModel.getDevicesByTransport(SlinkDeviceTransportType.WEB_STORAGE);
				boolean doesExistStorage = false;

				// Devices with no web storage type are skipped. The first case-insensitive match
				// ends the search.
				for (Device device : storageDevices) {
					if (device.getWebStorageType() == null) {
						continue;
					}

					if (device.getWebStorageType().equalsIgnoreCase(storageName)) {
						doesExistStorage = true;
						break;
					}
				}

				DebugLog.logDebug("mfl_StorageDeviceListChangedHandler", "StorageDeviceListChangedHandler::isSignin : " + isSignin + "   doesExistStorage : " + doesExistStorage);

				// Refreshes when signed in but not yet listed, or signed out but still listed,
				// since the device list is then stale.
				if (doesExistStorage ^ isSignin) {
					// one of the following was true - but not both, if both
					// were true
					// or both were false, then nothing would change and
					// nothing
					// is to be done.
					LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("com.bridatix.asp.DataModel.REFRESH_ALL"));
				}
			}
			catch (JSONException e) {
				errorMessage = "Failed to parse request entity as JSON.\nRequest Entity: " + body;
			}
		}

		if (errorMessage == null) {
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				DebugLog.logDebug("mfl_StorageDeviceListChangedHandler", "::handle: Request processed successfully");
			}
		}
		else {
			status = HttpStatus.SC_BAD_REQUEST;
			DebugLog.logInfo("mfl_StorageDeviceListChangedHandler", errorMessage);
			response.setEntity(new StringEntity(errorMessage));
		}

		// A request without an entity skips all processing and still gets 200.
		response.setStatusCode(status);
	}

}
