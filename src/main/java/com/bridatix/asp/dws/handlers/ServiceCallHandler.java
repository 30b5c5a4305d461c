/*
 * Answers an HTTP request with a JSON album list: ListRequestParams reads the id, page size, sort
 * and search values from the request, a new AlbumListBuilder queries with them, and the JSON
 * string it returns becomes the response entity.
 */
package com.bridatix.asp.dws.handlers;

import com.bridatix.asp.dws.ListRequestParams;
import com.bridatix.asp.util.JsonEntity;
import com.sec.pcw.service.media.AlbumListBuilder;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public final class ServiceCallHandler implements HttpRequestHandler {

	@Override
	public final void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws HttpException, IOException {
		final ListRequestParams params = new ListRequestParams(request);
		// A new builder is made for each request, so no builder state is shared between calls.
		final AlbumListBuilder listBuilder = new AlbumListBuilder();
		final String json = listBuilder.queryAlbumList(params.getId(), params.getMaxItems(), params.getSort(), params.getSearch());
		response.setEntity(new JsonEntity(json));
	}
}
