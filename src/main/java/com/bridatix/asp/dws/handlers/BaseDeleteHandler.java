/*
 * Handles HTTP POST requests that delete media rows from an Android content provider, along with
 * the files those rows point to. handle() resets the per-request state and parses the JSON body
 * into DeleteSpec objects through the overridable parseDeleteRequests(). It runs deleteMatching()
 * for each spec and writes a JSON result built from the status fields that deleteMatching()
 * updates. Subclasses supply the content Uri and the column reported for rows that survive the
 * delete. They may also replace the request parsing and the path shown to the client.
 */
package com.bridatix.asp.dws.handlers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.util.JsonEntity;
import com.sec.pcw.util.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseDeleteHandler implements HttpRequestHandler
{
	/**
	 * Gates the debug and info log calls in handle(); a message is written only when this level's
	 * value is at or below the Android Log constant.
	 */
	private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_HTTPSERVER;
	protected ContentResolver contentResolver;
	/**
	 * resultStatus, fileName and numOfUndeleted are per-request results shared between handle()
	 * and deleteMatching(). They are reset at the start of each request, and handle() is
	 * synchronized so that concurrent requests cannot mix them.
	 */
	private String resultStatus = "OK";
	private String fileName;
	private int numOfUndeleted = 0;
	
	protected abstract Uri getContentUri();

	protected String normalizePath(String path)
	{
		return path;
	}
	
	/**
	 * Called only after the provider delete has run. A missing file is skipped, and the boolean
	 * returned by File.delete() is ignored.
	 */
	protected void deleteFile(String path) {
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Names the column that is read for each row that remains after a delete; its value, passed
	 * through normalizePath(), becomes the "fileName" in the response.
	 */
	protected abstract String getDataColumn();

	@Override
	public synchronized void handle(HttpRequest request, HttpResponse response, HttpContext context) throws IOException, HttpException
	{
		// Any method other than POST is rejected by throwing, before the shared result fields are
		// reset.
		String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);

		if (!method.equals("POST"))
		{
			throw new MethodNotSupportedException(method + " method not supported");
		}

		contentResolver = ServiceRegistry.getService(ASPApplication.class).getContentResolver();
		resultStatus = "OK";
		fileName = null;
		numOfUndeleted = 0;

		String error = null;
		if (request instanceof HttpEntityEnclosingRequest)
		{
			HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) request;
			HttpEntity requestEntity = entityRequest.getEntity();
			String json = EntityUtils.toString(requestEntity, "UTF-8");

			ArrayList<DeleteSpec> specifications = null;
			try
			{
				JSONObject documentJson = new JSONObject(json);
				// A null spec list is allowed and means nothing is deleted; the response then
				// still reports "OK".
				specifications = parseDeleteRequests(documentJson);
			} catch (JSONException e)
			{
				error = "Failed to parse request entity as JSON.\nRequest Entity: " + json;
			}
		
			if (specifications != null)
			{
				for (int lp = 0; lp < specifications.size(); lp++)
				{
					deleteMatching(specifications.get(lp));
				}
			}
			
            // The JSON body is built even when parsing failed, but in that case the error branch
            // below replaces the entity and sets status 400. The reply carries "result", plus
            // "fileName" (the last surviving row) and "numOfUndeleted" only when rows survived.
            JSONObject document = new JSONObject();
            try {
                document.put("result", resultStatus);
                 if (fileName != null) {
                     document.put("fileName", fileName);
                 }
                 if (numOfUndeleted > 0) {
                     document.put("numOfUndeleted", numOfUndeleted);
                 }
                response.setEntity(new JsonEntity(document));
            } catch(Exception e) {
                error = "failed to generate JSON for response.";
            }   
		} else
		{
			error = "No request body";
		}

		if (error == null)
		{
			if (logLevel.value() <= Log.DEBUG)
				DebugLog.logDebug("mfl_BaseDeleteHandler", "::handle:Request processed successfully");
		} else
		{
			if (logLevel.value() <= Log.INFO)
				DebugLog.logInfo("mfl_BaseDeleteHandler", "::handle:" + error);
			response.setEntity(new StringEntity(error));
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
		}
	}

	/**
	 * The default parse produces one spec that matches _ID against the "items" array, with an
	 * optional "search" filter on DISPLAY_NAME. The "status" field decides whether the ids are
	 * kept in or left out.
	 */
	protected ArrayList<DeleteSpec> parseDeleteRequests(JSONObject documentJson) throws JSONException
	{
		DeleteSpec spec = new DeleteSpec();
		spec.include = isIncluded(documentJson);
		readItems(documentJson, spec.ids);
		spec.idColumn = MediaStore.MediaColumns._ID;
		applySearch(documentJson, spec, MediaStore.MediaColumns.DISPLAY_NAME);
		ArrayList<DeleteSpec> result = new ArrayList<DeleteSpec>(1);
		result.add(spec);
		return result;
	}

	protected static boolean isIncluded(JSONObject documentJson)
	{
		// A missing status or any value other than "EXCLUDE" (case-insensitive) means include.
		return !"EXCLUDE".equalsIgnoreCase(documentJson.optString("status", "INCLUDE"));
	}

	protected static void applySearch(JSONObject documentJson, DeleteSpec spec, String defaultColumn)
	{
		final String searchText = documentJson.optString("search");
		if (StringUtils.isNotEmpty(searchText))
		{
			spec.searchText = searchText;
			spec.searchColumn = defaultColumn;
		}
	}

	protected static void readItems(JSONObject documentJson, ArrayList<String> list) throws JSONException
	{
		// A missing or non-array "items" leaves the list unchanged, and empty entries are skipped.
		JSONArray items = documentJson.optJSONArray("items");
		if (items != null)
		{
			for (int lp = 0; lp < items.length(); lp++)
			{
				String itemId = items.optString(lp);
				if (StringUtils.isNotEmpty(itemId))
				{
					list.add(itemId);
				}
			}
		}
	}

	/**
	 * Puts a backslash before '%', '_' and '\' so the text matches literally under LIKE ... ESCAPE
	 * '\'. For example, "50%_a" becomes "50\%\_a". Null or empty input returns null.
	 */
	protected static String escapeLike(String str)
	{
		StringBuilder builder = new StringBuilder();
		if (StringUtils.isNotEmpty(str))
		{
			for (int lp = 0; lp < str.length(); lp++)
			{
				char c = str.charAt(lp);

				if (c == '%' || c == '_' || c == '\\')
				{
					builder.append('\\');
				}

				builder.append(c);
			}
		}
		return builder.length() > 0 ? builder.toString() : null;
	}

	/** delete all the matching rows.  This method also deletes the related files.
	 * 
	 * @return the number of rows deleted
	 */
	private int deleteMatching(DeleteSpec specification)
	{
		// The clause is built as [key=? AND] [search LIKE '%'||?||'%' ESCAPE '\' AND] id [NOT] IN
		// (?,...), with the args in the same order. For example, ids 5 and 7 with search "a_b"
		// give DISPLAY_NAME LIKE ... AND _id IN (?,?) with the args "a\_b", "5", "7".
		StringBuilder where = new StringBuilder(100);
		ArrayList<String> whereArgs = new ArrayList<String>(specification.ids.size() + 2);

		if (StringUtils.isNotEmpty(specification.keyColumn) && StringUtils.isNotEmpty(specification.keyValue))
		{
			whereArgs.add(specification.keyValue);
			where.append(specification.keyColumn).append("=? AND ");
		}

		if (StringUtils.isNotEmpty(specification.searchText) && StringUtils.isNotEmpty(specification.searchColumn))
		{
			whereArgs.add(escapeLike(specification.searchText));
			where.append(specification.searchColumn);
			where.append(" LIKE '%' || ? || '%' ESCAPE '\\' AND ");
		}

		where.append(specification.idColumn);

		if (!specification.include)
		{
			where.append(" NOT");
		}

		where.append(" IN (");

		for (int lp = 0; lp < specification.ids.size(); lp++)
		{
			whereArgs.add(specification.ids.get(lp));
			if (lp > 0)
			{
				where.append(',');
			}
			where.append('?');
		}

		where.append(')');

		final String[] selectionArgs = whereArgs.toArray(new String[whereArgs.size()]);

		// The DATA paths are read before the delete, because once the rows are gone their paths
		// cannot be found.
		ArrayList<String> filesToDelete = new ArrayList<String>(specification.ids.size());
		Cursor cursor = contentResolver.query(getContentUri(), new String[] {MediaColumns.DATA}, where.toString(), selectionArgs, null);		
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					if (!cursor.isNull(0)) {
						filesToDelete.add(cursor.getString(0));
					}
				}
			} finally {
				cursor.close();
			}
		}
		
		int result = contentResolver.delete(getContentUri(), where.toString(), selectionArgs);
		
		// Some of the listed rows were not deleted: report them and keep their files
		if(specification.include && result != specification.ids.size())
		{
			String pathName = getDataColumn();
			cursor = contentResolver.query(getContentUri(), new String[]{pathName, MediaColumns.DATA}, where.toString(), selectionArgs, null);
			if (cursor != null)
			{
				try
				{
					while (cursor.moveToNext())
					{
						resultStatus = "FAIL";
						numOfUndeleted++;
						// Each surviving row overwrites this field, so only the last one is
						// reported.
						fileName = normalizePath(cursor.getString(0));
						if (!cursor.isNull(1)) {
							filesToDelete.remove(cursor.getString(1));
						}
					}
				} finally
				{
					cursor.close();
				}
			}
		}
		// Files are removed only after the rows have been deleted and the survivors have been
		// filtered out.
		for (String filePath : filesToDelete) {
			deleteFile(filePath);
		}
		return result;
	}

	protected static final class DeleteSpec
	{
		//determines whether the specified IDS are included or excluded
		public boolean include = true;

		//which column the ids are stored in
		public String idColumn;

		//any ids related to the rows to search on
		public ArrayList<String> ids = new ArrayList<String>(50);

		//column to search by
		public String keyColumn;

		//key to search by
		public String keyValue;

		//text to search for
		public String searchText;

		//column to check searchText against
		public String searchColumn;
	}
}
