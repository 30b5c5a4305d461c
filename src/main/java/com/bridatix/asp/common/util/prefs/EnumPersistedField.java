/*
 * Type adapter for PrefsPersistedField that stores an enum constant by its name() string and maps
 * that string back to the constant on read.
 */
package com.bridatix.asp.common.util.prefs;

import android.content.SharedPreferences;

public class EnumPersistedField<T extends Enum<T>> extends PrefsPersistedField<T> {

	public EnumPersistedField(SharedPreferences prefs, String key, T defaultValue) {
		super(prefs, key, defaultValue);
	}

	@Override
	protected T getValue(SharedPreferences prefs, String key, T defaultValue) {
		final String name = prefs.getString(key, defaultValue.name());
		try {
			// getDeclaringClass gives the enum type even when the default is a constant with its
			// own body, whose getClass would be an anonymous subclass.
			return Enum.valueOf(defaultValue.getDeclaringClass(), name);
		} catch (IllegalArgumentException e) {
			// A stored name that matches no constant, for example after a constant was renamed or
			// removed, falls back to the default and does not throw.
			return defaultValue;
		}
	}

	@Override
	protected void putValue(SharedPreferences.Editor editor, String key, T value) {
		editor.putString(key, value.name());
	}
}
