/*
 * Answers a video list request. ListRequestParams reads the ID, item limit, sort and search from
 * the request, and VideoListBuilder builds the JSON text returned as the entity.
 */
package com.bridatix.asp.dws.handlers;

import com.bridatix.asp.dws.ListRequestParams;
import com.bridatix.asp.util.JsonEntity;
import com.sec.pcw.service.media.VideoListBuilder;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public final class RequestSearchHandler implements HttpRequestHandler {
	
	@Override
	public void handle(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext) throws HttpException, IOException {
		ListRequestParams requestParams = new ListRequestParams(httpRequest);
		// The parameter order matches the photo list handler; only the builder differs.
		String jsonString = new VideoListBuilder().getVideoList(requestParams.getId(), requestParams.getMaxItems(), requestParams.getSort(), requestParams.getSearch());

		JsonEntity entity = new JsonEntity(jsonString);
		httpResponse.setEntity(entity);
	}
}
