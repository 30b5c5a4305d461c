/*
 * Runs a sign-in flow that opens the registration screen and, when that screen reports success,
 * starts a background sign-in. On first creation it either goes straight to registration or, when
 * the operator code matches "VZW", first shows a confirm dialog whose answer arrives in
 * onDialogResult. launchRegistration starts the screen with request code 300. onActivityResult
 * handles that code: it signs in only on RESULT_OK and finishes in every case.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import com.bridatix.asp.ui.dialog.ResultListener;
import com.samsung.android.sdk.samsunglink.R;
import com.samsung.android.sdk.samsunglink.SlinkSignInUtils;
import com.sec.pcw.hybrid.update.OperatorInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountFullOnlySignInActivity extends Activity implements ResultListener {
	private final static Logger logger = LoggerFactory.getLogger(AccountFullOnlySignInActivity.class);
	public AccountFullOnlySignInActivity() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		logger.trace("::onCreate");
		super.onCreate(savedInstanceState);
		// The theme follows the global notificationOverride flag, and both choices are transparent
		// variants.
		if (ASPApplication.notificationOverride) {
			setTheme(R.style.SLPF_Theme_Transparent_Light);
		} else {
			setTheme(R.style.SLPF_Theme_Transparent);
		}

		// Runs only on first creation, so a recreated activity does not launch a second dialog or
		// registration screen.
		if (savedInstanceState == null) {
			logger.debug("::onCreate: launching AccountFullRegistrationActivity");
			if ( "VZW".equalsIgnoreCase(OperatorInfo.getOperatorCode())) {
				BasicDialogBuilder builder = new BasicDialogBuilder().setTitleId(R.string.register_your_phone_vzw)
						.setMessageId(R.string.register_this_phone_samsunglink_vzw)
						.setNegativeButtonId(R.string.common_popup_cancel).setPositiveButtonId(R.string.common_popup_confirm);
				// The message resource id serves as the request code, and its decimal string as
				// the fragment tag; onDialogResult matches on that same id.
				builder.showForResult(AccountFullOnlySignInActivity.this, R.string.register_this_phone_samsunglink_vzw, String.valueOf(R.string.register_this_phone_samsunglink_vzw));
			} else {
				launchRegistration();	
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.debug("::onActivityResult: requestCode={} resultCode={}", requestCode, resultCode);
		super.onActivityResult(requestCode, resultCode, data);

		// RESULT_OK from the registration screen means a device was deregistered, so sign-in is
		// retried in the background; any other result just ends this activity.
		if (requestCode == 300) {
			if (resultCode == RESULT_OK) {
				logger.debug("::onActivityResult: device removed. Calling background sign-in");
				SlinkSignInUtils.getInstance(this).signIn();
			} else {
				logger.debug("::onActivityResult: device not removed.");
			}
			finish();
		}
	}

	@Override
	public final void onDialogResult(int requestCode, int resultCode, Bundle data) {
		if (requestCode == R.string.register_this_phone_samsunglink_vzw) {
			// Confirm continues to registration; any other result, such as cancel, ends the
			// activity without registering.
			if (resultCode == Activity.RESULT_OK) {
				launchRegistration();
			}else {
				finish();
			}
		}	        
	}



	private void launchRegistration(){
		final Intent intent = new Intent(AccountFullOnlySignInActivity.this, AccountFullRegistrationActivity.class);
		// SINGLE_TOP reuses the registration screen if it is already on top instead of stacking
		// another.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, 300);
	}
}
