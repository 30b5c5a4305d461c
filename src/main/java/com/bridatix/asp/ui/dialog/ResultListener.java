package com.bridatix.asp.ui.dialog;

import android.os.Bundle;

/**
 * Implemented in order to get result from BasicDialogBuilder.
 */
public interface ResultListener {
	/**
	 * result is a DialogInterface button constant, BUTTON_NEGATIVE when dismissed without a button
	 * click. extras may be null.
	 */
	void onDialogResult(int requestCode, int result, Bundle extras);
}
