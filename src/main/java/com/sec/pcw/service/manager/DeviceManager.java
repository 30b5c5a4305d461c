package com.sec.pcw.service.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;

/**
 * This class provides device information. <br>
 * <br>
 * Currently, this class can provide following information. <br>
 * 1. UDN <br>
 */
@SuppressLint("WorldReadableFiles")
public final class DeviceManager {
	private final static Object tag = "mfl_DeviceManager";

	/**
	 * Returns the UDN stored in the preferences of the nearby media server package. If there is no UDN, it returns an empty string.
	 * 
	 * @return The UDN as {@link String}, or an empty string if there is none.
	 */
	public static String getUdn() {
		// Assumes the registry holds an ASPApplication. With no application context, the result is
		// an empty string.
		ASPApplication asp = ServiceRegistry.getService(ASPApplication.class);
		if (asp.getApplicationContext() == null) {
			return "";
		}

		try {
			// Reads another package's preferences through its package context. If that package is
			// not installed, NameNotFoundException is swallowed and the result is empty.
			Context context = asp.getApplicationContext().createPackageContext("com.sec.android.nearby.mediaserver", Context.CONTEXT_IGNORE_SECURITY);
			if (context != null) {
				SharedPreferences saved = context.getSharedPreferences("AllShareMediaServer", Context.MODE_WORLD_READABLE | Context.MODE_MULTI_PROCESS);
				String uid = saved.getString("udn", "");
				return uid.isEmpty() ? "" : uid;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "";
	}

}
