/*
 * Wraps android.util.Log so all output can be switched off at once. The switch is decided when the
 * class loads, by whether a file exists at SL_DEBUG_PATH, and IS_SHIP holds the negation. Each
 * public logging method drops its message when IS_SHIP is set. The v/d/i/w/e methods pass messages
 * through at a fixed level, while info/debug/warn/error/trace first turn "{}" placeholders into
 * format specifiers.
 */
package com.bridatix.asp.common.util;

import java.io.File;

public class Log {

  /**
   * Set once during class initialisation and not reassigned here, so creating or deleting the
   * debug file takes effect only in a fresh process.
   */
  private static boolean IS_SHIP = !isLoggable();

  public static final String SL_DEBUG_PATH = "/mnt/sdcard/SL_DEBUG";

  private static int LOGLEVEL = android.util.Log.VERBOSE;

  public static final int ERROR = android.util.Log.ERROR;
  public static final int WARN = android.util.Log.WARN;
  public static final int INFO = android.util.Log.INFO;
  public static final int DEBUG = android.util.Log.DEBUG;
  public static final int VERBOSE = android.util.Log.VERBOSE;
  public static final int ASSERT = android.util.Log.ASSERT;
  
  static{
	  // Runs after IS_SHIP is assigned, because static initialisers run in textual order; it goes
	  // through i(), so it prints only when logging is on.
	  i("SL_DEBUG", "IS_SHIP : " + IS_SHIP);
  }
  
  /**
   * Reports true only when the debug path exists; an exception during the check is logged and
   * treated as false. Its own messages call android.util.Log directly, so they appear even when
   * IS_SHIP is set.
   */
  public static boolean isLoggable() {
	  try{
	      File f = new File(SL_DEBUG_PATH);
	      android.util.Log.i("SL_DEBUG", "isLoggable:: SL_DEBUG_EXIST = " + f.exists());
		  if(f.exists()) {
			  return true;
		  }
	  }
	  catch(Exception e){
		  android.util.Log.w("SL_DEBUG", "isLoggable:: Exception occurred : " + e.getMessage());
	  }
	  
	  return false;
  }

  public static void log(String tag, String msg, int logLevel) {
    if (IS_SHIP) {
      return;
    }

    // Levels other than ERROR, WARN, DEBUG and VERBOSE, including INFO and ASSERT, are written at
    // info level.
    switch (logLevel) {
      case ERROR:
        android.util.Log.e(tag, msg);
        break;
      case WARN:
        android.util.Log.w(tag, msg);
        break;
      case DEBUG:
        android.util.Log.d(tag, msg);
        break;
      case VERBOSE:
        android.util.Log.v(tag, msg);
        break;
      default:
        android.util.Log.i(tag, msg);
        break;
    }
  }

  private static void log(String tag, String msg, Throwable tr, int logLevel) {
    if (IS_SHIP) {
      return;
    }

    switch (logLevel) {
      case ERROR:
        android.util.Log.e(tag, msg, tr);
        break;
      case WARN:
        android.util.Log.w(tag, msg, tr);
        break;
      case DEBUG:
        android.util.Log.d(tag, msg, tr);
        break;
      case VERBOSE:
        android.util.Log.v(tag, msg, tr);
        break;
      default:
        android.util.Log.i(tag, msg, tr);
        break;
    }
  }

  public static void v(String tag, String msg) {
    log(tag, msg, android.util.Log.VERBOSE);
  }

  public static void v(String tag, String msg, Throwable tr) {
    log(tag, msg, tr, android.util.Log.VERBOSE);
  }

  public static void d(String tag, String msg) {
    log(tag, msg, android.util.Log.DEBUG);
  }

  public static void d(String tag, String msg, Throwable tr) {
    log(tag, msg, tr, android.util.Log.DEBUG);
  }

  public static void i(String tag, String msg) {
    log(tag, msg, android.util.Log.INFO);
  }

  public static void i(String tag, String msg, Throwable tr) {
    log(tag, msg, tr, android.util.Log.INFO);
  }

  public static void w(String tag, String msg) {
    log(tag, msg, android.util.Log.WARN);
  }

  public static void w(String tag, String msg, Throwable tr) {
    log(tag, msg, tr, android.util.Log.WARN);
  }

  /**
   * Has no level argument, so it tests IS_SHIP itself instead of going through log().
   */
  public static void w(String tag, Throwable tr) {
    if (IS_SHIP) {
      return;
    }

    android.util.Log.w(tag, tr);
  }

  public static void e(String tag, String msg) {
    log(tag, msg, android.util.Log.ERROR);
  }

  public static void e(String tag, String msg, Throwable tr) {
    log(tag, msg, tr, android.util.Log.ERROR);
  }

  public static void info(String klass, String message, Object... params) {
    log(klass, getString(message, params), INFO);
  }

  public static void debug(String klass, String message, Object... params) {
    log(klass, getString(message, params), DEBUG);
  }

  public static void warn(String klass, String message, Object... params) {
    log(klass, getString(message, params), WARN);
  }

  public static void error(String klass, String message, Object... params) {
    log(klass, getString(message, params), ERROR);
  }

  public static void trace(String klass, String message, Object... params) {
    log(klass, getString(message, params), VERBOSE);
  }

  /**
   * Each argument rewrites the first remaining "{}" by its type: Integer or Long to %d, String to
   * %s, Float or Double to %f, and any other type changes nothing. For example, "x={} y={}" with
   * (3, "a") becomes "x=%d y=%s", then "x=3 y=a".
   */
  private static String getString(String str, Object... objects) {
	  String format = str;
	  try {
		  for( Object o : objects ) {
			  if( o instanceof Integer || o instanceof Long){
				  format = format.replaceFirst("\\{\\}", "%d");
			  }
			  else if( o instanceof String ){
				  format = format.replaceFirst("\\{\\}", "%s");
			  }
			  else if( o instanceof Float || o instanceof Double ){
				  format = format.replaceFirst("\\{\\}", "%f");
			  }
		  }
		  return String.format(format, objects);
	  }
	  catch(Exception e){
		  // If formatting throws, the partly rewritten pattern is returned without its arguments.
		  System.out.println("Log::getString::Exception : " + e.getMessage());
	  }
	  
	  return format;
  }
}
