/*
 * Handles a synchronous setting query in which the method string itself names the setting. It
 * reads the matching preference and returns it in a new Bundle, or returns null when the name is
 * not recognised.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.os.Bundle;

import com.samsung.android.sdk.samsung.SamsungPrefs;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;

public final class SettingCall implements CallHandler
{
	@Override
	public final boolean isAsync() {
		return false;
	}

	@Override
	public final Bundle call(Context context, String method, Bundle extras) {
		SamsungPrefs prefs = SamsungPrefs.getInstance(context);
		Bundle ret = new Bundle();

		boolean result = false;

		// Both recognised settings are booleans. Each stores the value under the GetSetting VALUE
		// key and under "method_result", and puts the BOOLEAN type name in "method_result_str" so
		// a caller can tell how to read it.
		if ("com.samsung.android.sdk.samsunglink.SlinkMediaStore.Settings.VIDEO_OPTIMIZATION".equals(method)) {
			result = prefs.getVideoQualityEnabled();

			ret.putBoolean("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetSetting.VALUE", result);
			ret.putBoolean("method_result", result);
			ret.putString("method_result_str", SlinkMediaStore.CallMethods.GetSetting.SettingType.BOOLEAN.name());

		} else if ("com.samsung.android.sdk.samsunglink.SlinkMediaStore.Settings.MARKETING_PUSH".equals(method)) {
			result = prefs.getServiceInfoChecked();

			ret.putBoolean("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetSetting.VALUE", result);
			ret.putBoolean("method_result", result);
			ret.putString("method_result_str", SlinkMediaStore.CallMethods.GetSetting.SettingType.BOOLEAN.name());
		} else {
			// An unknown setting name yields null, not an empty Bundle, so callers must check for
			// null before reading.
			return null;
		}

		return ret;
	}
}
