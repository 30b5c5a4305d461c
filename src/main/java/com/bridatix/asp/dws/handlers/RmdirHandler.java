/*
 * Deletes the directory named by the path query parameter for an HTTP request. It removes the
 * directory alone or, when isRecursive is true, the directory with everything inside it. A missing
 * path gives 400. A path that is not an existing directory gives 500, as does a failed
 * single-directory delete.
 */
package com.bridatix.asp.dws.handlers;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RmdirHandler implements HttpRequestHandler {
	private static final Logger logger = LoggerFactory.getLogger(RmdirHandler.class);

	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
		final Uri requestUri = Uri.parse(request.getRequestLine().getUri());
		String path = requestUri.getQueryParameter("path");
		String isRecursive = requestUri.getQueryParameter("isRecursive");
		logger.debug("Handing rmdir request for {}, isRecursive={}", path, isRecursive);

		// isRecursive parameter is optional. default value = false
		boolean bIsRecursive = Boolean.parseBoolean(isRecursive);

		// check input parameter
		if (StringUtils.isEmpty(path)) {
			logger.warn("::handle: request does not have valid input information path={}", path);
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
			return;
		}

		// the directory to delete
		final File directory = new File(path);

		if (!directory.isDirectory()) {
			logger.warn("::handle: path {} is not a directory", directory.getAbsolutePath());
			response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			return;
		}

		// delete the directory recursively or only the directory itself
		if (bIsRecursive) {
            logger.debug("Deleting directory recursively");
            // deleteDirectory throws IOException when something cannot be removed, which leaves
            // handle without a status set here.
            FileUtils.deleteDirectory(directory);
        } else {
            logger.debug("Deleting only 1 directory");
            // directory.delete would delete only the empty directory.
            if (!directory.delete()) {
                logger.warn("::handle: failed to delete {} ", directory.getAbsolutePath());
                response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
                return;
            }
        }
        logger.debug("Completed rmdir request.");
    }
}
