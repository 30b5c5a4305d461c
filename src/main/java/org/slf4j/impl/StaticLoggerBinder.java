/*
 * Supplies slf4j with its logger factory. The single binder is created when the class loads and
 * owns one AndroidLoggerFactory, so every logger comes from that same factory.
 */
package org.slf4j.impl;

import com.bridatix.common.android.log.AndroidLoggerFactory;

import org.slf4j.ILoggerFactory;
import org.slf4j.spi.LoggerFactoryBinder;

/**
 * Joins the app's loggers to slf4j 1.7, which looks this class up by name: every
 * LoggerFactory.getLogger call gets an AndroidLogger from the one AndroidLoggerFactory.
 */
public final class StaticLoggerBinder implements LoggerFactoryBinder {

	/**
	 * slf4j reads this public static string when it checks whether this binder is compatible.
	 */
	public static String REQUESTED_API_VERSION = "1.6.99";

	private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

	private final ILoggerFactory loggerFactory = new AndroidLoggerFactory();

	public static final StaticLoggerBinder getSingleton() {
		return SINGLETON;
	}

	public ILoggerFactory getLoggerFactory() {
		return loggerFactory;
	}

	/**
	 * Returns the factory's class name, derived from the class itself so it tracks renames.
	 */
	public String getLoggerFactoryClassStr() {
		return AndroidLoggerFactory.class.getName();
	}
}
