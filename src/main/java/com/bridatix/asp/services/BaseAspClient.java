/*
 * Base class for server clients. It holds the application context and forwards requests to the
 * AccessManager singleton.
 */
package com.bridatix.asp.services;

import android.content.Context;

import com.bridatix.asp.AccessManager;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class BaseAspClient {
	
	protected final Context context;

	public BaseAspClient(final Context context) {
		// The application context is kept so the client does not hold on to a shorter-lived
		// context passed in.
		this.context = context.getApplicationContext();
	}

	protected final AccessManager getAspService() {
		return AccessManager.getInstance(context);
	}
	
	protected final String fetchString(final String path, final String data) throws IOException {
		return AccessManager.getInstance(context).postFwkRequest(path, data);
	}

	protected final String postString(final String uri, final String data) throws IOException {
		return AccessManager.getInstance(context).executeSecurityPost(uri, data, null);
	}
	
	/**
	 * True only for a non-empty response containing "<error>". For example, null gives false and
	 * "<r><error>x</error></r>" gives true.
	 */
	protected static boolean isErrorResponse(final String response) {
		return !StringUtils.isEmpty(response) && StringUtils.contains(response, "<error>");
	}
}
