/*
 * Handles an HTTP request whose UTF-8 JSON body sets where the local device stores saved files. A
 * store value of exactly INTERNAL turns internal storage on; any other value, or no store key,
 * turns it off. The device is saved before {"result":"OK"} is returned. A body that is not valid
 * JSON gives 400, with the raw body echoed in the text.
 */
package com.bridatix.asp.dws.handlers;

import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.util.JsonEntity;
import com.sec.pcw.util.DebugLog;

import java.io.IOException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This http request handler expects a json request.  It sets the device's save location.
 */
public final class SetSaveLocationHandler implements HttpRequestHandler {
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_DWS;

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
        String error = null;
        // A request without an entity changes nothing, sets no body or status, and only logs
        // success.
        if (request instanceof HttpEntityEnclosingRequest) {
            final String requestEntityAsString = EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity(), "UTF-8");

            final DeviceDataModel model = DeviceDataModel.getInstance();
            final Device device = model.getLocalDevice();

            try {
                // parsing json request
                final JSONObject body = new JSONObject(requestEntityAsString);
                // optString yields an empty string for a missing key, so equals is never called on
                // null. The match is case-sensitive, so "internal" also turns internal storage
                // off.
                device.setUseInternalStorage(body.optString("store").equals("INTERNAL"));
                device.save();

                final JSONObject result = new JSONObject();
                // The OK body is built only after save returns, so it always follows a stored
                // change.
                result.put("result", "OK");
                final JsonEntity resultEntity = new JsonEntity(result);
                response.setEntity(resultEntity);
            } catch (JSONException e) {
                error = "Failed to parse request entity as JSON.\nRequest Entity: " + requestEntityAsString;
            }
        }

        if (error == null) {
            if (logLevel.value() <= Log.DEBUG) DebugLog.logDebug("mfl_SetSaveLocationHandler", "Request processed successfully");
        } else {
            DebugLog.logInfo("mfl_SetSaveLocationHandler", error);
            StringEntity responseBody = new StringEntity(error);
            response.setEntity(responseBody);
            response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
        }
    }
}
