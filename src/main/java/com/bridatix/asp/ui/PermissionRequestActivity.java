/*
 * Runs a transparent activity that asks for runtime permissions, or explains them, and reports the
 * outcome as a local broadcast with action BROADCAST_PERMISSION_RESULT. onCreate picks one of
 * three paths from the launch extras: a settings dialog listing permission groups, a request for a
 * given permission array, or a request for the app's own permissions. Each path ends in
 * sendResultBroadcast followed by finish. That happens at once, from a dialog button or dismissal,
 * or from onRequestPermissionsResult. A static flag shared by all instances is raised while a
 * request is open and cleared by the broadcast.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridatix.asp.util.AspCommonUtils;
import com.samsung.android.sdk.samsunglink.R;

import java.util.ArrayList;
import java.util.Arrays;

public class PermissionRequestActivity extends Activity {

	/**
	 * Static because each launch is a new activity object. It is set in onCreate only on the
	 * permission-array path and cleared only in sendResultBroadcast.
	 */
	private static boolean requestInProgress = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.ASP_Theme_Transparent);
		Log.d("mfl_PermissionRequestActivity", "--## PermissionRequestActivity::onCreate");

		// A launch made while a request is pending finishes here without broadcasting. Only the
		// earlier instance reports the result.
		if (requestInProgress) {
			finish();
			return;
		}

		// The path is chosen by whether the array key is present, not by the array's content. The
		// settings flag is read only when extras exist.
		Bundle bundle = getIntent().getExtras();
		String[] appPermissions = null;
		boolean isAppPermissions = false;
		boolean isShowSetting = false;

		if (bundle != null) {
			isShowSetting = bundle.getBoolean("EXTRA_PERMISSION_IS_SHOW_SETTING", false);
			if (bundle.containsKey("EXTRA_PERMISSION_ARRAY")) {
				appPermissions = bundle.getStringArray("EXTRA_PERMISSION_ARRAY");
				isAppPermissions = true;
			}
		}

		if (isAppPermissions) {
			Log.d("mfl_PermissionRequestActivity", "--## PermissionRequestActivity::onCreate::isShowSetting:" + isShowSetting);
			Log.d("mfl_PermissionRequestActivity", "--## PermissionRequestActivity::onCreate::permission:" + Arrays.toString(appPermissions));

			// Raised before either branch, so a relaunch that arrives while the dialog or the
			// system prompt is up finishes without starting a second request.
			requestInProgress = true;

			if (isShowSetting) {
				showPermissionDialog(appPermissions);
				return;
			} else if (AspCommonUtils.requestMissingPermissions(this, appPermissions)) {
				return;
			}
		} else if (AspCommonUtils.requestAppPermissions(this)) {
			return;
		}

		// Reached only when nothing was requested: every permission is held, so that is reported
		// as granted (which clears the flag) and the activity is finished here.
		sendResultBroadcast(true, 1, appPermissions, null, 0);
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();

		Log.d("mfl_PermissionRequestActivity", "--## PermissionRequestActivity::onStop");
	}

	/**
	 * Clears the in-progress flag before sending, so the next launch can proceed. Request code 1
	 * marks the nothing-to-request path and 2 the settings dialog path. System prompt results
	 * carry the code they came back with. The last argument is -1 only when the user chose to open
	 * settings, and 0 otherwise.
	 */
	private void sendResultBroadcast(boolean isAllGranted, int requestCode, String[] permissions, int[] results, int setting_dismiss_result) {
		requestInProgress = false;

		Intent intent = new Intent("BROADCAST_PERMISSION_RESULT");
		intent.putExtra("EXTRA_PERMISSION_RESULT_IS_ALL_GRANTED", isAllGranted);
		intent.putExtra("EXTRA_PERMISSION_RESULT_REQUEST_CODE", requestCode);
		intent.putExtra("EXTRA_PERMISSION_ARRAY", permissions);
		intent.putExtra("EXTRA_PERMISSION_RESULT_ARRAY", results);
		intent.putExtra("EXTRA_PERMISSION_SETTING_DISMISS_RESULT", setting_dismiss_result);

		Log.d("mfl_PermissionRequestActivity", "--## PermissionRequestActivity::sendBroadcast::isAllGranted:" + isAllGranted);
		Log.d("mfl_PermissionRequestActivity", "--## PermissionRequestActivity::sendBroadcast::requestCode:" + requestCode);

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void showPermissionDialog(String[] permissions) {
		final ArrayList<String> permissionGroups = new ArrayList<String>();

		// Collects distinct group names. A permission adds nothing if its group is already listed
		// or if isControlWearableStatusPermissionAvailable is true for it. For example, two
		// permissions from one group yield a single row.
		for (String permission : permissions) {
			if (!permissionGroups.contains(AspCommonUtils.getPermissionGroupName(permission)) &&
					!AspCommonUtils.isControlWearableStatusPermissionAvailable(getApplicationContext(), permission)){
				permissionGroups.add(AspCommonUtils.getPermissionGroupName(permission));
			}

		}

		// If every permission was filtered out, no dialog is shown and the result is broadcast
		// at once.
		if (permissionGroups.size() != 0) {
			LayoutInflater layoutInflater = getLayoutInflater();
			View dialogView = layoutInflater.inflate(R.layout.custom_alert_dialog_permission, null);

			TextView title = (TextView)dialogView.findViewById(R.id.perm_text);
			title.setText(R.string.access_the_following);

			ListView listView = (ListView) dialogView.findViewById(R.id.lv);
			PermissionArrayAdapter adapter = new PermissionArrayAdapter(this, permissionGroups);
			listView.setAdapter(adapter);

			TextView manageAppText2 = (TextView) dialogView.findViewById(R.id.manage_perm_text);
			manageAppText2.setText(getString(R.string.manage_app_permissions));

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(dialogView);

			builder.setPositiveButton(R.string.setting_set, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Receivers get the group names, not the original permission strings.
					String[] permissionArray = new String[permissionGroups.size()];
					permissionArray = permissionGroups.toArray(permissionArray);

					// Opens the system app details screen for the fixed package name, where
					// permissions can be changed by hand.
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setData(Uri.parse("package:com.samsung.android.sdk.samsunglink"));
					startActivity(intent);

					// The dismiss listener is removed because the dialog still closes after this
					// click. Without that, onDismiss would send a second result with dismiss value
					// 0 and call finish again.
					Log.d("mfl_PermissionRequestActivity", "--## PermissionRequestActivity::sendBroadcastAndFinish");
					((AlertDialog) dialog).setOnDismissListener(null);
					sendResultBroadcast(false, 2, permissionArray, null, -1);
					finish();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Dismissing hands over to the dismiss listener, which reports the result. The
					// same listener also runs when the dialog is cancelled with the back key.
					dialog.dismiss();
				}
			});

			AlertDialog dialog = builder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					String[] permissionArray = new String[permissionGroups.size()];
					permissionArray = permissionGroups.toArray(permissionArray);

					Log.d("mfl_PermissionRequestActivity", "--## PermissionRequestActivity::sendBroadcastAndFinish");
					sendResultBroadcast(false, 2, permissionArray, null, 0);
					finish();
				}
			});
			dialog.show();
		} else {
			sendResultBroadcast(false, 2, new String[0], null, 0);
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(requestCode, permissions, results);
		Log.d("mfl_PermissionRequestActivity", "--## PermissionRequestActivity::onRequestPermissionResult::isGranted:" + AspCommonUtils.areAllZero(results));
		Log.d("mfl_PermissionRequestActivity", "--## PermissionRequestActivity::onRequestPermissionResult::permissions:" + Arrays.toString(permissions));
		Log.d("mfl_PermissionRequestActivity", "--## PermissionRequestActivity::onRequestPermissionResult::results:" + Arrays.toString(results));
		Log.d("mfl_PermissionRequestActivity", "--## PermissionRequestActivity::onRequestPermissionResult::requestCode:" + requestCode);
		// A granted entry is 0 (PackageManager.PERMISSION_GRANTED), so all-zero results mean every
		// permission was granted. For example, {0, -1} reports false.
		boolean isAllGranted = AspCommonUtils.areAllZero(results);

		Log.d("mfl_PermissionRequestActivity", "--## PermissionRequestActivity::sendBroadcastAndFinish");
		sendResultBroadcast(isAllGranted, requestCode, permissions, results, 0);

		finish();
	}

	/**
	 * Shows each group name in its own row with one fixed icon. A new row view is inflated on
	 * every getView call.
	 */
	public class PermissionArrayAdapter extends ArrayAdapter<String> {

		private final Context context;
		private final ArrayList<String> permissions;

		public PermissionArrayAdapter(Context context, ArrayList<String> permissions) {
			super(context, R.layout.permission_list_item, permissions);
			this.context = context;
			this.permissions = permissions;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.permission_list_item, parent, false);

			TextView textView = (TextView) rowView.findViewById(R.id.perm_name);
			ImageView icon = (ImageView) rowView.findViewById(R.id.icon);

			icon.setImageResource(R.drawable.btn_line_white_disable);

			textView.setText(permissions.get(position));

			return rowView;
		}
	}
}
