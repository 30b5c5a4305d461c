/*
 * Shows one of three password layouts depending on the mode and checks the typed passwords
 * locally. It then sends them as a JSON body to the device from a background task and turns the
 * device's boolean answer into the activity result. Mode 1 posts the password to the verify
 * endpoint; every other mode puts newPassword, plus oldPassword in mode 2, to the password
 * endpoint. Only one request runs at a time: pendingTask is set when a request starts, cleared in
 * onPostExecute, and cancelled in onDestroy. Mode 4 finishes without ever showing a screen.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.nts.NtsUtils;
import com.bridatix.asp.ui.dialog.BasicDialogs;
import com.samsung.android.sdk.samsunglink.R;
import com.sec.pcw.util.DebugLog;

import org.json.JSONObject;

/**
 * Password screen of the HomeSync private vault, started by HomeSyncVaultLoadingActivity with
 * "DEVICE_ID_EXTRA_KEY" and "MODE_EXTRA_KEY". Modes: 0 create a password, 1 enter the password,
 * 2 change it, 3 create a new one after the account was verified again, 4 recover (no password
 * but a master key on the device: the account must be verified first). Results: RESULT_OK once the
 * vault is open, RESULT_CANCELED on back, 1 when the account must be verified (mode 4, or "forgot
 * password" in mode 1), after which the caller starts mode 3.
 */
public class HomeSyncVaultLoginActivity extends Activity {

	private static final String TAG = "mfl_HomeSyncVaultLoginActivity";

	/** The HomeSync's password API (sibling of /api/pCloud/device/passwordInfo). */
	private static final String URL_PASSWORD = "/api/pCloud/device/password";
	private static final String URL_PASSWORD_VERIFY = "/api/pCloud/device/password/verify";

	/**
	 * Distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell a request to
	 * verify the account apart from success and back.
	 */
	static final int RESULT_VERIFY_ACCOUNT = 1;

	private Device device;
	private int mode;
	/**
	 * Non-null while a request is in flight. submit checks it so a second request cannot start,
	 * and onDestroy cancels it.
	 */
	private AsyncTask<Void, Void, Boolean> pendingTask;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing extra reads as device id 0 and mode 0. An id with no device ends the activity
		// just below, before any layout is set.
		device = DeviceDataModel.getInstance().getDeviceById(getIntent().getIntExtra("DEVICE_ID_EXTRA_KEY", 0));
		mode = getIntent().getIntExtra("MODE_EXTRA_KEY", 0);
		if (device == null) {
			DebugLog.logWarning(TAG, "No device for the vault login");
			finish();
			return;
		}

