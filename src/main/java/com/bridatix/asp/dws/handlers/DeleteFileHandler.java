/*
 * Handles an HTTP POST that deletes files from one directory and answers with a JSON result. The
 * body carries a Base64 "path", an "items" array of file names and an optional "status". In
 * include mode the listed names are deleted in order. In EXCLUDE mode every entry of the
 * directory, optionally narrowed by a case-insensitive "search" substring, is deleted except the
 * listed ones. Each deleted file's row is then removed from the external MediaStore Files table,
 * and any exception becomes a 400 response carrying the exception message.
 */
package com.bridatix.asp.dws.handlers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.util.JsonEntity;
import com.bridatix.storage.StorageHelper;
import com.sec.pcw.util.DebugLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashSet;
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
import org.json.JSONObject;

public final class DeleteFileHandler
		implements HttpRequestHandler {

	private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

	private final static String[] ID_PROJECTION = {MediaStore.Files.FileColumns._ID};

	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
		// The method is upper-cased, so "post" is accepted. Any other method throws
		// MethodNotSupportedException rather than producing a 400.
		final String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
		if (!method.equals("POST")) {
			throw new MethodNotSupportedException(method + " method not supported");
		}

		String reason = null;

		if (request instanceof HttpEntityEnclosingRequest) {
			final HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
			final String requestBody = EntityUtils.toString(entity, "UTF-8");
			if (logLevel.value() <= Log.DEBUG)
				DebugLog.logDebug("mfl_DeleteFileHandler", "Received delete file request: "
						+ requestBody);
			try {
				final JSONObject jsonReq = new JSONObject(requestBody);
				// A missing status defaults to INCLUDE, and any value other than EXCLUDE, compared
				// case-insensitively, means include.
				final boolean include = !"EXCLUDE".equalsIgnoreCase(jsonReq.optString("status", "INCLUDE"));
				final String fsPathEncoded = jsonReq.getString("path");
				final JSONArray itemIds = jsonReq.getJSONArray("items");

				// The path is Base64 in the URL-safe alphabet without line wrapping. The decoded
				// bytes become a String in the platform default charset.
				final String fsPath = new String(Base64.decode(fsPathEncoded, Base64.URL_SAFE | Base64.NO_WRAP));
				final String basePath = StorageHelper.getStorageRoot().getParentFile().getCanonicalPath();
				final String canonicalPath = new File(fsPath).getCanonicalPath();
				// The canonical path must equal the base or start with the base plus a separator.
				// The separator check keeps /a/bc from counting as inside /a/b.
				if (!canonicalPath.equals(basePath) && !canonicalPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
					throw new FileNotFoundException("path parameter is invalid");
				}
				final File dirToDelete = new File(fsPath);

				if (!dirToDelete.exists() || !dirToDelete.isDirectory()) {
					throw new FileNotFoundException("path does not exist or is not a directory");
				}

				// set default response
				String fileResult = "OK";
				String failedFileName = null;
				int numUndeleted = 0;

				if (include) {
					for (int it = 0; it < itemIds.length(); ++it) {
						File fileToDelete = childFile(dirToDelete, itemIds.getString(it));
						// A name that no longer exists counts as deleted, and its MediaStore row
						// is still removed.
						if (!fileToDelete.exists() || fileToDelete.delete()) {
							deleteFromMediaStore(fileToDelete);
							continue;
						}
						fileResult = "FAIL";
						failedFileName = fileToDelete.getName();
						// The loop stops at the first failed delete and reports that item and all
						// after it as undeleted. For example, 5 items failing at index 2 gives 3.
						numUndeleted = itemIds.length() - it;
						break;
					}
				} else {
					// AKA delete all. but exclude some
					final HashSet<File> exclusions = new HashSet<File>(itemIds.length());
					for (int it = 0; it < itemIds.length(); ++it) {
						final File fileExclude = childFile(dirToDelete, itemIds.getString(it));
						if (fileExclude.exists()) {
							exclusions.add(fileExclude);
						}
					}

					final String search = jsonReq.optString("search");
					final File[] idList;
					if (StringUtils.isNotEmpty(search)) {
						idList = dirToDelete.listFiles(new NameContainsFilter(search));
					} else {
						idList = dirToDelete.listFiles();
					}
					for (int itid = 0; itid < idList.length; ++itid) {
						if (!exclusions.contains(idList[itid])) {
							if (idList[itid].exists()) {
								if (!idList[itid].delete()) {
									fileResult = "FAIL";
									failedFileName = idList[itid].getName();
									numUndeleted = idList.length - exclusions.size() - itid;
									break;
								}
							}
							// Entries that were already gone are still removed from MediaStore.
							deleteFromMediaStore(idList[itid]);
						}
					}
				}

				final JSONObject jsonResp = new JSONObject();
				jsonResp.put("result", fileResult);
				if (failedFileName != null) {
					jsonResp.put("fileName", failedFileName);
				}
				if (numUndeleted > 0) {
					jsonResp.put("numOfUndeleted", numUndeleted);
				}
				response.setEntity(new JsonEntity(jsonResp));
				response.setStatusCode(HttpStatus.SC_OK);
			} catch (Exception ex) {
				// Any exception ends in a 400 whose body is its message: bad JSON, a rejected
				// path, a missing directory or an invalid item name. A FAIL result is still sent
				// with status 200.
				reason = ex.getMessage();
			}
		} else {
			reason = "No request body";
		}

		if (reason != null) {
			// generate the error response
			if (logLevel.value() <= Log.INFO)
				DebugLog.logInfo("mfl_DeleteFileHandler", "::handle:" + reason);
			response.setEntity(new StringEntity(reason));
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
		} else {
			if (logLevel.value() <= Log.DEBUG)
				DebugLog.logDebug("mfl_DeleteFileHandler", "::handle:Request processed successfully");
		}
	}

	/**
	 * Rejects empty names, ".", "..", and any name containing a separator, so the result is always
	 * a direct child of dir. FileNotFoundException sends the rejection to the 400 path.
	 */
	private static File childFile(final File dir, final String name) throws FileNotFoundException {
		if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)
				|| name.indexOf('/') >= 0 || name.indexOf(File.separatorChar) >= 0) {
			throw new FileNotFoundException("item name is invalid");
		}
		return new File(dir, name);
	}

	/**
	 * Looks up the Files row whose DATA equals the absolute path and deletes it by id. It deletes
	 * only when exactly one row matches with a positive id; no match or several matches leave
	 * MediaStore unchanged.
	 */
	private static void deleteFromMediaStore(final File fileToDelete) {
		Cursor cursor = null;
		try {
			final ContentResolver contentResolver = ServiceRegistry.getService(ASPApplication.class).getContentResolver();
			int fileId = -1;

			cursor = contentResolver.query(
					MediaStore.Files.getContentUri("external"),
					ID_PROJECTION,
					MediaStore.Files.FileColumns.DATA + "=?",
					new String[] {fileToDelete.getAbsolutePath()},
					null);
			if (cursor != null && cursor.getCount() == 1) {
				if (cursor.moveToFirst()) {
					fileId = cursor.getInt(0);
				}
			}

			if (fileId > 0) {
				contentResolver.delete(
						MediaStore.Files.getContentUri("external", fileId),
						null,
						null);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Accepts names containing the pattern as a substring, comparing both in lower case under the
	 * default locale.
	 */
	private static final class NameContainsFilter implements FilenameFilter {
		private final String pattern;

		public NameContainsFilter(final String pattern) {
			this.pattern = pattern;
		}

		@Override
		public boolean accept(final File dir, final String filename) {
			return filename.toLowerCase().contains(pattern.toLowerCase());
		}
	}
}
