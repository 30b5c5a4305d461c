/*
 * Shows a loading screen for one device while deciding which mode to open the vault login screen
 * in. A "change" launch goes straight to mode 2. Otherwise a background request reads the
 * password-reset flag. When that flag is false and auto-sync is off, a second request reads the
 * password state. Login and account-verification results come back through onActivityResult, which
 * either finishes with a result or launches the next step. Background tasks are tracked so
 * onDestroy can cancel them, and Back is ignored.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.nts.NtsUtils;
import com.bridatix.asp.ui.dialog.BasicDialogs;
import com.samsung.android.sdk.samsunglink.R;
import com.sec.pcw.util.DebugLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class HomeSyncVaultLoadingActivity extends Activity {

	/**
	 * Each task is added before it executes and is never removed. cancel on an already finished
	 * task has no effect.
	 */
	private final Set<AsyncTask<Void, Void, ?>> pendingTasks = new HashSet<AsyncTask<Void, Void, ?>>();
	/**
	 * Set in onCreate and read later by the tasks and launchLoginActivity, which assume it is
	 * non-null.
	 */
	Device device;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DebugLog.logInfo("mfl_HomeSyncVaultLoadingActivity", "HomeSyncVaultLoadingActivity onCreate");
		setContentView(R.layout.password_loading);

		final Intent intent = getIntent();
		final int deviceId = intent.getIntExtra("com.samsung.android.sdk.samsunglink.DEVICE_ID_EXTRA_KEY", 0);
		device = DeviceDataModel.getInstance().getDeviceById(deviceId);
		// A missing extra reads as id 0. When no device matches, the activity finishes without
		// calling setResult, so the caller receives RESULT_CANCELED.
		if (device == null) {
			DebugLog.logWarning("mfl_HomeSyncVaultLoadingActivity", "No device found with id " + deviceId);
			finish();
			return;
		}

		DebugLog.logDebug("mfl_HomeSyncVaultLoadingActivity", "Starting homesync login procedure");

		final boolean isChange = intent.getBooleanExtra("com.samsung.android.sdk.samsunglink.CHANGE_OPTION_EXTRA_KEY", false);
		// A change request skips both server checks.
		if (isChange) {
			DebugLog.logInfo("mfl_HomeSyncVaultLoadingActivity", "change");
			launchLoginActivity(2);
		} else {

			final AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(final Void... params) {
					return fetchPasswordReset();
				}

				@Override
				protected void onPostExecute(final Boolean result) {
					// The result has three states. Null means the request or parsing failed and
					// shows an error. True means a reset, which opens mode 0. False checks
					// further.
					if (result == null) {
						showErrorDialog(R.string.notification_homesync_connection_error);
					} else if (result) {
						launchLoginActivity(0);
					} else {
						// With auto-sync enabled, no login is needed: the activity returns
						// RESULT_OK with its launch intent.
						if (!device.isAutoSyncEnabled()) {
							final AsyncTask<Void, Void, Integer> task1 = new AsyncTask<Void, Void, Integer>() {
								/*
								 * (non-Javadoc)
								 * 
								 * @see android.os.AsyncTask#doInBackground (Params[])
								 */
								@Override
								protected Integer doInBackground(final Void... params) {
									return fetchPasswordState();
								}

								// Maps the two response booleans to a state. A present password
								// gives 1 whatever the key flag says. With no password, a present
								// key gives -1 and an absent key gives 0.
								private Integer fetchPasswordState() {
									NtsUtils.getInstance();
									try {
										final JSONObject json = NtsUtils.get(device, "/api/pCloud/device/passwordInfo");

										DebugLog.logInfo("mfl_HomeSyncVaultLoadingActivity", "passwordInfo response : " + json);

										final int passwordState;
										
										final boolean passwordExists = json.getBoolean("uidPWPresent");
										final boolean mfekExists = json.getBoolean("uidMKPresent");
										
										if (!passwordExists) {	
											if(mfekExists) {
												passwordState = NTS_PASSWORD_STATE_NO_PASSWORD_MFEK;
											}
											else 
												passwordState = NTS_PASSWORD_STATE_NO_PASSWORD_NO_MFEK;
										} else {
											passwordState = NTS_PASSWORD_STATE_EXISTS;
										}
										return passwordState;
									} catch (final Exception e) {
										DebugLog.logInfoWithThrowable("mfl_HomeSyncVaultLoadingActivity", "Trouble checking if a password exists " + "on " +
												"the homeSync server", e);
									}
									// Any exception, including a missing JSON key, ends here with
									// null, which onPostExecute turns into the connection-error
									// dialog.
									return null;
								}

								/*
								 * (non-Javadoc)
								 * 
								 * @see android.os.AsyncTask#onPostExecute(java .lang.Object)
								 */
								@Override
								protected void onPostExecute(final Integer i) {
									if (i == null) {
										showErrorDialog(R.string.notification_homesync_connection_error);
									} else {
										// State to login mode: 1 opens mode 1, 0 opens mode 0, and
										// -1 opens mode 4.
										switch (i) {
											case NTS_PASSWORD_STATE_EXISTS:
												DebugLog.logInfo("mfl_HomeSyncVaultLoadingActivity",
														"Password exists on the server - prompting user to enter their password");
												launchLoginActivity(1);
												break;
	
											case NTS_PASSWORD_STATE_NO_PASSWORD_NO_MFEK:
												DebugLog.logInfo("mfl_HomeSyncVaultLoadingActivity",
														"Password does not exist on the server - prompting user to create one");
												launchLoginActivity(0);
												break;
											
											case NTS_PASSWORD_STATE_NO_PASSWORD_MFEK:
												DebugLog.logInfo("mfl_HomeSyncVaultLoadingActivity",
														"Password does not exist on the server but MFEK exist - prompting user to recover");
												launchLoginActivity(4);
												break;
										}
									}
								}

								// Final ints with constant initializers are constant variables,
								// which is what lets them serve as case labels above.
								private final int NTS_PASSWORD_STATE_EXISTS = 1;
								private final int NTS_PASSWORD_STATE_NO_PASSWORD_NO_MFEK = 0;
								private final int NTS_PASSWORD_STATE_NO_PASSWORD_MFEK = -1;
							};
							pendingTasks.add(task1);
							task1.execute((Void) null);
						} else {
							setResult(RESULT_OK, getIntent());
							finish();
						}
					}
				}

				// Returns null when the request or the "passwordReset" lookup throws, which the
				// caller treats as a connection error.
				private Boolean fetchPasswordReset() {
					Boolean reset = null;
					NtsUtils.getInstance();
					try {
						final JSONObject json = NtsUtils.get(device, "/api/pCloud/device/account/getPasswordReset");
						DebugLog.logInfo("mfl_HomeSyncVaultLoadingActivity", "getPasswordReset result : " + json);
						reset = json.getBoolean("passwordReset");
					} catch (final Exception e) {
						DebugLog.logInfoWithThrowable("mfl_HomeSyncVaultLoadingActivity", "Trouble checking if a password exists on the homeSync server", e);
					}
					return reset;

				}
			};
			pendingTasks.add(task);
			task.execute((Void) null);
		}
	}


	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Dispatch is on the result code first and the request code second. The login screen uses
		// request 1 and account verification uses request 2.
		switch (resultCode) {
			case Activity.RESULT_OK:
				switch (requestCode) {
					// Login succeeded: return RESULT_OK with the original launch intent.
					case 1:
						setResult(RESULT_OK, getIntent());
						finish();
						break;
					// Verification succeeded: reopen the login screen in mode 3.
					case 2:
						launchLoginActivity(3);
						break;
				}
				break;

			// A cancel from either screen is passed on to this activity's caller.
			case Activity.RESULT_CANCELED:
				setResult(RESULT_CANCELED, getIntent());
				finish();
				break;

			// Result code 1 from the login screen asks for account verification. The external
			// screen is started only when some activity resolves the intent; otherwise an error
			// dialog appears.
			case 1:
				final Intent intent = new Intent();
				intent.setClassName("com.osp.app.signin", "com.osp.app.signin.AccountView");
				intent.putExtra("account_mode", "ACCOUNT_VERIFY");
				final PackageManager pm = getPackageManager();
				List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				int plug_intent_size = list.size();
				if (plug_intent_size > 0) {
					startActivityForResult(intent, 2);
				} else {
					showErrorDialog(R.string.samsung_account_disable);
				}
				break;

			// Any other result code is forwarded unchanged, and the activity finishes.
			default:
				setResult(resultCode, getIntent());
				finish();
				break;
		}
	}

	/**
	 * Always uses request code 1, so every login result lands in the requestCode 1 handling above.
	 */
	final void launchLoginActivity(final int mode) {
		final Intent intent = new Intent(this, HomeSyncVaultLoginActivity.class);
		intent.putExtra("DEVICE_ID_EXTRA_KEY", device.getId());
		intent.putExtra("MODE_EXTRA_KEY", mode);
		startActivityForResult(intent, 1);
	}

	@Override
	public void onBackPressed() {
		// we consume back
	}

	final void showErrorDialog(final int messageId) {
		try {
			// Uses request code 0. Any exception while showing the dialog is logged with the
			// message id and swallowed.
			BasicDialogs.showWithRequestCode(getFragmentManager(), 0, messageId, new Object[0]);
		} catch (Exception e) {
			DebugLog.logError("mfl_HomeSyncVaultLoadingActivity", new StringBuilder().append("homesync exception-msgId=").append(messageId).append(" exeption=").append(e.getMessage()).toString());
		}
	}

	@Override
	protected void onDestroy() {
		// cancel(true) on an unfinished AsyncTask routes it to onCancelled instead of
		// onPostExecute, so no dialog or launch follows destruction.
		if (!pendingTasks.isEmpty()) {
			for (final AsyncTask<Void, Void, ?> task : pendingTasks) {
				task.cancel(true);
			}
			pendingTasks.clear();
		}

		super.onDestroy();
	}


}
