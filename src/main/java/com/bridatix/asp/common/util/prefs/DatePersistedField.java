/*
 * Type adapter for PrefsPersistedField that stores a Date as its epoch-millisecond long and
 * rebuilds a new Date from that long on each read.
 */
package com.bridatix.asp.common.util.prefs;

import android.content.SharedPreferences;

import java.util.Date;

public class DatePersistedField extends PrefsPersistedField<Date> {

	public DatePersistedField(SharedPreferences prefs, String key, Date defaultValue) {
		super(prefs, key, defaultValue);
	}

	@Override
	protected Date getValue(SharedPreferences prefs, String key, Date defaultValue) {
		// The default must be non-null because its getTime() supplies the fallback millis when the
		// key is absent.
		return new Date(prefs.getLong(key, defaultValue.getTime()));
	}

	@Override
	protected void putValue(SharedPreferences.Editor editor, String key, Date value) {
		// Only the millisecond instant is stored, so the Date that is read back is a different
		// object equal to the one written.
		editor.putLong(key, value.getTime());
	}
}
