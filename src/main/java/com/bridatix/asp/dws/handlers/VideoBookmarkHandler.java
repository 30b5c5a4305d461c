/*
 * Returns the stored playback bookmark of each requested video. A POST body of the form
 * {"items":[ids]} is turned into a parameterized IN query on the external video table. Each
 * matching row is written as an object with "id" and "bookmark" into a "bookmarks" array. Bad JSON
 * gives a 400, and a failure while building the response gives a 500.
 */
package com.bridatix.asp.dws.handlers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bridatix.asp.util.JsonEntity;

public final class VideoBookmarkHandler implements HttpRequestHandler {

	@Override
	public void handle(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext) throws HttpException, IOException {
		String method = httpRequest.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
		// Only POST is allowed; any other method throws MethodNotSupportedException.
		if (!method.equals("POST")) {
			throw new MethodNotSupportedException(method + " method not supported");
		}

		// get a list of bookmark positions for the items requested
		if (!(httpRequest instanceof HttpEntityEnclosingRequest)) {
			httpResponse.setReasonPhrase("No payload in the request");
			httpResponse.setStatusCode(HttpStatus.SC_BAD_REQUEST);
		} else {
			String[] searchArgs;
			// The ID values go into searchArgs, and only "?" placeholders go into the SQL text.
			StringBuilder where = new StringBuilder();

			try {
				HttpEntityEnclosingRequest request = (HttpEntityEnclosingRequest) httpRequest;
				HttpEntity entity = request.getEntity();
				String entityString = EntityUtils.toString(entity, "UTF-8");
				JSONObject entityObj = new JSONObject(entityString);
				JSONArray items = entityObj.getJSONArray("items");
				searchArgs = new String[items.length()];
				where.append("_id IN (");
				// Example: three items give "_id IN (?,?,?)", with searchArgs holding the three
				// IDs in order.
				for (int i = 0; i < items.length(); ++i) {
					searchArgs[i] = items.getString(i);
					if (i > 0) {
						where.append(',');
					}
					where.append('?');
				}
				where.append(')');
			} catch (JSONException ex) {
				httpResponse.setReasonPhrase("Invalid JSON request.");
				httpResponse.setStatusCode(HttpStatus.SC_BAD_REQUEST);
				return;
			}

			JSONObject json = new JSONObject();
			JSONArray bookmarks = new JSONArray();
			try {
				String[] columns = new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.BOOKMARK };
				ContentResolver resolver = ServiceRegistry.getService(ASPApplication.class).getContentResolver();
				// IDs with no matching row are simply absent from the result, and the row order is
				// the provider's.
				Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, where.toString(), searchArgs, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						// Example: 90500 ms becomes 90, since integer division drops the
						// remainder.
						JSONObject bookmark = new JSONObject();
						bookmark.put("id", cursor.getString(0));
						bookmark.put("bookmark", cursor.getLong(1) / 1000); // bookmark is stored in ms, reported in whole seconds
						bookmarks.put(bookmark);
					}
					cursor.close();
				}
				json.put("bookmarks", bookmarks);
				httpResponse.setEntity(new JsonEntity(json));
				httpResponse.setStatusCode(HttpStatus.SC_OK);
			} catch (UnsupportedEncodingException | JSONException e) {
				// No entity is set in this case.
				httpResponse.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}
}
