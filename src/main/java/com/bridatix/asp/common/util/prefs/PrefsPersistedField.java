package com.bridatix.asp.common.util.prefs;

import android.content.SharedPreferences;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Offers a simplified approach to storing and retrieving a value to/from SharedPreferences.
 */
public abstract class PrefsPersistedField<T> {
	// cache the value so we don't have to hit the disk for every operation
	private T value;
	// keep a copy of the default value in case operations need to be reset
	private final T defaultValue;
	/**
	 * Guards the cached value. Writers hold the write lock while both the cache and the editor
	 * change.
	 */
	private final ReadWriteLock lock;
	// key should never be changed
	private final String key;
	// prefs should never be changed
	private final SharedPreferences prefs;

	public PrefsPersistedField(SharedPreferences prefs, String key, T defaultValue) {
		this.lock = new ReentrantReadWriteLock();
		this.prefs = prefs;
		this.key = key;
		this.defaultValue = defaultValue;
		// This calls the subclass hook before any subclass constructor body runs, so overrides
		// must use only their arguments.
		this.value = getValue(prefs, key, defaultValue);
	}

	public T getValue() {
		lock.readLock().lock();
		try {
			return value;
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Returns true only when the value differs from the cache. An equal value queues no put,
	 * though apply still runs.
	 */
	public boolean setValue(T value) {
		boolean result = false;
		lock.writeLock().lock();
		try {
			SharedPreferences.Editor editor = prefs.edit();
			result = setValueInner(value, editor);
			// update the value on disk (internally performed async)
			editor.apply();
		} finally {
			lock.writeLock().unlock();
		}		
		return result;
	}
	
	/**
	 * The caller owns the editor and must apply or commit it. Until then the cache holds the new
	 * value but storage does not.
	 */
	public boolean setValue(T value, SharedPreferences.Editor editor) {
		lock.writeLock().lock();
		try {
			return setValueInner(value, editor);
		} finally {
			lock.writeLock().unlock();
		}
	}

	private boolean setValueInner(T value, SharedPreferences.Editor editor) {
		boolean changed;
		// Two nulls count as equal, so setting null twice reports no change.
		if (ObjectUtils.equals(this.value, value)) {
			changed = false;
		} else {
			this.value = value;
			putValue(editor, key, value);
			changed = true;
		}
		return changed;
	}

	public void resetToDefault() {
		setValue(defaultValue);
	}
	
	public void resetToDefault(SharedPreferences.Editor editor) {
		setValue(defaultValue, editor);
	}

	protected abstract T getValue(final SharedPreferences prefs, final String key, final T defaultValue);

	protected abstract void putValue(final SharedPreferences.Editor editor, final String key, final T value);
}
