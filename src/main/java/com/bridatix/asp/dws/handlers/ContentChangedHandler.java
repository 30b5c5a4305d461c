/*
 * Handles a POST whose JSON body names a peer through "PeerId". It looks the peer up in
 * DeviceDataModel and calls refresh() on that Device. An unknown peer or a body that is not JSON
 * produces a 400 reply with a plain-text message. A valid request is answered with no entity and
 * only a debug log.
 */
package com.bridatix.asp.dws.handlers;

import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.sec.pcw.util.DebugLog;

import java.io.IOException;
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

public final class ContentChangedHandler implements HttpRequestHandler
{
	private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_HTTPSERVER;


	@Override
	public final void handle(final HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException
	{
		String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
		// Methods other than POST are rejected by throwing rather than with a 400 reply.
		if (!method.equals("POST"))
		{
			throw new MethodNotSupportedException(method + " method not supported");
		}

		String error = null;
		// A request without a body leaves error null and so takes the success branch.
		if (request instanceof HttpEntityEnclosingRequest)
		{
			HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) request;
			HttpEntity requestEntity = entityRequest.getEntity();
			String json = EntityUtils.toString(requestEntity, "UTF-8");

			try
			{
				JSONObject documentJson = new JSONObject(json);
				String peerId = documentJson.optString("PeerId");

				// The PeerId is matched as a device UUID; when no device matches, the request is
				// treated as invalid rather than ignored.
				Device contentServer = DeviceDataModel.getInstance().getDeviceByUuid(peerId);
				if (contentServer == null)
				{
					error = "Request did not contain a valid PeerId property";
				} else
				{
					contentServer.refresh();
				}
			} catch (JSONException e)
			{
				error = "Failed to parse request entity as JSON.\nRequest Entity: " + json;
			}
		}

		if (error == null)
		{
			if (logLevel.value() <= Log.DEBUG)
				DebugLog.logDebug("mfl_ContentChangedHandler", "::handle: Request processed successfully");
		} else
		{
			DebugLog.logInfo("mfl_ContentChangedHandler", error);
			response.setEntity(new StringEntity(error));
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);

		}

	}
}
