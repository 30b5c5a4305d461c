/*
 * Edits the data model's allowed-device list, choosing the operation from the last path segment:
 * allowIP registers one device by its IP, and clearIP empties the list. The operation name and the
 * HTTP method must match: allowIP needs PUT and clearIP needs POST. The JSON body is read only
 * when the request carries an entity. A body that is not valid JSON gives a 400 whose body echoes
 * the request text.
 */
package com.bridatix.asp.dws.handlers;

import android.net.Uri;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.AllowedDevice;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.sec.pcw.util.DebugLog;

import java.io.IOException;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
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

public final class AllowIpHandler implements HttpRequestHandler {
    /**
     * Shared by all instances; debug messages below are written only while its value is at or
     * below Log.DEBUG.
     */
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
        String errorMsg = null;
        Uri uri = Uri.parse(request.getRequestLine().getUri());

        String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);

        String apiName = null;
        // The operation name is taken only when the path has exactly five segments; any other
        // depth leaves it null and leads to the 400 just below.
        if (uri.getPathSegments().size() == 5) {
            apiName = uri.getLastPathSegment();
        }

        if (StringUtils.isEmpty(apiName)) {
            response.setReasonPhrase("apiName required");
            response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
        } else if (!"allowIP".equals(apiName) && !"clearIP".equals(apiName)) {
            DebugLog.logDebug("mfl_GetAllowedDeviceListHandler", "apiName isn't supported");
            response.setReasonPhrase("apiName isn't supported");
            response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
        } else if (("allowIP".equals(apiName) && method.equals("PUT")) || ("clearIP".equals(apiName) && method.equals("POST"))) {
            if (request instanceof HttpEntityEnclosingRequest) {
                HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
                // The body is read as UTF-8 for clearIP too, although only allowIP parses it.
                String reqArgJsonStr = EntityUtils.toString(entity, "UTF-8");
                try {
                    if ("allowIP".equals(apiName)) {
                        final JSONObject reqArgJson = new JSONObject(reqArgJsonStr);
                        // optString means a missing ip key does not fail the request; the device
                        // is still built and added.
                        String dmrIp = reqArgJson.optString("ip");
                        final AllowedDevice device = new AllowedDevice(ServiceRegistry.getService(ASPApplication.class));
                        device.setLocalIpAddress(dmrIp);
                        DebugLog.logDebug("mfl_GetAllowedDeviceListHandler", "GetAllowedDLNADeviceListHandler::dmrIp : " + dmrIp);
                        DeviceDataModel.getInstance().addAllowedDevice(device);
                    } else if ("clearIP".equals(apiName)) {
                        DebugLog.logDebug("mfl_GetAllowedDeviceListHandler", "GetAllowedDLNADeviceListHandler::clear");
                        DeviceDataModel.getInstance().clearAllowedDevices();
                    }
                } catch (JSONException e) {
                    errorMsg = "Failed to parse request entity as JSON.\nRequest Entity: " + reqArgJsonStr;
                }
            }
            // A request that is not entity-enclosing skips the block above and leaves errorMsg
            // null, so it still gets 200 without the list being touched.
            if (errorMsg == null) {
                if (logLevel.value() <= Log.DEBUG) {
                    DebugLog.logDebug("mfl_GetAllowedDeviceListHandler", "::handle: Request processed successfully");
                }
                response.setStatusCode(HttpStatus.SC_OK);
            } else {
                DebugLog.logInfo("mfl_GetAllowedDeviceListHandler", errorMsg);
                response.setEntity(new StringEntity(errorMsg));
                response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
            }
        } else {
            DebugLog.logDebug("mfl_GetAllowedDeviceListHandler", method + " method not supported");
            throw new MethodNotSupportedException(method + " method not supported");
        }
    }

}
