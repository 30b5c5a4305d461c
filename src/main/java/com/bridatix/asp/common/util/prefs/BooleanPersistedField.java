/*
 * Type adapter for PrefsPersistedField that reads and writes the value as a native
 * SharedPreferences boolean under the field's key.
 */
package com.bridatix.asp.common.util.prefs;

import android.content.SharedPreferences;

public class BooleanPersistedField extends PrefsPersistedField<Boolean> {

	public BooleanPersistedField(SharedPreferences prefs, String key, Boolean defaultValue) {
		super(prefs, key, defaultValue);
	}

	@Override
	protected Boolean getValue(SharedPreferences prefs, String key, Boolean defaultValue) {
		// The Boolean default is unboxed here, so a null default throws when the constructor does
		// its first read.
		return prefs.getBoolean(key, defaultValue);
	}

	@Override
	protected void putValue(SharedPreferences.Editor editor, String key, Boolean value) {
		// The value is unboxed, so a null passed to setValue throws here.
		editor.putBoolean(key, value);
	}
}
