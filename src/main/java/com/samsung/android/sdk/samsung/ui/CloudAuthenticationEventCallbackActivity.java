/*
 * Handles a cloud login failure by unwrapping the original intent and checking its device id
 * against DeviceDataModel. Only an "EmailNotVerified" error code leaves the activity open behind a
 * dialog; every other path calls finish at once. The work runs only when savedInstanceState is
 * null, so a recreated activity does not look up the device or show the dialog again.
 */
package com.samsung.android.sdk.samsung.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bridatix.asp.common.util.IntentHelper;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.ui.StorageTypeHelper;
import com.bridatix.asp.ui.dialog.BasicDialogs;
import com.sec.pcw.util.DebugLog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudAuthenticationEventCallbackActivity extends Activity {
	private static final Logger logger = LoggerFactory.getLogger(CloudAuthenticationEventCallbackActivity.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.logInfo("mfl_" + CloudAuthenticationEventCallbackActivity.class.getSimpleName(), CloudAuthenticationEventCallbackActivity.class.getSimpleName() + " launched.");
		
		// Retrieve the Intent and the Original Intent
		if (savedInstanceState == null) {
			Intent launchIntent = (Intent) getIntent().getParcelableExtra(
					"com.samsung.android.sdk.samsunglink.SlinkStorageUtils.EXTRA_ORIGINAL_INTENT");
			
			logger.info("::onCreate: {}", IntentHelper.intentToString(launchIntent));
			// The default of -1 for a missing extra falls into the non-positive branch, as does 0,
			// and both close the activity.
			int deviceKey = launchIntent.getIntExtra("DEVICE_ID_EXTRA_KEY", -1);
			if (deviceKey <= 0) {
				logger.info("::onCreate: Cloud Login Failed - Invalid device key: {}", deviceKey);
				finish();
				
			} else {
				Device device = DeviceDataModel.getInstance().getDeviceById(deviceKey);
				if (device == null) {
					logger.info("::onCreate: Cloud Login Failed - Device not found. Id: {}", deviceKey);
					finish();
				} else {
					// If the extra is absent, errorCode is null, the equals check is false, and
					// the activity finishes.
					String errorCode = launchIntent.getStringExtra("errorCode");
					logger.info("::onCreate: Cloud Login Failed - Device: {} Reason: {}", device, errorCode);
					
					// Show the dialog.
					if ("EmailNotVerified".equals(errorCode)) {
						// The account's email address has not been verified yet.
						StorageTypeHelper helper = StorageTypeHelper.getInstance(this);
						// The activity stays up underneath the dialog; its OK finishes it.
						BasicDialogs.showWithRequestCode(getFragmentManager(), 0, helper.getNdriveAgreeStringRes(device));
					} else {
						finish();
					}
				}
			}
		}
	}
}
