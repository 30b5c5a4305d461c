/*
 * Answers every request, whatever its method or body, with a fixed JSON object that reports the
 * upload, videoallow and wifionly settings all as OFF.
 */
package com.bridatix.asp.dws.handlers;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.json.JSONException;
import org.json.JSONObject;

import com.bridatix.asp.util.JsonEntity;

public final class AutoUploadSettingsHandler implements HttpRequestHandler {
    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
        JSONObject result;
        try {
            result = new JSONObject();
            result.put("upload", "OFF");
            result.put("videoallow", "OFF");
            result.put("wifionly", "OFF");
        } catch (JSONException e) {
            // A JSONException while building the object is rethrown as HttpException, so no entity
            // is set on the response.
            throw new HttpException("Trouble building json response", e);
        }
        response.setEntity(new JsonEntity(result));
    }
}
