/*
 * Replies to any request with {"files":{"path":...}}, where the path is the absolute path of
 * StorageHelper's app files directory.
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
import com.bridatix.storage.StorageHelper;

public final class RootPathHandler implements HttpRequestHandler {
    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
        JSONObject result = new JSONObject();
        try {
            JSONObject files = new JSONObject();
            // The nested object is attached before it is filled; org.json keeps the reference, so
            // the path put on the next line still appears in the result.
            result.put("files", files);
            files.put("path", StorageHelper.getAppFilesDir().getAbsolutePath());
        } catch (JSONException e) {
            throw new HttpException("Trouble building json response", e);
        }
        response.setEntity(new JsonEntity(result));
    }
}
