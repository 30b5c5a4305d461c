/*
 * Returns device status or information as JSON. With a uniqueId query parameter, it looks up that
 * wearable through WearableDeviceManager and reports DeviceInfo.getDeviceStatus for it. Without
 * one, it returns DeviceInfo.getDeviceInfo.
 */
package com.bridatix.asp.dws.handlers;

import android.net.Uri;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.util.JsonEntity;
import com.samsung.android.sdk.samsung.wearable.WearableDeviceManager;
import com.sec.pcw.service.device.DeviceInfo;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.json.JSONObject;

public final class WearableInfoHandler implements HttpRequestHandler {

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
        Uri uri = Uri.parse(request.getRequestLine().getUri());
        String id = null;
        String p = uri.getQueryParameter("uniqueId");
        if (p != null) {
            // insert a ':' between every two characters of the id
            id = "";
            // For example, "A1B2C3" becomes "A1:B2:C3", and an odd-length "ABC" becomes "AB:C".
            for (int i=0; i<p.length(); i++) {
                if (i!=0 && i % 2 == 0) {
                    id = id + ":";
                }
                id = id + p.charAt(i);
            }
        }

        if (id != null) {
            ASPApplication app = ServiceRegistry.getService(ASPApplication.class);

            WearableDeviceManager wdm = WearableDeviceManager.getInstance(app);

            // A null result from getWearableDevice for the formatted id is the only case answered
            // with 400.
            Device d = wdm.getWearableDevice(id);
            if (d != null) {
                JSONObject status = DeviceInfo.getDeviceStatus(d);
                response.setEntity(new JsonEntity(status.toString()));
            } else {
                response.setReasonPhrase("failed to call getWearableInfoByDeviceId in this client");
                response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
            }
        } else {
            String infoJson = DeviceInfo.getDeviceInfo();
            response.setEntity(new JsonEntity(infoJson));
        }
    }
}
