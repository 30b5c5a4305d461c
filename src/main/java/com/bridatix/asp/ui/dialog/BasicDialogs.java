package com.bridatix.asp.ui.dialog;

import android.app.FragmentManager;

import com.samsung.android.sdk.samsunglink.R;

public final class BasicDialogs {

	// Shows a message dialog without a result
	public static void show(FragmentManager fragmentManager, int resId, Object... args) {
		BasicDialogs.newBuilder()
				.setMessageId(resId)
				.setMessageArgs(args)
				.show(fragmentManager, String.valueOf(resId));
	}

	// Finishes the activity with the given result code when the dialog is dismissed
	public static void showWithRequestCode(FragmentManager fragmentManager, int resultCode, int resId, Object... args) {
		BasicDialogs.newBuilder()
				.setMessageId(resId)
				.setMessageArgs(args)
				.setFinishActivityOnDismiss(resultCode)
				.show(fragmentManager, String.valueOf(resId));
	}

	// Creates a builder preset with the notification title and a confirm button
	public static BasicDialogBuilder newBuilder() {
		BasicDialogBuilder builder = new BasicDialogBuilder();
		// Callers can override this title and button with the builder's setters.
		builder.setTitleId(R.string.common_popup_notification);
		builder.setPositiveButtonId(R.string.common_popup_confirm);
		return builder;
	}
}
