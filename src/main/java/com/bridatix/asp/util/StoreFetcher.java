/*
 * Fetches store settings in two network steps and records which hub flags apply in shared
 * preferences. refreshStoreInfo first makes sure a country code is stored, asking the account
 * service when it is missing. It then requests a directory response whose shopId and storeUrl are
 * kept in static fields. When both are non-empty it builds a second request against that store
 * address, and fetchHubData turns each listed hub entry into a boolean preference. The static
 * fields outlive a call, so a later failed directory request still reuses the last good pair.
 */
package com.bridatix.asp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.AccessManager;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.hybrid.auth.AuthInfo;
import com.sec.pcw.hybrid.update.OperatorInfo;
import com.sec.pcw.util.DebugLog;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StoreFetcher {

	/**
	 * Debug and error messages are written only when this level's value is at or below the
	 * matching Log constant.
	 */
	private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;
	private static final String LOGTAG = "mfl_AspNotificationManager";

	private static String shopId = null;
	private static String storeUrl = null;

    private static void logMessage(String message) {
        if (logLevel.value() <= Log.DEBUG) {
            DebugLog.logDebug(LOGTAG, message);
        }
    }

    public static void refreshStoreInfo(Context context) {
		String uuid = null;
		SharedPreferences prefs = context.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
		// Holds the stored country code; the account lookup below runs only when this is null or
		// empty.
		uuid = prefs.getString("countryCode", null);
		if(StringUtils.isEmpty(uuid)) {
			// no country code stored yet, ask the account service for it
			try {
				AccessManager manager = AccessManager.getInstance(context);
				AuthInfo info = manager.requestAuthInfo();
				// A null auth info leaves the code null, so nothing is stored and the next call
				// asks again.
				uuid = (info != null) ? info.getCountryCode() : null;

                if (logLevel.value() <= Log.DEBUG) {
                    DebugLog.logDebug(LOGTAG, "fetchCountryCode: " + uuid);
                }

                if (uuid != null) {
                    ASPApplication aspApp = ServiceRegistry.getService(ASPApplication.class);
                    SharedPreferences pref = aspApp.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
                    SharedPreferences.Editor bedit = pref.edit();
                    bedit.putString("countryCode", uuid);
                    bedit.commit();
                }

			} catch (Exception e) {
                // Any failure in the lookup is only logged; the request below still goes out, with
                // the text null appended when no code is stored.
                if (logLevel.value() <= Log.ERROR) {
                    DebugLog.logError(LOGTAG, "fetchCountryCode: Exception: " + e.getMessage());
                }
			}
		}

		StringBuilder builder = new StringBuilder("https://directory.hub-gateway.example/common/store?");
		builder.append("deviceId=").append(Build.MODEL);
		builder.append("&countryCode=").append(prefs.getString("countryCode", null));
		builder.append("&mcc=").append(OperatorInfo.encodeParam(OperatorInfo.getMcc(context)));
		builder.append("&mnc=").append(OperatorInfo.encodeParam(OperatorInfo.getMnc(context)));
		builder.append("&csc=").append(OperatorInfo.encodeParam(OperatorInfo.getCsc()));

		String url = builder.toString();
		JSONObject data = null;
		// IO and JSON failures leave data null, which skips the field update below.
		try {
		    URL finalUrl = new URL(url);
		    HttpCookieManager.getInstance();
		    data = HttpCookieManager.fetchJson(finalUrl);
		} catch (IOException e) {
		    DebugLog.logError(LOGTAG, "fetchStoreData: Exception: " + e.getMessage());
		} catch (JSONException e) {
        	DebugLog.logError(LOGTAG, "fetchStoreData: Exception: " + e.getMessage());
        }
		//now that we have this data
		if (data != null && data.optInt("resultCode") == 0){
			logMessage(data.toString());
			shopId = data.optString("shopId");
			storeUrl = data.optString("storeUrl");
		}

		//start fetching the hub values
		if (shopId == null || shopId.isEmpty() || storeUrl == null || storeUrl.isEmpty())
			return;

		StringBuilder hubUrlBuilder = new StringBuilder();
		hubUrlBuilder.append("https://").append(storeUrl).append("common/storeData?");
		hubUrlBuilder.append("deviceId=").append(Build.MODEL);
		hubUrlBuilder.append("&shopId=").append(shopId);
		hubUrlBuilder.append("&csc=").append(OperatorInfo.encodeParam(OperatorInfo.getCsc()));
		hubUrlBuilder.append("&realDeviceId=").append(Build.MODEL);
		hubUrlBuilder.append("&hubFlag=").append("11111");

		fetchHubData(hubUrlBuilder.toString());
	}
	
	private static void fetchHubData(String urlString) {
		JSONObject data = null;

		// Preferences come from the registered application instance, since no context is passed
		// in.
		ASPApplication context = ServiceRegistry.getService(ASPApplication.class);
		SharedPreferences prefs = context.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

	    try {
	        URL url = new URL(urlString);
	        HttpCookieManager.getInstance();
	        data = HttpCookieManager.fetchJson(url);
	    } catch (IOException e) {
	    	DebugLog.logError(LOGTAG, "fetchHubData: Exception: " + e.getMessage());
	    } catch (JSONException e) {
        	DebugLog.logError(LOGTAG, "fetchHubData: Exception: " + e.getMessage());
        }
	    if (data == null)
	    	DebugLog.logDebug("TAG", "fetchHubData: data is null");
	    else {
	    	// Only a zero or absent resultCode leads to updates; a missing or non-array list makes
	    	// the loop condition false at once.
	    	if (data.optInt("resultCode") == 0){
	    		logMessage(data.toString());
	    		JSONArray hubArray = data.optJSONArray("list");
	    		
	    		for (int i = 0; hubArray != null && i < hubArray.length(); i++) {
	    			boolean exists = false;
	    			String key = null;
	    			
	    			try {
	    				String hubType = hubArray.getJSONObject(i).optString("hubType");
	    				String prefValue = hubArray.getJSONObject(i).optString("preloadApkYn");
	    				// Hub types 01 to 05 each map to one preference key and are true only when
	    				// preloadApkYn is exactly "Y". Any other type leaves key null, and the
	    				// entry is skipped.
	    				if (hubType.equals("01")) {
	    					key = "music_hub_key";
							if ( prefValue.equals("Y") )
								exists = true;
	    				} else if ( hubType.equals("02") ) {
	    					key = "video_hub_key";
							if ( prefValue.equals("Y") )
								exists = true;
	    				} else if ( hubType.equals("03") ) {
	    					key = "readers_hub_key";
							if ( prefValue.equals("Y") )
								exists = true;
	    				} else if ( hubType.equals("04") ) {
	    					key = "learning_hub_key";
							if ( prefValue.equals("Y") )
								exists = true;
	    				} else if ( hubType.equals("05") ) {
	    					key = "game_hub_key";
							if ( prefValue.equals("Y") )
								exists = true;
	    				}
	    				
                        if(key != null) {
	        				boolean pref_exists = prefs.getBoolean(key, false);
	        				// Writes only on change: a type 02 entry with "N" clears a stored
	        				// true, while a stored false stays untouched.
	        				if (pref_exists != exists) {
	        					editor.putBoolean(key, exists);
	        					editor.commit();
	        				}
                        }
	    			} catch (JSONException e) {
	    				// A malformed entry is logged and the loop moves on to the next one.
	    				DebugLog.logError(LOGTAG, "fetchHubData: Exception: " + e.getMessage());
	    			}
	    		}
	    	}
	    }

	}
}
