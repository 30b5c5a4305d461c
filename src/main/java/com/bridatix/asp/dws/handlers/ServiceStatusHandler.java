/*
 * Answers with the document list that DocumentList.getDocumentList builds from the request's id,
 * maxItems, sort and search values, as parsed by ListRequestParams.
 */
package com.bridatix.asp.dws.handlers;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import com.bridatix.asp.dws.ListRequestParams;
import com.bridatix.asp.util.JsonEntity;
import com.sec.pcw.service.media.DocumentList;

public final class ServiceStatusHandler implements HttpRequestHandler {
    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
        ListRequestParams listParams = new ListRequestParams(request);

        final DocumentList documentList = new DocumentList();
        final String infoJson = documentList.getDocumentList(listParams.getId(), listParams
                .getMaxItems(), listParams.getSort(), listParams.getSearch());
        // The returned string is wrapped as the JSON body without further checks, and no status is
        // set here.
        response.setEntity(new JsonEntity(infoJson));
    }
}
