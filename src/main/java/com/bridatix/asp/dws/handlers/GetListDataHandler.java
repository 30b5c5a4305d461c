/*
 * Serves a list request: ListRequestParams reads the id, item limit, sort and search from the
 * request, GenreList builds the list, and its JSON string becomes the response entity.
 */
package com.bridatix.asp.dws.handlers;

import com.bridatix.asp.dws.ListRequestParams;
import com.bridatix.asp.util.JsonEntity;
import com.sec.pcw.service.media.GenreList;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public final class GetListDataHandler implements HttpRequestHandler {
	@Override
	public final void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
		ListRequestParams params = new ListRequestParams(request);
		// The query already returns JSON text, so it is wrapped as is without being parsed here.
		String jsonList = new GenreList().getGenreList(params.getId(), params.getMaxItems(), params.getSort(), params.getSearch());
		response.setEntity(new JsonEntity(jsonList));
	}
}
