package com.bridatix.common.android.log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * Hands out one AndroidLogger per name. Each logger's level comes from the closest configured
 * ancestor name.
 */
public class AndroidLoggerFactory implements ILoggerFactory {
	protected final ConcurrentMap<String, AndroidLogger> loggers = new ConcurrentHashMap<String, AndroidLogger>();
	private final Map<String, Integer> levels = new HashMap<String, Integer>();

	@SuppressWarnings("null")
	public Logger getLogger(String name) {
		AndroidLogger androidLogger = loggers.get(name);
		if (androidLogger == null) {
			// Clean up the name a little for logging purposes
			String tag = name;
			if (name != null) {
				int dot = name.lastIndexOf('.');
				// At least two characters must follow the last dot. For example,
				// "com.x.SyncService" becomes "mfl_SyncService". Other names keep their full text
				// as the tag.
				if (dot > 0 && dot < (name.length() - 2)) {
					String lastSegment = name.substring(dot + 1);
					tag = "mfl_" + lastSegment;
					if (tag.length() > 23) {
						tag = tag.substring(0, 23); // limit to Android's
													// max length
					}
				}
			}
			AndroidLogger created = new AndroidLogger(tag);

			// Only the caller whose instance was stored sets its level.
			androidLogger = loggers.putIfAbsent(name, created);
			if (androidLogger == null) {
				androidLogger = created;
				androidLogger.setLevel(resolveLevel(name));
			}
		}

		return androidLogger;
	}

	/**
	 * Resolve and return the logging level for the specified name or one of its
	 * parent loggers
	 * 
	 * @param name
	 *            Name of the logger whose level is to be resolved
	 */
	private int resolveLevel(String name) {

		// Return the assigned level of this or the closest parent logger
		while (true) {
			// Tries "a.b.C", "a.b", "a", "" and then null, so an entry for "" covers every name.
			Integer level = this.levels.get(name);
			if (level != null) {
				return (level).intValue();
			}
			if (name == null) {
				break;
			}

			// Strip the last dot off the logger name
			int dot = name.lastIndexOf('.');
			if (dot >= 0) {
				name = name.substring(0, dot);
			}
			else if (name.length() == 0) {
				name = null;
			}
			else {
				name = "";
			}
		}

		// No level assigned to this logger or any of its parents
		return android.util.Log.VERBOSE;
	}
}
