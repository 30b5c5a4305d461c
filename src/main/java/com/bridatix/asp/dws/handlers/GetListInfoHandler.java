/*
 * Answers a size-and-count query for a content list. The JSON request body names a view, two
 * optional depth levels and a search term, and ContentListQuery turns these into a JSON array of
 * file paths. The response is a JSON object with the total byte length and the number of those
 * paths. A request without a body, or a body that fails to parse, gets a 400 status instead.
 */
package com.bridatix.asp.dws.handlers;

import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.util.JsonEntity;
import com.sec.pcw.service.media.ContentListQuery;
import com.sec.pcw.util.DebugLog;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class GetListInfoHandler implements HttpRequestHandler {

   private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

   public final void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
      // Only entity-enclosing requests such as POST carry a body, so any other request is rejected
      // with 400 before anything is read.
      if (!(request instanceof HttpEntityEnclosingRequest)) {
         if (logLevel.value() <= Log.DEBUG) {
            DebugLog.logDebug("mfl_GetListInfoHandler", "::handle:Expected some payload in the request but got none");
         }
         response.setReasonPhrase("No payload in the request");
         response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
      } else {
         HttpEntityEnclosingRequest er = (HttpEntityEnclosingRequest) request;

         String entity = EntityUtils.toString(er.getEntity(), "UTF-8");

         String view;
         String depth1;
         String depth2;
         String search;

         try {
            JSONObject json = new JSONObject(entity);
            // view and search use getString, which throws when the key is absent, so both are
            // required, while depth1 and depth2 are optional; a missing required key ends in the
            // catch below.
            view = json.getString("view");
            depth1 = json.optString("depth1");
            depth2 = json.optString("depth2");
            search = json.getString("search");
         } catch (Exception e) {
            if (logLevel.value() <= Log.DEBUG) {
               DebugLog.logDebugWithThrowable("mfl_GetListInfoHandler", "::handle:Trouble parsing request body", e);
            }
            // The parser's message becomes the reason phrase, so the client sees why its body was
            // rejected.
            response.setReasonPhrase(e.getLocalizedMessage());
            response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
            return;
         }

         String contentListStr = new ContentListQuery().getContentList(view, depth1, depth2, search);
         try {
            long size = 0;
            long count = 0;
            JSONArray contentList = new JSONArray(contentListStr);

            for (int i = 0; i < contentList.length(); ++i) {
               String path = contentList.getString(i);
               File file = new File(path);
               // File.length returns 0 for a path that does not exist, so such a path still adds
               // one to count but nothing to size; for example, paths of 100 and 250 bytes plus
               // one missing path give size 350 and count 3.
               size += file.length();
               ++count;
            }

            JSONObject json = new JSONObject();
            json.put("size", size);
            json.put("count", count);
            response.setEntity(new JsonEntity(json));
         } catch (Exception e) {
            // A query result that is not a valid array of strings is reported as an IOException
            // rather than a 400, since the request itself was valid.
            throw new IOException(e);
         }
      }
   }
}
