/*
 * Returns one page of content metadata. The JSON request body gives a start id, forward and
 * backward item limits, a view with two depth levels, a sort name and a search term, and
 * ContentIdInfoList turns these into a JSON string that is sent back unchanged. A request without
 * a body, or a body that fails to parse, gets a 400 status.
 */
package com.bridatix.asp.dws.handlers;

import android.util.Log;

import com.bridatix.asp.SortOrderMapper;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.util.JsonEntity;
import com.sec.pcw.service.media.ContentIdInfoList;
import com.sec.pcw.util.DebugLog;

import java.io.IOException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public final class GetListMetaHandler implements HttpRequestHandler {

   private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

   public final void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
      if (!(request instanceof HttpEntityEnclosingRequest)) {
         if (logLevel.value() <= Log.DEBUG) {
            DebugLog.logDebug("mfl_GetListMetaHandler", "::handle:Expected some payload in the request but got none");
         }
         response.setReasonPhrase("No payload in the request");
         response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
      } else {
         HttpEntityEnclosingRequest er = (HttpEntityEnclosingRequest) request;
         String entity = EntityUtils.toString(er.getEntity(), "UTF-8");
         // These are declared outside the try so they can be used after it; the catch always
         // returns, so they are always assigned on the path that reaches the query.
         int startId;
         int maxItems;
         String view;
         String depth1;
         String depth2;
         int sort;
         String search;
         int backwardMaxItems;

         try {
            JSONObject json = new JSONObject(entity);
            // Every key is optional: a missing startId becomes -1, and missing maxItems or
            // backwardMaxItems become 0, so an empty JSON object still produces a query.
            startId = json.optInt("startId", -1);
            maxItems = json.optInt("maxItems", 0);
            view = json.optString("view");
            depth1 = json.optString("depth1");
            depth2 = json.optString("depth2");
            // The sort name from the request is turned into the numeric code that the query
            // expects by the shared SortOrderMapper instance.
            sort = SortOrderMapper.getInstance().getCode(json.optString("sort"));
            search = json.optString("search");
            backwardMaxItems = json.optInt("backwardMaxItems", 0);
         } catch (Exception e) {
            if (logLevel.value() <= Log.DEBUG) {
               DebugLog.logDebugWithThrowable("mfl_GetListMetaHandler", "::handle:Trouble parsing request body", e);
            }
            // A parse failure, such as a body that is not JSON, is sent back as 400 with the
            // parser's message as the reason phrase.
            response.setReasonPhrase(e.getLocalizedMessage());
            response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
            return;
         }

         String result = new ContentIdInfoList().getContentIdInfoList(startId, maxItems, view, depth1, depth2, sort, search, backwardMaxItems);
         response.setEntity(new JsonEntity(result));
      }
   }
}
