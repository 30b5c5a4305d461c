/*
 * Summarises a chosen set of files in one directory. The POST body names the directory as a
 * URL-safe Base64 "path" and lists file names in "items". Its "status" decides whether those names
 * are included or excluded, and an optional "search" filters the listing. handle loads the
 * directory sorted by modification date, selects the matching plain files and passes them to
 * buildSummary, which subclasses override to add detail.
 */
package com.bridatix.asp.dws.handlers;

import android.util.Base64;
import android.util.Log;

import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.filebrowser.LocalASPFile;
import com.bridatix.asp.datamodel.filebrowser.LocalFileBrowser;
import com.bridatix.asp.util.JsonEntity;
import com.sec.pcw.util.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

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
import org.json.JSONException;
import org.json.JSONObject;

public class FilesInfoHandler implements HttpRequestHandler{
	/**
	 * Shared log threshold; debug messages are written only while its value is at or below
	 * Log.DEBUG.
	 */
	private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_DWS;

	@Override
	public void handle(HttpRequest request, HttpResponse response,
			HttpContext context) throws HttpException, IOException {
		if (request instanceof HttpEntityEnclosingRequest) {
			HttpEntity entity = ((HttpEntityEnclosingRequest)request).getEntity();
			final String reqArgJsonStr = EntityUtils.toString(entity, "UTF-8");
			final String encodedPath;
			final String status;
			final String filter;
			// Names go into a set, so duplicates in items collapse and the lookup below is a hash
			// contains.
			final Set<String> items = new HashSet<String>();
			try {
			    final JSONObject reqArgJson = new JSONObject(reqArgJsonStr);
			    // getString makes path and status mandatory, and getJSONArray makes items
			    // mandatory; if one is missing, an exception is thrown and the request ends with
			    // 400 carrying its message.
			    encodedPath = reqArgJson.getString("path");
			    status = reqArgJson.getString("status");
			    filter = reqArgJson.optString("search");
			    
			    final JSONArray itemsJsonAry = reqArgJson.getJSONArray("items");
			    for (int i = 0; i < itemsJsonAry.length(); i++) {
			    	items.add(itemsJsonAry.getString(i));
			    }
			} catch (Exception e) {
            	if (logLevel.value() <= Log.DEBUG) {
                    DebugLog.logDebugWithThrowable("mfl_GetFilesInfoHandler", "::handle:Trouble parsing request body", e);
                }
				response.setReasonPhrase(e.getLocalizedMessage());
				response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
				return;				
			}
			
			final String path = new String(Base64.decode(encodedPath, Base64.URL_SAFE | Base64.NO_WRAP));
			
			final File currentDir = new File(path);
			// The decoded directory must pass isAccessible; otherwise the response is 403 and
			// nothing is listed.
			if (!LocalFileBrowser.isAccessible(currentDir)) {
				response.setReasonPhrase("Forbidden access to requested resource");
				response.setStatusCode(HttpStatus.SC_FORBIDDEN);
				return;
			}
			
			final LocalFileBrowser fileBrowser = new LocalFileBrowser();

	        try {
	            fileBrowser.loadDirectory(new LocalASPFile(currentDir), ASPFileSortType.DATE_MODIFIED_ASC, filter);
	        } catch (InterruptedException e1) {
	            // The interrupt flag is set again before failing, so code further up the thread
	            // still sees the interruption.
	            Thread.currentThread().interrupt();
	            throw new HttpException("Interrupted", e1);
	        }
	        
	        // Any status other than EXCLUDE, compared without regard to case, means include.
	        final boolean include = !"EXCLUDE".equalsIgnoreCase(status);
	        
			List<File> matches = new LinkedList<File>();

			for (int i = 0; i < fileBrowser.getCount(); i++) {
                LocalASPFile file = fileBrowser.getFileAt(i);
                // Directories never match. With items {"a.jpg"} and a directory holding a.jpg and
                // b.jpg, include mode selects a.jpg and EXCLUDE selects b.jpg.
                if (!file.isDirectory()) {
		            if (items.contains(file.getName())) {
		                if (include) {
		                	matches.add(file.getFile());
		                }
		            } else {
		                if (!include) {
		                	matches.add(file.getFile());
		                }
		            }
                }
	        }
			
	        try {
				final JSONObject result = buildSummary(matches);
	            response.setEntity(new JsonEntity(result));
	        } catch (JSONException e) {
	            throw new HttpException("Trouble building json response", e);
	        }
	        
		} else {
        	if (logLevel.value() <= Log.DEBUG) {
                DebugLog.logDebug("mfl_GetFilesInfoHandler", "::handle:Expected some payload in the request but got none");
            }
			response.setReasonPhrase("No payload in the request");
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);	
		}		
	}

	/**
	 * Override to get more info about actual files in list
	 */
	protected JSONObject buildSummary(List<File> matches) throws JSONException {
		// The base summary holds the number of matches and the sum of their lengths in bytes; an
		// empty list gives count 0 and size 0.
		final JSONObject result = new JSONObject();
		result.put("count", matches.size());
		
        long size = 0;
        for (File file : matches) {
        	size += file.length();
        }
        result.put("size", size);
		return result;
	}
}
