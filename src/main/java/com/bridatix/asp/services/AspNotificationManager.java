/*
 * Checks a server for a newer notification version and, when there is one, downloads the notice
 * list into shared preferences and announces it with a local broadcast. checkForNotifications runs
 * only when cached auth info exists. It compares the server version with the stored
 * "notifyVersion" and makes sure a country code is stored, requesting auth info if it is missing.
 * It then calls fetchNotifications and saveToPreferences, and stores the new version only if the
 * download parsed. All network I/O blocks the calling thread.
 */
package com.bridatix.asp.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.AccessManager;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.AspLogLevels;
import com.samsung.android.sdk.samsunglink.R;
import com.sec.pcw.hybrid.auth.AuthInfo;
import com.sec.pcw.util.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;

public final class AspNotificationManager {
	
	/**
	 * The broadcast carries no extras; receivers read the stored "notifyText" themselves.
	 */
	private static final String ACTION_BROADCAST = "com.bridatix.asp.framework.AspNotificationManager.BROADCAST_ACTION";
	
	private static final AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;
	private static final String TAG = "mfl_AspNotificationManager";
	
	/**
	 * Writes only when the configured level allows debug output.
	 */
	private static void log(final String text) {
		if (logLevel.value() <= Log.DEBUG) {
			DebugLog.logDebug(TAG, text);
		}
	}

