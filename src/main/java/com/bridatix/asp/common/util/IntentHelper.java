/*
 * Builds a one-line debug description of an Intent, its action then each extra as key:value; a
 * failure reading extras is appended after the text already built.
 */
package com.bridatix.asp.common.util;

import android.content.Intent;
import android.os.Bundle;

public class IntentHelper {
	public static String intentToString (Intent intent) {
		StringBuilder builder = new StringBuilder();
		
		if (intent == null) {
			builder.append("intent is null");
		} else {
			builder.append(intent.getAction()).append(" ");
			try {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
				  for (String key : bundle.keySet()) {
					builder.append(key).append(":").append(bundle.get(key)).append(", ");
				  }
				}
			} catch (Exception e) {
				builder.append("failed to parse intent: ").append(e.getMessage());
			}
		}
		
		return builder.toString();
	}
}
