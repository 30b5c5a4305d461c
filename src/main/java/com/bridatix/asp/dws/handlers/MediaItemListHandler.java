/*
 * Answers a JSON list request for media items. The body's "items" object supplies a view, two
 * depth parameters, a sort name and optional search text. ContentIdList turns these into a JSON
 * array of content IDs, and the view then decides whether music, video or photo details are built
 * for those IDs. Any exception after the body is read becomes a 400 whose reason phrase is the
 * exception message, including bad JSON, an ERROR result and an unsupported view.
 */
package com.bridatix.asp.dws.handlers;

import android.util.Log;

import com.bridatix.asp.SortOrderMapper;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.util.JsonEntity;
import com.sec.pcw.service.dlna.MediaInfoList;
import com.sec.pcw.service.media.ContentIdList;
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
import org.json.JSONArray;
import org.json.JSONObject;

public final class MediaItemListHandler implements HttpRequestHandler {
	/**
	 * Debug output is written only when this level's value is at or below Log.DEBUG.
	 */
	private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

	@Override
	public void handle(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext) throws HttpException, IOException {
		// A request without a body gets a 400 and no entity.
		if (!(httpRequest instanceof HttpEntityEnclosingRequest)) {
			if (logLevel.value() <= Log.DEBUG)
				DebugLog.logDebug("mfl_GetMediaItemListHandler", "::handle:" + "Expected some payload in the request but got none");
			httpResponse.setReasonPhrase("No payload in the request");
			httpResponse.setStatusCode(HttpStatus.SC_BAD_REQUEST);
		} else {
			final HttpEntityEnclosingRequest request = (HttpEntityEnclosingRequest) httpRequest;
			final HttpEntity entity = request.getEntity();
			final String entityString = EntityUtils.toString(entity, "UTF-8");

			try {
				final JSONObject entityObj = new JSONObject(entityString);
				// getJSONObject throws when "items" is absent, which sends the request to the 400
				// path.
				JSONObject itemObj = entityObj.getJSONObject("items");

				String view = itemObj.optString("view", null);
				String detailQuality = itemObj.optString("depth1", null);
				String param1 = itemObj.optString("depth2", null);
				String sortOrder = itemObj.optString("sort", null);
				String search = itemObj.optString("search", null);
				// Blank search text is treated as no search.
				if (StringUtils.isEmpty(search)) {
					search = null;
				}

				int sortOrderInDb = SortOrderMapper.getInstance().getCode(sortOrder);
				ContentIdList idList = new ContentIdList();
				String CONTENT_ID_LIST = idList.queryIds(view, detailQuality, param1, sortOrderInDb, search);
				String jsonString = null;
	
				// queryIds reports bad parameters with the literal string ERROR rather than an
				// exception.
				if ("ERROR".equals(CONTENT_ID_LIST)) {
					throw new Exception("Wrong input parameter");
				}
				
				// Example: ["12","7"] becomes {"12","7"}, in the same order.
				JSONArray jsonArray = new JSONArray(CONTENT_ID_LIST);
				String[] contentIdArray = new String[jsonArray.length()];
				for(int i = 0; i < contentIdArray.length; i++){
					contentIdArray[i] = jsonArray.getString(i);
				}
	
				// SONG, ALBUM, ARTIST and GENRE all return music details.
				if (view.equals("SONG") || view.equals("ALBUM") || view.equals("ARTIST") || view.equals("GENRE")) {
					jsonString = MediaInfoList.getMusicInfoList(contentIdArray);
				} else if (view.equals("CLIP")) {
					jsonString = MediaInfoList.getVideoInfoList(contentIdArray);
				} else if (view.equals("IMAGE")) {
					jsonString = MediaInfoList.getPhotoInfoList(contentIdArray);
				} else {
					throw new Exception("Wrong input parameter");
				}
	
				JsonEntity entityOut = new JsonEntity(jsonString);
				httpResponse.setEntity(entityOut);
			} catch (Exception ex) {
				if (logLevel.value() <= Log.DEBUG)
					DebugLog.logDebug("mfl_GetMediaItemListHandler", "::handle:" + "Trouble parsing request body", ex);
				httpResponse.setReasonPhrase(ex.getLocalizedMessage());
				httpResponse.setStatusCode(HttpStatus.SC_BAD_REQUEST);
			}
		}
	}
}
