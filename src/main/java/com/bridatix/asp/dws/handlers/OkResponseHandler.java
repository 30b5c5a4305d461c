/*
 * Replies to any request, whatever its method or body, with the JSON body {"result":"OK"}, and
 * sets no status code itself.
 */
package com.bridatix.asp.dws.handlers;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import com.bridatix.asp.util.JsonEntity;

/**
 * Just sends an "OK" back in the http response
 */
public final class OkResponseHandler implements HttpRequestHandler {

	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
		// The body is a fixed string, so nothing here can fail to build.
		final JsonEntity entity = new JsonEntity("{\"result\":\"OK\"}");
		response.setEntity(entity);
	}
}
