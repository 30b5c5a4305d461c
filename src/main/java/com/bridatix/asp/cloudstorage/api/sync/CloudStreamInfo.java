/*
 * Callers build their reply from these getters and read the body from getInputStream;
 * getResponseMessage is the text that goes with getResponseCode.
 */
package com.bridatix.asp.cloudstorage.api.sync;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

/**
 * A file's content as a plugin serves it from CloudStorageSync.getFile: the stream and what an
 * HTTP response about it needs.
 */
public interface CloudStreamInfo {

	public InputStream getInputStream();

	/**
	 * Bytes the stream holds (of the requested range), or -1 when unknown.
	 */
	public long getContentLength();

	public String getContentType();

	/**
	 * Headers to pass on to the client as they are, such as Content-Range; may be null.
	 */
	public List<Header> getExtraHeaders();

	/**
	 * The HTTP status to answer with, or 0 to let the caller choose (200, or 206 for a range).
	 */
	public int getResponseCode();

	public String getResponseMessage();
}
