/*
 * Type adapter for PrefsPersistedField that reads and writes the value as a native
 * SharedPreferences long under the field's key.
 */
package com.bridatix.asp.common.util.prefs;

import android.content.SharedPreferences;

public class LongPersistedField extends PrefsPersistedField<Long> {

	public LongPersistedField(SharedPreferences prefs, String key, Long defaultValue) {
		super(prefs, key, defaultValue);
	}

	@Override
	protected Long getValue(SharedPreferences prefs, String key, Long defaultValue) {
		// The default is unboxed for getLong, so it must be non-null.
		return prefs.getLong(key, defaultValue);
	}

	@Override
	protected void putValue(SharedPreferences.Editor editor, String key, Long value) {
		// A null value cannot be stored because unboxing throws before the editor is reached.
		editor.putLong(key, value);
	}
}
