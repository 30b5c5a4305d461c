/*
 * Type adapter for PrefsPersistedField that reads and writes the value as a SharedPreferences
 * string, with no conversion in either direction.
 */
package com.bridatix.asp.common.util.prefs;

import android.content.SharedPreferences;

public class StringPersistedField extends PrefsPersistedField<String> {

	public StringPersistedField(SharedPreferences prefs, String key, String defaultValue) {
		super(prefs, key, defaultValue);
	}

	@Override
	protected String getValue(SharedPreferences prefs, String key, String defaultValue) {
		// The stored string is returned as it is, and the default is returned only when the key is
		// absent.
		return prefs.getString(key, defaultValue);
	}

	@Override
	protected void putValue(SharedPreferences.Editor editor, String key, String value) {
		// Unlike the other adapters, a null value is passed straight to the editor.
		editor.putString(key, value);
	}
}
