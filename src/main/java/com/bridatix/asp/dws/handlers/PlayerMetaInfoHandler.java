/*
 * Returns metadata for the media shown in a player view. It reads view, depth1, depth2, sort and
 * search from the body's "items" object and asks ContentIdList for the matching IDs. The raw ID
 * list string is then passed to MediaContentMetaData with a content type of MUSIC, VIDEO or IMAGE,
 * and its JSON text becomes the response. Any exception after the body is read yields a 400 with
 * the exception message as the reason phrase.
 */
package com.bridatix.asp.dws.handlers;

import android.util.Log;

import com.bridatix.asp.SortOrderMapper;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.util.JsonEntity;
import com.sec.pcw.service.media.ContentIdList;
import com.sec.pcw.service.media.MediaContentMetaData;
import com.sec.pcw.util.DebugLog;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public final class PlayerMetaInfoHandler implements HttpRequestHandler {
	private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

	@Override
	public void handle(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext) throws HttpException, IOException {
		// A request without a body is answered with a 400 and no entity.
		if (!(httpRequest instanceof HttpEntityEnclosingRequest)) {
			if (logLevel.value() <= Log.DEBUG)
				DebugLog.logDebug("mfl_GetPlayerMetaInfoHandler", "::handle:" + "Expected some payload in the request but got none");
			httpResponse.setReasonPhrase("No payload in the request");
			httpResponse.setStatusCode(HttpStatus.SC_BAD_REQUEST);
		} else {
			final HttpEntityEnclosingRequest request = (HttpEntityEnclosingRequest) httpRequest;
			final HttpEntity entity = request.getEntity();
			final String entityString = EntityUtils.toString(entity, "UTF-8");

			try {
				final JSONObject entityObj = new JSONObject(entityString);
				JSONObject itemObj = entityObj.getJSONObject("items");
				String view = itemObj.optString("view", null);
				String detailQuality = itemObj.optString("depth1", null);
				String param1 = itemObj.optString("depth2", null);
				// optString gives null when the key is absent, and the sort name is mapped to a
				// database sort code below.
				String sortOrder = itemObj.optString("sort", null);
				String search = itemObj.optString("search", null);
				// An empty search string is passed on as null, meaning no filter.
				if (StringUtils.isEmpty(search)) {
					search = null;
				}

	            int sortOrderInDb = SortOrderMapper.getInstance().getCode(sortOrder);
	            ContentIdList idList = new ContentIdList();
	            String CONTENT_ID_LIST = idList.queryIds(view, detailQuality, param1, sortOrderInDb, search);
	            
	            // ERROR is the failure marker of queryIds. It is turned into an exception so that
	            // the catch below sets the 400.
	            if ("ERROR".equals(CONTENT_ID_LIST)) {
					throw new Exception("Wrong input parameter");
				}
				
				String CONTENT_TYPE;
				// Example: view ALBUM maps to MUSIC and CLIP maps to VIDEO. This check runs only
				// after the ID query has succeeded.
				if(view.equals("SONG") || view.equals("ALBUM") || view.equals("ARTIST") || view.equals("GENRE")){
					CONTENT_TYPE = "MUSIC";
			    }
				else if(view.equals("CLIP")){
			    	CONTENT_TYPE = "VIDEO";	
			    }
				else if(view.equals("IMAGE")){
			    	CONTENT_TYPE = "IMAGE";	
			    }
				else{
					throw new Exception("Wrong input parameter");
				}
				
				MediaContentMetaData metaData = new MediaContentMetaData();
				String jsonString = metaData.queryContentMetaData(CONTENT_ID_LIST, CONTENT_TYPE);
	
				JsonEntity entityOut = new JsonEntity(jsonString);
				httpResponse.setEntity(entityOut);
			} catch (Exception ex) {
				if (logLevel.value() <= Log.DEBUG)
					DebugLog.logDebug("mfl_GetPlayerMetaInfoHandler", "::handle:" + "Trouble parsing request body", ex);
				httpResponse.setReasonPhrase(ex.getLocalizedMessage());
				httpResponse.setStatusCode(HttpStatus.SC_BAD_REQUEST);
			}
		}
	}
}
