/*
 * Handles a POST whose UTF-8 JSON body names a device by uniqueId and hostPeerId and gives it a
 * new networkMode. The handler parses the mode as an SlinkNetworkMode constant and scans the
 * DeviceDataModel devices for one matching both ids. It then sets the mode on that device and
 * saves it. A parse error, an unknown mode or no matching device produces 400 with a plain-text
 * reason. Any other method is rejected with MethodNotSupportedException before the body is read.
 */
package com.bridatix.asp.dws.handlers;

import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;
import com.sec.pcw.util.DebugLog;

import java.io.IOException;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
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
 * This http request handler expects a json request.
 */
public final class NetworkModeChangedHandler implements HttpRequestHandler {
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_HTTPSERVER;

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {

        // Upper-casing with a fixed locale lets "post" match too and avoids locale-specific case
        // rules.
        final String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
        if (!method.equals("POST")) {
            throw new MethodNotSupportedException(method + " method not supported");
        }

        String error = null;
        // A request without an entity skips all processing and leaves error null, so it is
        // answered 200.
        if (request instanceof HttpEntityEnclosingRequest) {
            final String requestEntityAsString = EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity(), "UTF-8");
            try {
                // parsing json request
                final JSONObject body = new JSONObject(requestEntityAsString);
                DebugLog.logDebug("mfl_NetworkModeChangedHandler", "NetworkModeChangedHandler::body : " +
                        body);

                // optString returns an empty string, not null, for a missing key. An absent
                // networkMode therefore fails valueOf below, and an absent id fails the device
                // match.
                final String uniqueId = body.optString("uniqueId");
                final String networkMode = body.optString("networkMode");
                final String hostPeerId = body.optString("hostPeerId");

                DebugLog.logDebug("mfl_NetworkModeChangedHandler", "NetworkModeChangedHandler::uniqueId : " +
                        uniqueId);
                DebugLog.logDebug("mfl_NetworkModeChangedHandler", "NetworkModeChangedHandler::networkMode : " +
                        networkMode);
                DebugLog.logDebug("mfl_NetworkModeChangedHandler", "NetworkModeChangedHandler::hostPeerId : " +
                        hostPeerId);

                if (uniqueId == null || networkMode == null || hostPeerId == null) {
                    StringEntity responseBody = new StringEntity("body item have NULL!");
                    response.setEntity(responseBody);
                    response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
                    return;
                }

                final SlinkNetworkMode slinkNetworkMode;
                try {
                    // valueOf needs the exact constant name, case included. Any other text,
                    // including an empty string, throws IllegalArgumentException and yields 400
                    // with its own message.
                    slinkNetworkMode = SlinkNetworkMode.valueOf(networkMode);
                } catch (IllegalArgumentException e) {
                    StringEntity responseBody = new StringEntity("Request did not contain a valid networkMode property");
                    response.setEntity(responseBody);
                    response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
                    return;
                }

                // find device by uniqueId
                final DeviceDataModel model = DeviceDataModel.getInstance();

                Device foundDevice = null;
                // Both ids must match exactly, and StringUtils.equals treats two nulls as equal.
                // The loop does not stop at the first hit, so when several devices match, the last
                // one wins. The matching device is then fetched again by id from the model before
                // it is changed.
                for (Device dev : model.getDevices()) {
                    if (StringUtils.equals(dev.getDeviceUniqueId(), uniqueId) && StringUtils.equals(dev.getHostPeerId(), hostPeerId)) {
                        foundDevice = model.getDeviceById(dev.getId());
                    }
                }

                // if no such device, fail with 400.
                if (foundDevice == null) {
                    // No match is reported as a bad uniqueId, even when only hostPeerId differed.
                    error = "Request did not contain a valid uniqueId property";
                } else {
                    // change network mode
                    foundDevice.setNetworkMode(slinkNetworkMode);
                    DebugLog.logDebug("mfl_NetworkModeChangedHandler", "::handle: NetworkModeChanged successfully");
                    foundDevice.save();
                }
            } catch (JSONException e) {
                // The raw body is echoed into the 400 response text to show what failed to parse.
                error = "Failed to parse request entity as JSON.\nRequest Entity: " + requestEntityAsString;
            }
        }

        if (error == null) {
            if (logLevel.value() <= Log.DEBUG) DebugLog.logDebug("mfl_NetworkModeChangedHandler", "::handle: Request processed successfully");
            response.setStatusCode(HttpStatus.SC_OK);
        } else {
            DebugLog.logInfo("mfl_NetworkModeChangedHandler", error);
            StringEntity responseBody = new StringEntity(error);
            response.setEntity(responseBody);
            response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
        }
    }
}
