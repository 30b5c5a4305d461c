/*
 * Adds gzip support to an Apache DefaultHttpClient with one request interceptor and one response
 * interceptor; the class keeps no state of its own.
 */
package com.bridatix.asp.common.util;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class DefaultHttpClientHelper {
	/**
	 * Makes the client ask for gzip and unpack gzip-encoded replies, so callers read plain bodies.
	 */
	public static void addGzipCompressionSupport(DefaultHttpClient client) {
		// A caller's own Accept-Encoding header is left untouched.
		client.addRequestInterceptor(new HttpRequestInterceptor() {
			@Override
			public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
				if (!request.containsHeader("Accept-Encoding")) {
					request.addHeader("Accept-Encoding", "gzip");
				}
			}
		});
		client.addResponseInterceptor(new HttpResponseInterceptor() {
			@Override
			public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
				HttpEntity entity = response.getEntity();
				// Replies with no entity or no Content-Encoding pass through unchanged.
				Header encoding = (entity == null) ? null : entity.getContentEncoding();
				if (encoding != null) {
					for (HeaderElement element : encoding.getElements()) {
						// Element names are compared without regard to case; the first gzip
						// element wraps the entity, which inflates the body as it is read.
						if (element.getName().equalsIgnoreCase("gzip")) {
							response.setEntity(new GzipDecompressingEntity(entity));
							return;
						}
					}
				}
			}
		});
	}
}