	public static void checkForNotifications(final Context context) {
		
		SharedPreferences prefs = context.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
		// 0 means no version has been stored yet.
		long lastNotificationVersion = prefs.getLong("notifyVersion", 0L);
		
		AuthInfo authInfo = AccessManager.getInstance(context).getCachedAuthInfo();
		
		// Without cached auth info, the method returns with no network call and no broadcast.
		if (authInfo != null) {

			long newNotificationsVersion = fetchNotificationVersion();
			
			// -1 covers HTTP errors, an empty or non-numeric body, and any exception. The
			// broadcast is still sent so listeners can fall back on the stored notices.
			if (newNotificationsVersion < 0L) {
				LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
				localBroadcastManager.sendBroadcast(new Intent(ACTION_BROADCAST));	
			} else if (lastNotificationVersion <= 0L || newNotificationsVersion > lastNotificationVersion) {
				
				// This branch runs when nothing is stored yet or the server is newer. For example,
				// stored 5 and server 7 downloads; stored 7 and server 7 falls to the final else,
				// which only logs.
				String countryCode = prefs.getString("countryCode", null);
				if (StringUtils.isEmpty(countryCode)) {
					try {
						// The country code comes from freshly requested auth info. It is written
						// through the application's preferences for the same file name.
						authInfo = AccessManager.getInstance(context).requestAuthInfo();
						if (authInfo != null) {
							countryCode = authInfo.getCountryCode();
						} else {
							countryCode = null;
						}
						log("fetchCountryCode: " + countryCode);

						if (countryCode != null) {
							SharedPreferences.Editor editor = ServiceRegistry.getService(ASPApplication.class).getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE).edit();
							editor.putString("countryCode", countryCode);
							editor.commit();
						}
					} catch (Exception v_exception) {
					if (logLevel.value() <= Log.ERROR) {
							DebugLog.logError(TAG, "fetchCountryCode: Exception: " + v_exception.getMessage());
						}
					}
					// Re-read after the attempt. If the code is still empty, the method returns
					// with no download and no broadcast.
					countryCode = prefs.getString("countryCode", null);
					if(StringUtils.isEmpty(countryCode)) {
						return;
					}
				}
				
				// A null array, from an HTTP error or a parse failure, still reaches
				// saveToPreferences, which then leaves "notifyText" unchanged.
				final JSONArray noticeJsonArray = fetchNotifications();
				saveToPreferences(noticeJsonArray);
				
				// update shared preference
				if (noticeJsonArray != null) {
					SharedPreferences.Editor editor = prefs.edit();
					// The version is stored only after a successful download. For example, if
					// server 7 fails to download, the stored 5 remains and the next check tries
					// again.
					editor.putLong("notifyVersion", newNotificationsVersion);
					editor.commit();
				}
	        
				// Sent whether or not any notices were saved.
				LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
				localBroadcastManager.sendBroadcast(new Intent(ACTION_BROADCAST));	
				
			} else {
				log("doNotificationCheck: got: " + newNotificationsVersion + " - prev: " + lastNotificationVersion);
			}
		}
		
	}
	
	/**
	 * Synchronized on the class. A null or empty array keeps the previous "notifyText"; the commit
	 * still runs.
	 */
	private synchronized static void saveToPreferences(final JSONArray noticeJsonArray) {
		SharedPreferences.Editor editor = ServiceRegistry.getService(ASPApplication.class).getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE).edit();
		if (noticeJsonArray != null && noticeJsonArray.length() > 0) {
			log("saveJsonToPreferences: #notices: " + noticeJsonArray.length());
			editor.putString("notifyText", noticeJsonArray.toString());
		}
		editor.commit();
	}
	
	/**
	 * A "baseUrl" preference overrides the resource default. The first line of the body, trimmed,
	 * is parsed as a decimal long; for example, "42\n" gives 42. Anything else gives -1.
	 */
	private static long fetchNotificationVersion() {
		final ASPApplication application = ServiceRegistry.getService(ASPApplication.class);
		SharedPreferences preferences = application.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
		final String baseUrl = preferences.getString("baseUrl", application.getString(R.string.base_url));
		final String requestUrl = baseUrl + application.getString(R.string.notify_version_url);
		
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet getRequest = new HttpGet(requestUrl);
			HttpResponse response = httpClient.execute(getRequest);
			
			int statusCode = response.getStatusLine().getStatusCode();
			// Any status other than 200 returns -1 without reading the body.
			if (statusCode != HttpURLConnection.HTTP_OK) {
				if (logLevel.value() <= Log.DEBUG) {
					DebugLog.logDebug(TAG, "fetchNotificationVersion: http error - " + statusCode + ", url: " + requestUrl);
				}
				return -1L;
			} else {

			InputStream content = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line = null;
				try {
					line = reader.readLine();
				// An empty body leaves line null, which falls through to the -1 at the end.
				if (line != null) {
					line = line.trim();
				}
			} catch (IOException v_exception) {
				if (logLevel.value() <= Log.DEBUG) {
					DebugLog.logDebugWithThrowable(TAG, "fetchNotificationVersion: IOException: ", v_exception);
				}
			} finally {
					// since it is not required anymore, close  input stream
				content.close();
			}
				if (line != null) {
					try {
						long version = Long.parseLong(line);
						if (logLevel.value() <= Log.DEBUG) {
							DebugLog.logDebug(TAG, "::fetchNotificationVersion: response:" + version);
						}
						return version;
					} catch (NumberFormatException v_exception) {
						if (logLevel.value() <= Log.DEBUG) {
							DebugLog.logDebugWithThrowable(TAG, "fetchNotificationVersion: NumberFormatException: " + line, v_exception);
						}
					}
				}
			}
		} catch (Exception v_exception) {
			if (logLevel.value() <= Log.DEBUG) {
				DebugLog.logDebugWithThrowable(TAG, "fetchNotificationVersion: Exception: url: " + requestUrl, v_exception);
			}
		}
		return -1L;
	}
	
	/**
	 * Fetches the whole body over HttpURLConnection, decodes it as UTF-8 and parses it as a JSON
	 * array. It returns null on a non-200 status, a body that is not an array, or any exception.
	 */
	private static JSONArray fetchNotifications() {
		final ASPApplication application = ServiceRegistry.getService(ASPApplication.class);
		SharedPreferences preferences = application.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
		final String baseUrl = preferences.getString("baseUrl", application.getString(R.string.base_url));
		final String requestUrl = baseUrl + application.getString(R.string.notify_url);
		log("fetchNotifications: requesting: " + requestUrl);
		JSONArray noticeJsonArray = null;
		try {
			URL url = new URL(requestUrl);
			HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
			try {
				int responseCode = httpUrlConnection.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK) {
					DebugLog.logError(TAG, "fetchNotifications: bad response: " + responseCode);
				} else {
					InputStream stream = httpUrlConnection.getInputStream();
					String response = IOUtils.toString(stream, "UTF-8");
					if (logLevel.value() <= Log.VERBOSE) {
						DebugLog.logVerbose(TAG, "fetchNotifications: response: " + response);
					}
					noticeJsonArray = new JSONArray(response);
				}
			} finally {
				// Runs on both the success and failure paths, so the connection is always
				// released.
				httpUrlConnection.disconnect();
			}
		} catch (Exception v_exception) {
			if (logLevel.value() <= Log.ERROR) {
				DebugLog.logError(TAG, "fetchNotifications: Exception: " + v_exception.getMessage());
			}
		}
		return noticeJsonArray;
	}

}
