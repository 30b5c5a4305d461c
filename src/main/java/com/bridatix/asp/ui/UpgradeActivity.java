/*
 * Picks one of two paths from the intent action. The notification path runs the upgrade and
 * finishes at once; any other action shows a confirm dialog whose answer comes back through
 * onDialogResult. Both paths call recordPromptAction, so the prompt counts as answered whether the
 * user updates or cancels. The theme is set before anything is shown.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.os.Bundle;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import com.bridatix.asp.ui.dialog.ResultListener;
import com.bridatix.asp.util.UpgradeManager;
import com.samsung.android.sdk.samsunglink.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transparent host of the platform upgrade. From the update notification it opens the market at
 * once; from the SDK's upgrade intent it asks first.
 */
public class UpgradeActivity extends Activity implements ResultListener {
	private final static Logger logger = LoggerFactory.getLogger(UpgradeActivity.class);

	public static final String ACTION_DO_UPGRADE_FROM_NOTIFICATION_CLICK = "com.bridatix.asp.ui.UpgradeActivity.ACTION_DO_UPGRADE_FROM_NOTIFICATION_CLICK";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setTheme has to run before any view or dialog is created, so it comes right after
		// super.onCreate.
		if (ASPApplication.notificationOverride) {
			setTheme(R.style.SLPF_Theme_Transparent_Light);
		} else {
			setTheme(R.style.SLPF_Theme_Transparent);
		}

		// Skipped on recreation, so neither the upgrade nor the dialog starts a second time.
		if (savedInstanceState == null) {
			logger.debug("::onCreate: {}", getIntent().getAction());
			if (ACTION_DO_UPGRADE_FROM_NOTIFICATION_CLICK.equals(getIntent().getAction())) {
				upgrade();
				finish();
			} else {
				// The message's string id serves as the request code and, in string form, as the
				// tag. onDialogResult matches on the same id.
				new BasicDialogBuilder().setMessageId(R.string.dialog_msg_update)
						.setNegativeButtonId(R.string.common_popup_cancel).setPositiveButtonId(R.string.update)
						.showForResult(this, R.string.dialog_msg_update, String.valueOf(R.string.dialog_msg_update));
			}
		}
	}

	private void upgrade() {
		UpgradeManager upgradeManager = UpgradeManager.getInstance(this);
		// The notification is removed and the prompt recorded before the market opens.
		upgradeManager.cancelUpdateNotification();
		upgradeManager.recordPromptAction();
		upgradeManager.updateFromMarket(this);
	}

	@Override
	public final void onDialogResult(int requestCode, int resultCode, Bundle data) {
		if (requestCode == R.string.dialog_msg_update) {
			if (resultCode == Activity.RESULT_OK) {
				upgrade();
			} else {
				UpgradeManager.getInstance(this).recordPromptAction();
			}
			// Any result code other than RESULT_OK is reported as RESULT_CANCELED.
			setResult(resultCode == Activity.RESULT_OK ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
			finish();
		}
	}
}
