/*
 * Handles an HTTP request that creates a directory, named by the dir query parameter, inside the
 * loc query parameter, creating any missing parents along the way. It replies 400 when either
 * parameter is absent or empty, and 500 when no directory exists afterwards.
 */
package com.bridatix.asp.dws.handlers;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MkdirHandler implements HttpRequestHandler {
	private static final Logger logger = LoggerFactory.getLogger(MkdirHandler.class);

	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
		final Uri requestUri = Uri.parse(request.getRequestLine().getUri());
		String loc = requestUri.getQueryParameter("loc");
		String dir = requestUri.getQueryParameter("dir");
		logger.debug("Handing mkdir request for loc={}, dir={}", loc, dir);

		// check input parameter
		if (StringUtils.isEmpty(loc) || StringUtils.isEmpty(dir)) {
			logger.warn("::handle: request does not have valid input information loc={}, dir={}",
					loc, dir);
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
			return;
		}

		// create directory at target location.
		final File file = new File(loc, dir);
		// The return value of mkdirs is not used. Success is judged by the isDirectory check
		// below, so a directory that already existed also counts as success, and no status is set
		// for it.
		file.mkdirs();

		if (!file.isDirectory()) {
			logger.warn("::handle: failed to create directory {}", file.getAbsolutePath());
			response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			return;
		}

		logger.debug("Completed mkdir request.  created ", file.getAbsolutePath());
	}
}
