/*
 * Runs sign-in as a chain of steps: permissions, then a check for an existing account, then the
 * login call; each step continues only when the previous one succeeded. The outcome arrives as a
 * local broadcast from the device list sync. The activity listens for it only after starting a
 * login, maps it to its own result and finishes. RESULT_CANCELED is set first, so every early
 * finish reports a cancel.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.AccessManager;
import com.bridatix.asp.sync.DeviceListSyncManager;
import com.bridatix.asp.util.AspCommonUtils;
import com.samsung.android.sdk.samsunglink.R;
import com.samsung.android.sdk.samsunglink.SlinkSignInUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The platform's sign-in screen. It gets the required permissions, has the user add an account
 * in the account service when the device has none, then signs in and answers RESULT_OK, or
 * SlinkSignInUtils.SIGN_IN_RESULT_ACCOUNT_FULL (opening the account-full flow) when the account
 * has no free device slot, or RESULT_CANCELED.
 */
public class SignInActivity extends Activity {
	private final static Logger logger = LoggerFactory.getLogger(SignInActivity.class);

	private static final int REQUEST_ADD_ACCOUNT = 100;

	/**
	 * True once signIn has registered the receiver; onDestroy unregisters only in that case.
	 */
	private boolean receiverRegistered;

	private final BroadcastReceiver signInFinishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing result extra defaults to 1, which takes the cancel branch. 0 maps to
			// RESULT_OK and 2 to the account-full result.
			int result = intent.getIntExtra(DeviceListSyncManager.EXTRA_SIGN_IN_RESULT, 1);
			logger.debug("::onReceive: sign-in result {}", result);
			if (result == 0) {
				SignInActivity.this.setResult(RESULT_OK);
			} else if (result == 2) {
				SignInActivity.this.setResult(SlinkSignInUtils.SIGN_IN_RESULT_ACCOUNT_FULL);
				// The account-full screen is started before finish, so it takes this screen's
				// place while the caller still receives the account-full result.
				startActivity(new Intent(SignInActivity.this, AccountFullOnlySignInActivity.class));
			} else {
				SignInActivity.this.setResult(RESULT_CANCELED);
			}
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signin_activity);
		// The default result, so that every failure path below can simply finish and report a
		// cancel.
		setResult(RESULT_CANCELED);

		// Only the first creation starts the flow; a recreated activity does not start it a second
		// time.
		if (savedInstanceState == null) {
			// When permissions are missing and a request was made, the flow resumes in
			// onRequestPermissionsResult. If no request could be made, sign-in is tried anyway.
			if (!AspCommonUtils.isRequiredPermissionAvailable() && AspCommonUtils.requestAppPermissions(this)) {
				return;
			}
			signIn();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(requestCode, permissions, results);
		// The outcome is judged by checking the permissions again, not by reading the results
		// array or the request code.
		if (AspCommonUtils.isRequiredPermissionAvailable()) {
			signIn();
		} else {
			logger.debug("::onRequestPermissionsResult: required permissions refused");
			finish();
		}
	}

	private void signIn() {
		// Already signed in: succeed at once, without registering the receiver or calling login.
		if (SlinkSignInUtils.getInstance(this).isSignedIn()) {
			setResult(RESULT_OK);
			finish();
		} else if (!SlinkSignInUtils.getInstance(this).samsungAccountExists()) {
			logger.debug("::signIn: no account yet, opening the account service");
			try {
				// Any failure to start the account screen ends the activity with the default
				// cancel.
				startActivityForResult(AccessManager.getInstance(this).getAccountIntent(), REQUEST_ADD_ACCOUNT);
			} catch (Exception e) {
				logger.warn("::signIn: account service not available", e);
				finish();
			}
		} else {
			// Registered before login is called, so a result broadcast that arrives quickly is not
			// missed.
			LocalBroadcastManager.getInstance(this).registerReceiver(signInFinishedReceiver,
					new IntentFilter(DeviceListSyncManager.BROADCAST_SIGN_IN_SYNC_FINISHED));
			receiverRegistered = true;
			AccessManager.getInstance(this).login(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ADD_ACCOUNT) {
			// The account screen's resultCode is ignored. What matters is whether an account
			// exists now, and if so signIn takes the login branch.
			if (SlinkSignInUtils.getInstance(this).samsungAccountExists()) {
				signIn();
			} else {
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (receiverRegistered) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(signInFinishedReceiver);
		}
		super.onDestroy();
	}
}
