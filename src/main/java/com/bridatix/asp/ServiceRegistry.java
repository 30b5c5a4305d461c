/*
 * Holds one shared object per class key in a static concurrent map, so any thread can look it up
 * by class.
 */
package com.bridatix.asp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages singleton services.
 */
public final class ServiceRegistry {
	
	private static final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();
	
	@SuppressWarnings("unchecked")
	public static <T> T getService(final Class<T> serviceClass) {
		return (T) services.get(serviceClass);
	}
	
	/**
	 * A null service removes the entry, since ConcurrentHashMap rejects null values. Putting a
	 * second object under the same class replaces the first.
	 */
	public static <T> void putService(final T service, final Class<? extends T> asClass) {
		if (service == null) {
			services.remove(asClass);
		} else {
			services.put(asClass, service);
		}
	}
}
