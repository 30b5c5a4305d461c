/*
 * Adapts the SLF4J logger interface to Android logging: each trace, debug, info, warn and error
 * call first compares the level set through setLevel with the matching android.util.Log priority.
 * Only when that level is enabled does it format the message with SLF4J's MessageFormatter and
 * pass it to DebugLog, tagged with the logger name. Markers are ignored through the base class.
 * AndroidLoggerFactory in this package builds the instances and calls setLevel right after
 * creating each one.
 */
package com.bridatix.common.android.log;

import com.sec.pcw.util.DebugLog;

import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

public class AndroidLogger extends MarkerIgnoringBase {
	private static final long serialVersionUID = -1227274521521287937L;

	/**
	 * Takes an android.util.Log priority, and messages below it are dropped; for example, WARN (5)
	 * silences trace, debug and info.
	 */
	public final void setLevel(int level) {
		this.level = level;
	}

	/**
	 * Until setLevel runs this stays 0, which is below VERBOSE (2), so every level check passes.
	 */
	private int level;

	/**
	 * The name is the tag passed with every DebugLog call this logger makes.
	 */
	protected AndroidLogger(String name) {
		this.name = name; // same as android tag
	}

	/**
	 * Each is*Enabled check compares with <=, so a level of DEBUG (3) enables debug and the levels
	 * above it but not trace (VERBOSE, 2).
	 */
	public boolean isTraceEnabled() {
		return this.level <= android.util.Log.VERBOSE;
	}

	public void trace(String msg) {
		if (isTraceEnabled()) {
			DebugLog.logVerbose(name, msg);
		}
	}

	/**
	 * The single-argument forms reuse formatMessage with null as the second argument.
	 */
	public void trace(String format, Object arg) {
		if (isTraceEnabled()) {
			DebugLog.logVerbose(name, formatMessage(format, arg, null));
		}
	}

	public void trace(String format, Object arg1, Object arg2) {
		if (isTraceEnabled()) {
			DebugLog.logVerbose(name, formatMessage(format, arg1, arg2));
		}
	}

	/**
	 * The varargs forms format through formatArray instead of formatMessage.
	 */
	public void trace(String format, Object... arguments) {
		if (isTraceEnabled()) {
			DebugLog.logVerbose(name, formatArray(format, arguments));
		}
	}

	/**
	 * The Throwable forms pass msg unformatted, so any {} placeholders in it appear literally.
	 */
	public void trace(String msg, Throwable t) {
		if (isTraceEnabled()) {
			DebugLog.logVerboseWithThrowable(name, msg, t);
		}
	}

	public boolean isDebugEnabled() {
		return this.level <= android.util.Log.DEBUG;
	}

	public void debug(String msg) {
		if (isDebugEnabled()) {
			DebugLog.logDebug(name, msg);
		}
	}

	public void debug(String format, Object arg) {
		if (isDebugEnabled()) {
			DebugLog.logDebug(name, formatMessage(format, arg, null));
		}
	}

	public void debug(String format, Object arg1, Object arg2) {
		if (isDebugEnabled()) {
			DebugLog.logDebug(name, formatMessage(format, arg1, arg2));
		}
	}

	public void debug(String format, Object... arguments) {
		if (isDebugEnabled()) {
			DebugLog.logDebug(name, formatArray(format, arguments));
		}
	}

	public void debug(String msg, Throwable t) {
		if (isDebugEnabled()) {
			DebugLog.logDebugWithThrowable(name, msg, t);
		}
	}

	public boolean isInfoEnabled() {
		return this.level <= android.util.Log.INFO;
	}

	public void info(String msg) {
		if (isInfoEnabled()) {
			DebugLog.logInfo(name, msg);
		}
	}

	public void info(String format, Object arg) {
		if (isInfoEnabled()) {
			DebugLog.logInfo(name, formatMessage(format, arg, null));
		}
	}

	public void info(String format, Object arg1, Object arg2) {
		if (isInfoEnabled()) {
			DebugLog.logInfo(name, formatMessage(format, arg1, arg2));
		}
	}

	public void info(String format, Object... arguments) {
		if (isInfoEnabled()) {
			DebugLog.logInfo(name, formatArray(format, arguments));
		}
	}

	public void info(String msg, Throwable t) {
		if (isInfoEnabled()) {
			DebugLog.logInfoWithThrowable(name, msg, t);
		}
	}

	public boolean isWarnEnabled() {
		return this.level <= android.util.Log.WARN;
	}

	public void warn(String msg) {
		if (isWarnEnabled()) {
			DebugLog.logWarning(name, msg);
		}
	}

	public void warn(String format, Object arg) {
		if (isWarnEnabled()) {
			DebugLog.logWarning(name, formatMessage(format, arg, null));
		}
	}

	public void warn(String format, Object arg1, Object arg2) {
		if (isWarnEnabled()) {
			DebugLog.logWarning(name, formatMessage(format, arg1, arg2));
		}
	}

	public void warn(String format, Object... arguments) {
		if (isWarnEnabled()) {
			DebugLog.logWarning(name, formatArray(format, arguments));
		}
	}

	public void warn(String msg, Throwable t) {
		if (isWarnEnabled()) {
			DebugLog.logWarningWithThrowable(name, msg, t);
		}
	}

	public boolean isErrorEnabled() {
		return this.level <= android.util.Log.ERROR;
	}

	public void error(String msg) {
		if (isErrorEnabled()) {
			DebugLog.logError(name, msg);
		}
	}

	public void error(String format, Object arg) {
		if (isErrorEnabled()) {
			DebugLog.logError(name, formatMessage(format, arg, null));
		}
	}

	public void error(String format, Object arg1, Object arg2) {
		if (isErrorEnabled()) {
			DebugLog.logError(name, formatMessage(format, arg1, arg2));
		}
	}

	public void error(String format, Object... arguments) {
		if (isErrorEnabled()) {
			DebugLog.logError(name, formatArray(format, arguments));
		}
	}

	public void error(String msg, Throwable t) {
		if (isErrorEnabled()) {
			DebugLog.logErrorWithThrowable(name, msg, t);
		}
	}

	/**
	 * Fills the {} placeholders in format with arg1 and then arg2; for example, "x={} y={}" with 1
	 * and 2 gives "x=1 y=2".
	 */
	private static String formatMessage(String format, Object arg1, Object arg2) {
		String message;
		try {
			// If formatting throws StackOverflowError, the error's own message, which may be null,
			// is logged instead of the formatted text.
			message = MessageFormatter.format(format, arg1, arg2).getMessage();
		}
		catch (StackOverflowError soe) {
			// If there's a StackOverflowError then just 'truncate' the message
			message = soe.getMessage();
		}
		return message;
	}

	/**
	 * Does the same placeholder substitution for any number of arguments, taking them in array
	 * order.
	 */
	private static String formatArray(String format, Object[] arguments) {
		return MessageFormatter.arrayFormat(format, arguments).getMessage();
	}
}