		// The field whose Done key submits: the confirmation field in modes 0, 2 and 3, and the
		// single password field in mode 1.
		final EditText lastField;
		switch (mode) {
			case 1:
				setContentView(R.layout.password_confirm);
				lastField = (EditText) findViewById(R.id.et_password_confirm_input);
				bindShowPassword(R.id.cb_password_confirm_show_password, lastField);
				findViewById(R.id.tv_password_confirm_forgot).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// Returns the starting intent, so the caller gets the device id and mode
						// back with the result.
						setResult(RESULT_VERIFY_ACCOUNT, getIntent());
						finish();
					}
				});
				break;
			case 2:
				setContentView(R.layout.password_change);
				lastField = (EditText) findViewById(R.id.et_password_change_input_confirm);
				bindShowPassword(R.id.cb_password_change_show_password, (EditText) findViewById(R.id.et_password_change_input_old),
						(EditText) findViewById(R.id.et_password_change_input_new), lastField);
				break;
			case 4:
				// Recovery shows nothing and finishes at once. The return also skips the editor
				// listener below, because lastField is never assigned on this path.
				setResult(RESULT_VERIFY_ACCOUNT, getIntent());
				finish();
				return;
			// Modes 0 and 3, and any unknown mode, use the setup layout. submit likewise treats
			// every mode except 1 and 2 as setup.
			default:
				setContentView(R.layout.password_setup);
				lastField = (EditText) findViewById(R.id.et_password_setup_input_confirm);
				bindShowPassword(R.id.cb_password_setup_show_password, (EditText) findViewById(R.id.et_password_setup_input), lastField);
				break;
		}

		lastField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				// Other editor actions return false, so the keyboard keeps its default handling
				// for them.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					submit();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * One checkbox toggles all the given fields together, so the old, new and confirmation fields
	 * always share the same visibility.
	 */
	private void bindShowPassword(final int checkBoxId, final EditText... fields) {
		((CheckBox) findViewById(checkBoxId)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				for (final EditText field : fields) {
					// The variation only takes effect when combined with TYPE_CLASS_TEXT. The
					// field's whole input type is replaced, not just its variation.
					field.setInputType(InputType.TYPE_CLASS_TEXT
							| (isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
				}
			}
		});
	}

	private String text(final int id) {
		return ((EditText) findViewById(id)).getText().toString();
	}

	/**
	 * Checks the input and sends it to the HomeSync. An empty password or a confirmation that
	 * differs clears the confirmation field and sends nothing.
	 */
	final void submit() {
		// A second Done press while a request is pending is ignored instead of starting another
		// request.
		if (pendingTask != null) {
			return;
		}
		final JSONObject body = new JSONObject();
		final String url;
		try {
			if (mode == 1) {
				final String password = text(R.id.et_password_confirm_input);
				// An empty password sends nothing and leaves the field as it is.
				if (password.isEmpty()) {
					return;
				}
				body.put("password", password);
				url = URL_PASSWORD_VERIFY;
			} else {
				// Mode 2 reads the change layout's fields, and every other mode reads the setup
				// layout's, matching the layout onCreate chose.
				final int newId = mode == 2 ? R.id.et_password_change_input_new : R.id.et_password_setup_input;
				final int confirmId = mode == 2 ? R.id.et_password_change_input_confirm : R.id.et_password_setup_input_confirm;
				final String password = text(newId);
				// Example: new password "abc" with confirmation "abd" clears only the confirmation
				// field, so the new password stays and the user retypes the match.
				if (password.isEmpty() || !password.equals(text(confirmId))) {
					((EditText) findViewById(confirmId)).setText("");
					return;
				}
				if (mode == 2) {
					// The old password is not checked here, even when empty; the device's answer
					// decides whether it is correct.
					body.put("oldPassword", text(R.id.et_password_change_input_old));
				}
				body.put("newPassword", password);
				url = URL_PASSWORD;
			}
		} catch (final Exception e) {
			DebugLog.logErrorWithThrowable(TAG, "::submit", e);
			return;
		}

		pendingTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(final Void... params) {
				try {
					// Verifying is a POST, while creating or changing is a PUT. The URL and body
					// were built on the main thread before the task started, so the task reads no
					// views.
					final JSONObject json = mode == 1 ? NtsUtils.post(device, url, body) : NtsUtils.put(device, url, body);
					DebugLog.logInfo(TAG, "password response : " + json);
					// A response without a boolean "result" throws here. The catch then turns it
					// into the same connection-error outcome as a failed request.
					return json.getBoolean("result");
				} catch (final Exception e) {
					DebugLog.logInfoWithThrowable(TAG, "Trouble sending the password to the homeSync server", e);
				}
				// Null rather than false marks a failed exchange, so onPostExecute can tell a
				// connection error apart from a refused password.
				return null;
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				// Cleared first, so that after every outcome, including the error dialog, the user
				// can submit again.
				pendingTask = null;
				// Null shows the connection-error dialog and keeps the input. True finishes with
				// RESULT_OK and the caller's own intent. False clears one field: the password in
				// mode 1, the old password in mode 2, or the new password in setup.
				if (result == null) {
					BasicDialogs.show(getFragmentManager(), R.string.notification_homesync_connection_error);
				} else if (result) {
					setResult(RESULT_OK, getIntent());
					finish();
				} else {
					((EditText) findViewById(mode == 1 ? R.id.et_password_confirm_input
							: mode == 2 ? R.id.et_password_change_input_old : R.id.et_password_setup_input)).setText("");
				}
			}
		};
		pendingTask.execute((Void) null);
	}

	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			// With cancel(true) the background request is interrupted, and a cancelled AsyncTask
			// never calls onPostExecute, so the views of the finished activity are not touched.
			pendingTask.cancel(true);
		}
		super.onDestroy();
	}
}
