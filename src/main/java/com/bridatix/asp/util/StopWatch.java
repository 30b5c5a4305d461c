/*
 * Times a span of code: start records the wall-clock time and a label, and stop logs the label
 * with the elapsed milliseconds under the tag.
 */
package com.bridatix.asp.util;

import com.sec.pcw.util.DebugLog;

import org.slf4j.Logger;

/**
 * This class is useful for measuring and logging code that takes time to execute.
 * 
 * 
 */
public final class StopWatch {
	private final Logger logger;
	private final String tag;
	private String label;
	private long startTime;

	/**
	 * The only constructor leaves logger null, so stop always takes the DebugLog path. For
	 * example, start("load") followed 120 ms later by stop() logs "load 120 ms".
	 */
	public StopWatch(String logTag) {
		logger = null;
		tag = logTag;
	}

	public StopWatch start(String message) {
	    if (logger != null) {
	        label = message + " {} ms";
	    } else {
	        label = message;
	    }
		startTime = System.currentTimeMillis();
		return this;
	}

	public StopWatch stop() {
		long timeTaken = System.currentTimeMillis() - startTime;
		if (logger != null) {
			logger.debug(label, timeTaken);
		} else {
			DebugLog.logDebug(tag, label + " " + timeTaken + " ms");
		}
		return this;
	}
}
