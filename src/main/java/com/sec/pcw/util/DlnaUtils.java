/*
 * Helpers for the DLNA features: they detect which AllShare integration the device offers, check
 * for direct-DMC activities, send or clear a renderer's allowed IP through NtsUtils on background
 * threads, and route log output to DebugLog. Every Android lookup takes its Context from the
 * ASPApplication in ServiceRegistry via getContext, and the lookups return a fallback result when
 * that is null.
 */
package com.sec.pcw.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.nts.NtsUtils;

import java.util.List;

import org.json.JSONObject;

public final class DlnaUtils {

    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_DLNA;
    
    public static Context getContext() {
    	return ServiceRegistry.getService(ASPApplication.class);
    }
    
    
    /**
     * Joins elements with ", ", e.g. {"a","b","c"} gives "a, b, c"; an empty array gives an empty
     * string and a null element appears as "null".
     */
    public static String joinStrings(String[] array) {
        StringBuffer sb = new StringBuffer();
        
        int n = array.length;
        for (int i = 0; i < n; ++i) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append(array[i]);
        }
        
        return sb.toString();
    }
    
    public static String getImageSize(String filePath) {
    	
    	BitmapFactory.Options o = new BitmapFactory.Options();
    	// Only the image header is read, so no bitmap is allocated; the result is the reported
    	// width and height, e.g. "640x480".
    	o.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(filePath, o);
    	
    	return o.outWidth + "x" + o.outHeight;
    }
	
    public static void logInfo(Object source, String str) {
    	log(source, str, Log.INFO);
	}
	

    /**
     * A String source is used as the tag directly; any other object contributes its class's simple
     * name, so source must not be null.
     */
    private static void log(Object source, String str, int level) {
    	String tag;
    	if (source instanceof String) {
    		tag = (String)source;
    	}
    	else {
    		tag = source.getClass().getSimpleName();
    	}

		// DEBUG, INFO, WARN and ERROR are always forwarded; VERBOSE and any unknown level are
		// emitted as verbose only when logLevel admits VERBOSE.
		switch (level) {
			case Log.VERBOSE:
				if (logLevel.value() <= Log.VERBOSE) {
					DebugLog.logVerbose(tag, str);
				}
				break;
			case Log.DEBUG:
				DebugLog.logDebug(tag, str);
				break;
			case Log.INFO:
				DebugLog.logInfo(tag, str);
				break;
			case Log.WARN:
				DebugLog.logWarning(tag, str);
				break;
			case Log.ERROR:
				DebugLog.logError(tag, str);
				break;
			default:
				if (logLevel.value() <= Log.VERBOSE) {
					DebugLog.logVerbose(tag, str);
				}
		}
	}
    
    public static void logException(Object source, Exception e) {
    	// Logs the exception's cause, not its message, at WARN.
    	log(source, "Exception : " + e.getCause(), Log.WARN);
    }


	/**
	 * Returns "v2" when the AllShare receiver is found, else "v1" when any activity handles the
	 * PCloudIntent.SEND_MULTI action, else "none", which also covers a null context.
	 */
	public static String getDlnaVersion() {
		// Check ver2
		boolean hasASF_all = isAllShareInstalled();
		boolean hasASF = false;
		if (hasASF_all){
			return "v2";
		} else {
			// Check ver1 by a matching activity
			Intent intent = new Intent();
			intent.setAction("PCloudIntent.SEND_MULTI");
			
			Context ctx = getContext();
			
			if (null != ctx){
				PackageManager pm 	= ctx.getPackageManager();
				List<ResolveInfo> apps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				
				if( 0 < apps.size() ) {
					hasASF = true;
				}
			}			
			
			if (hasASF){
				return "v1";
			} else {
				return "none";
			}
		}
	}


	/**
	 * The explicit component means only that one package's receiver counts; a RuntimeException
	 * from the package query is logged and treated as not installed.
	 */
	private static boolean isAllShareInstalled() {
		boolean hasASF = false;
		Intent intent = new Intent();
		intent.setAction("PCloudIntent.SEND_MULTI");
		// find asf package
		ComponentName cn = new ComponentName("com.sec.android.app.allsharedmc", "com.sec.android.app.allsharedmc.Receiver");
		intent.setComponent(cn);
		PackageManager pm = null;
		List<ResolveInfo> apps = null;
		Context ctx = getContext();
		if(ctx != null) {
			 pm = ctx.getPackageManager();
			 try {
				 apps = pm.queryBroadcastReceivers(intent,
						 PackageManager.MATCH_DEFAULT_ONLY);
			 }
			 catch (RuntimeException e) {
				 apps = null;
				 DebugLog.logError("mfl_DLNAUtils", "isASFAllshareInstalled: queryBroadcastReceivers failed with intent=" + intent + " Exception="+ e);
				 e.printStackTrace();
			 }
			 if (apps != null && apps.size() > 0) {
				 log("DLNAW", "\t matches.size : " + apps.size(), Log.INFO);
				 hasASF = true;
			 }
		}
		return hasASF;
	}
	

	/**
	 * Builds an intent for IMAGE, MUSIC or VIDEO and returns 1 if some activity resolves it; any
	 * other name, a null context or no match gives 0.
	 */
	public static int hasDirectDmcActivity(String activityName) {
		Intent resultIntent = new Intent();
		Uri uri = null;
		int result = 0;
        DebugLog.logError("DLNAW", "nativePlayerType : " + activityName);
		
		if (activityName.equals("IMAGE")) {
			resultIntent.setAction("com.android.gallery.DIRECT_DMC"); // Gallery
			resultIntent.setType("application/gallery");
		} else if (activityName.equals("MUSIC")) {
			uri = Uri.parse("content://com.samsung.android.sdk.samsunglink/player/music");
			resultIntent.setAction("com.android.music.DIRECT_DMC"); // Music player
			resultIntent.setDataAndType(uri, "application/cloud");
		} else if (activityName.equals("VIDEO")) {
			resultIntent.setAction("PCLOUD.EXECUTE_DIRECT_DMC"); // Video player
			resultIntent.setType("application/Videos");
		} else {
			return result;
		}

		Context ctx = getContext();
		
		if (ctx != null) {
			PackageManager pm = ctx.getPackageManager();
			// Check this activity is exist
			List<ResolveInfo> ri = pm.queryIntentActivities(resultIntent, 0);
			if (ri != null && !ri.isEmpty()) {
				result = 1;
			}
		} else {
        	DebugLog.logError("DLNAW", "\t intent context is null");
		}
		
		return result;
	}
	
	public static void noOp() { }
	
	/**
	 * Does nothing when the device id is unknown or ip is empty; otherwise the PUT runs on a new
	 * thread, so the call returns before the server is reached and failures are only logged at
	 * debug level.
	 */
	public static void sendDmrIp(final int deviceIndex, final String ip) {
		final Device device = DeviceDataModel.getInstance().getDeviceById(deviceIndex);
		if (device == null || TextUtils.isEmpty(ip)) {
			return;
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("ip", ip);
					NtsUtils.getInstance().put(device, "api/pCloud/AllShare/DMR/allowIP", jsonObject);
				} catch (Exception ex) {
					if( logLevel.value() <= Log.DEBUG ) {
						DebugLog.logDebugWithThrowable("mfl_DLNAUtils", "[sendDMRIP] error", ex);
					}
				}
			}
		}).start();  
	}
	
	/**
	 * Same pattern as sendDmrIp, but it needs only a known device and posts an empty JSON object
	 * to the clearIP path.
	 */
	public static void clearDmrIp(final int deviceIndex) {
		final Device device = DeviceDataModel.getInstance().getDeviceById(deviceIndex);
		if (device == null) {
			return;
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject();
					NtsUtils.getInstance().post(device, "api/pCloud/AllShare/DMR/clearIP", jsonObject);
				} catch( Exception ex ) {
					if( logLevel.value() <= Log.DEBUG ) {
						DebugLog.logDebugWithThrowable("mfl_DLNAUtils", "[clearDMRIP] error", ex);
					}
				}
			}
		}).start();
	}
}
