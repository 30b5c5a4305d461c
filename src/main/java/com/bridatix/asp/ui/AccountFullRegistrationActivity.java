/*
 * Lets the user pick one registered device and deregister it. The devices list holds SLINK
 * devices, excluding TVs, and fills up to six fixed layout slots, device1 to device6, each with a
 * radio button. The list and selectedDeviceId are shared by every method. They are rebuilt in
 * onResume and on local device broadcasts while the activity is resumed. Done leads to a confirm
 * dialog, then onDialogResult, then DeleteDeviceTaskFragment, then onTaskCompleted, which returns
 * RESULT_OK to the caller on success. The selection survives recreation as a device id.
 */
package com.bridatix.asp.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.secutil.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.nts.LifecycleManagingNetworkTraversal;
import com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import com.bridatix.asp.ui.dialog.BasicDialogs;
import com.bridatix.asp.ui.dialog.ResultListener;
import com.samsung.android.sdk.samsunglink.R;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkFrameworkUserPortal;
import com.sec.pcw.hybrid.update.OperatorInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountFullRegistrationActivity extends Activity implements OnClickListener, AsyncTaskWatcher, ResultListener {

	private static final Logger logger = LoggerFactory.getLogger(AccountFullRegistrationActivity.class);
	/**
	 * Eligible devices in display order; index i belongs to slot device(i+1), and
	 * getSelectedDevice relies on that mapping.
	 */
	private final List<Device> devices = new ArrayList<Device>();
	/**
	 * Id of the chosen device, where 0 means none chosen; in that case updateDeviceList picks the
	 * first device that can be deregistered.
	 */
	int selectedDeviceId = 0;
	/**
	 * Read from the launching intent; it picks the theme and is also passed to the icon lookup.
	 */
	private boolean useAppTheme = false;
	private final View placeholderView = null;
	private View doneButton;
	private View cancelButton;
	private TextView titleText;
	private int spareIndex = 0;

	/**
	 * Registered only between onResume and onPause; each broadcast reloads the list and rebinds
	 * the slots.
	 */
	private final BroadcastReceiver deviceStateReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			loadDevices();
			updateDeviceList();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		if (ASPApplication.statusBarOpenFlag != null) {
			// Toggle the configured private window flag.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			// Clearing and then setting leaves FLAG_LAYOUT_IN_SCREEN on, whatever its prior state.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.privateFlags ^= ASPApplication.statusBarOpenFlag;
			getWindow().setAttributes(attrs);
		}
		final Intent intent = getIntent();
		// The theme has to be chosen here, before setContentView inflates the layout.
		useAppTheme = intent.getBooleanExtra("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", false);
		if (useAppTheme) {
			setTheme(R.style.ASP_Theme);
		} else {
			if (ASPApplication.notificationOverride) {
				setTheme(R.style.SLPF_Theme_Light);
			} else {
				setTheme(R.style.SLPF_Theme);
			}
		}
		setContentView(R.layout.full_account_registration);

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		final ActionBar mAb = actionBar != null ? actionBar : getActionBar();
		// setDisplayOptions with a single option replaces all earlier options, so only the custom
		// view with the Done and Cancel buttons shows.
		mAb.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
		mAb.setCustomView(R.layout.account_full_custom_actionbar);
		doneButton = mAb.getCustomView().findViewById(R.id.done_button_id);
		cancelButton = mAb.getCustomView().findViewById(R.id.cancel_button_id);
		doneButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// Only the id is restored here; onResume runs later and checks the matching slot.
		if(savedInstanceState != null){
			selectedDeviceId = savedInstanceState.getInt("select_device");	
		}
		
		// When the operator code matches "VZW", the title text is replaced.
		if ("VZW".equalsIgnoreCase(OperatorInfo.getOperatorCode())) {
			titleText = (TextView) findViewById(R.id.textView1);
			titleText.setText(R.string.register_change_device_vzw);
		}
	}

	/**
	 * Attaches a click listener to the row layout inside the given view. Only later taps on that
	 * row select it: the tap unchecks all slots, checks this row's radio and records the id of the
	 * device in the checked slot.
	 */
	public void clickListener (View view) {
		Log.d("SRIIIN", "clickListener");
		
		final RadioButton rb = (RadioButton) view.findViewById(R.id.radio_button);
		if (view != null) {
			Log.d("SRIIIN", "clickListener not null ");
			final LinearLayout deviceView = (LinearLayout) view
					.findViewById(R.id.layout_account_full);
			if(deviceView != null){
				Log.d("SRIIIN", "clickListener not null LL");
				deviceView.setOnClickListener(new OnClickListener() {
					@Override
					public final void onClick(View v) {
						Log.d("SRIIIN", "deviceView.setOnClickListener 1");
						clearRadioSelection();
						rb.setChecked(true);
						// Called after setChecked, so the scan finds this row's slot; the id stays
						// unchanged if that slot index is not below devices.size().
						final Device selected = getSelectedDevice();
						if (selected != null) {
							selectedDeviceId = selected.getId();
						}
					}

				});	
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(LifecycleManagingNetworkTraversal.PEER_STATUS_CHANGED_ACTION);
		intentFilter.addAction("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE");
		LocalBroadcastManager.getInstance(this).registerReceiver(deviceStateReceiver, intentFilter);

		// Reloading on resume picks up changes missed while the receiver was unregistered.
		loadDevices();
		updateDeviceList();
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceStateReceiver);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The id is saved rather than the slot index, so the selection follows the device if the
		// list order changes.
		outState.putInt("select_device",selectedDeviceId);
	}

	private void loadDevices() {
		final DeviceDataModel dataModel = DeviceDataModel.getInstance();

		// Cleared first so repeated reloads do not add duplicates.
		devices.clear();

		for (final Device device : dataModel.getDevices()) {
			if (device.getTransportType() != SlinkDeviceTransportType.SLINK) {
				continue;
			}
			if (device.hasPhysicalType(SlinkDevicePhysicalType.TV)) {
				// TVs are excluded from the device list
				continue;
			}
			devices.add(device);
		}

	}

	private void updateDeviceList() {

		// deviceViewNum always equals i. From the seventh device on, viewId stays -1 and nothing
		// is shown; with 8 devices, indices 6 and 7 are only logged.
		final int deviceCount = devices.size();
		int deviceViewNum = 0;
		for (int i = 0; i < deviceCount; i++) {
			final Device device = devices.get(i);
			int viewId = -1;

			Log.d("SRIIIN", "UPDATEE");
			switch (deviceViewNum) {
			case 0:
				viewId = R.id.device1;
				break;

			case 1:
				viewId = R.id.device2;
				break;

			case 2:
				viewId = R.id.device3;
				break;

			case 3:
				viewId = R.id.device4;
				break;

			case 4:
				viewId = R.id.device5;
				break;

			case 5:
				viewId = R.id.device6;
				break;
			}
			final View deviceView = viewId != -1 ? findViewById(viewId) : null;
			if (deviceView != null) {
				Log.d("SRIIIN", "UPDATEE deviceView != null");
				final TextView deviceName = (TextView) deviceView.findViewById(R.id.device_name);
				final TextView deviceType = (TextView) deviceView.findViewById(R.id.device_sub_text);
				final ImageView deviceIcon = (ImageView) deviceView.findViewById(R.id.device_image);
				final RadioButton rb = (RadioButton) deviceView.findViewById(R.id.radio_button);

				final String deviceLabel = device.getName();

				// An empty name leaves whatever text the slot already had.
				if (StringUtils.isNotEmpty(deviceLabel)) {
					deviceName.setText(deviceLabel);
				} else {
					logger.error("::update:Device did nto have a display name: {}", device);
				}

				// SPC and BLURAY rows show a reason and get a disabled radio; every other row
				// hides its sub-text.
				if (device.getPhysicalType() == SlinkDevicePhysicalType.SPC) {
					logger.error("::update:SlinkDevicePhysicalType.SPC cannot be deregistered");
					deviceType.setText(getResources().getString(R.string.dereg_spc_invalid));
					rb.setEnabled(false);
				} else if (device.getPhysicalType() == SlinkDevicePhysicalType.BLURAY) {
					logger.error("::update:SlinkDevicePhysicalType.BLURAY cannot be deregistered");
					deviceType.setText(getResources().getString(R.string.deregister_bd_error));
					rb.setEnabled(false);
				} else {
					deviceType.setVisibility(View.GONE);
				}

				Boolean isOnline = device.isOnline();
				// Devices are always shown as online.
				isOnline = true;

				// The icon depends on physical type, online state (always true here), theme flag
				// and override flag.
				deviceIcon.setImageResource(DeviceHelper.getDeviceTypeIconWithState(device.getPhysicalType(), isOnline, useAppTheme, ASPApplication.notificationOverride));

				setItemAlpha(deviceName, isOnline);
				setItemAlpha(deviceType, isOnline);

				// The listener captures this loop iteration's device, so a tap stores that
				// device's id directly.
				rb.setOnClickListener(new OnClickListener() {
					@Override
					public final void onClick(View v) {
						Log.d("SRIIIN", "RADIO BUTTOn");
						clearRadioSelection();
						((RadioButton)v).setChecked(true);
						selectedDeviceId = device.getId();
					}

				});	

			} else {
				Log.d("SRIIIN", "UPDATEE deviceView null");
				logger.error("::update:TOO MANY DEVICES {}", deviceViewNum);
			}
			deviceViewNum++;

		}
		// With no selection, the first device that is neither SPC nor BLURAY is checked and
		// remembered. For example, [SPC, phone, tablet] selects index 1. If every device is
		// excluded, nothing is checked and the id stays 0.
		if (selectedDeviceId == 0) {
			clearRadioSelection();
			for( int a =0; a < deviceCount; a ++ ){
				final Device device = devices.get(a);
				if (!device.hasPhysicalType(SlinkDevicePhysicalType.SPC) && !device.hasPhysicalType(SlinkDevicePhysicalType.BLURAY))
				{
					selectDevice(a);
					selectedDeviceId =  device.getId();
					break;
				}
			}	
		} else{
			// Otherwise the slot holding the stored id is checked; if no device has that id, the
			// radio states stay as they were.
			for(int j =0; j < deviceCount ; j ++){
				Device device = devices.get(j);
				if(device.getId()== selectedDeviceId){
					selectDevice(j);
					break;
				}
			}
		}
	}

	/**
	 * Sets all six slots, checking only selectedViewNum and unchecking the rest; every slot id
	 * must exist in the layout.
	 */
	private void selectDevice(final int selectedViewNum) {
		int viewId = -1;

		for(int i = 0; i < 6; i++){

			switch (i) {
			case 0:
				viewId = R.id.device1;
				break;

			case 1:
				viewId = R.id.device2;
				break;

			case 2:
				viewId = R.id.device3;
				break;

			case 3:
				viewId = R.id.device4;
				break;

			case 4:
				viewId = R.id.device5;
				break;

			case 5:
				viewId = R.id.device6;
				break;
			}	

			final View deviceView = findViewById(viewId);
			final RadioButton radioButton = (RadioButton) deviceView.findViewById(R.id.radio_button);
			if( selectedViewNum == i ){
				radioButton.setChecked(true);
			}else{
				radioButton.setChecked(false);
			}

		}

	}

	/**
	 * Returns the device whose slot radio is checked, provided that slot index is below
	 * devices.size(). If several are checked the last wins; if none are checked it returns null.
	 */
	private Device getSelectedDevice() {
		int viewId = 0;
		Device device = null;
		for(int i =0; i < 6; i++){

			switch (i) {
			case 0:
				viewId = R.id.device1;
				break;

			case 1:
				viewId = R.id.device2;
				break;

			case 2:
				viewId = R.id.device3;
				break;

			case 3:
				viewId = R.id.device4;
				break;

			case 4:
				viewId = R.id.device5;
				break;

			case 5:
				viewId = R.id.device6;
				break;
			}
			final View deviceView = findViewById(viewId);
			final RadioButton radioButton = (RadioButton) deviceView.findViewById(R.id.radio_button);
			if(radioButton.isChecked() && (i < devices.size() )){
				device = devices.get(i);
			}
		}
		return device;
	}

	/**
	 * Unchecks all six radios. Callers do this before checking one, because the radios sit in
	 * separate rows and do not exclude each other on their own.
	 */
	final void clearRadioSelection() {
		int viewId = -1;
		for(int i = 0; i < 6; i++){

			switch (i) {
			case 0:
				viewId = R.id.device1;
				break;

			case 1:
				viewId = R.id.device2;
				break;

			case 2:
				viewId = R.id.device3;
				break;

			case 3:
				viewId = R.id.device4;
				break;

			case 4:
				viewId = R.id.device5;
				break;

			case 5:
				viewId = R.id.device6;
				break;
			}	

			final View deviceView = findViewById(viewId);
			final RadioButton radioButton = (RadioButton) deviceView.findViewById(R.id.radio_button);
			radioButton.setChecked(false);

		}
	}


	/**
	 * 1.0 when enabled, 0.2 otherwise; the callers here always pass true.
	 */
	private static void setItemAlpha(TextView item, boolean isEnabled) {
		if (isEnabled) {
			item.setAlpha(1.0f);
		} else {
			item.setAlpha(0.2f);
		}
	}

	@Override
	public final void onDialogResult(int requestCode, int resultCode, Bundle data) {
		// setting_del3 is the request code of the confirm dialog opened from onClick. The
		// selection is read again at confirmation time, and its id goes to the task as the
		// "deviceId" argument.
		if (requestCode == R.string.setting_del3) {
			if (resultCode == Activity.RESULT_OK) {
				final Device deviceToDelete = getSelectedDevice();

				if (deviceToDelete != null) {
					final DeleteDeviceTaskFragment deleteDeviceTask = new DeleteDeviceTaskFragment();
					final Bundle bundle = new Bundle();
					bundle.putInt("deviceId", deviceToDelete.getId());
					deleteDeviceTask.setArguments(bundle);
					deleteDeviceTask.attach(AccountFullRegistrationActivity.this, "deleteTaskFragment");
				}
			}
		}
	}

	@Override
	public final void onTaskCompleted(final AsyncTaskFragment task) {

		final DeleteDeviceTaskFragment deleteDeviceTask = (DeleteDeviceTaskFragment) task;
		// deregistered is set only in onPostExecute, so while it is null the loading layout stays
		// visible.
		if (deleteDeviceTask.deregistered == null) {

			findViewById(R.id.details_loading_layout).setVisibility(View.VISIBLE);

		} else {

			findViewById(R.id.details_loading_layout).setVisibility(View.GONE);
			logger.debug("Removing {}", deleteDeviceTask);
			try {
				// If removeFromManager throws IllegalStateException, the toast, result and finish
				// are skipped and the error is only logged.
				deleteDeviceTask.removeFromManager(getFragmentManager());
				if (deleteDeviceTask.deregistered) {
					Toast.makeText(AccountFullRegistrationActivity.this, R.string.deregistered_toast_msg, Toast.LENGTH_SHORT).show();
					// Tells the caller, such as the sign-in activity waiting on request code 300,
					// that a device was removed.
					setResult(Activity.RESULT_OK);
					finish();
				} else {
					BasicDialogs.show(getFragmentManager(), R.string.dereg_device_network_error);
				}
			} catch (IllegalStateException e) {
				logger.error("Failed to Removing DeleteDeviceTaskFragment ", e);
			}

		}
	}

	/**
	 * Static, so it keeps no reference to an outer activity instance; the activity reads the
	 * public deregistered field after notifyWatcher.
	 */
	public static class DeleteDeviceTaskFragment extends AsyncTaskFragment {
		public Boolean deregistered;

		@Override
		protected final AsyncTask<Bundle, ?, Boolean> createTask() {
			// The portal is fetched on the calling thread and captured by the task.
			final SlinkFrameworkUserPortal sfUserPortal = SlinkFrameworkUserPortal.getInstance(getActivity());

			return new AsyncTask<Bundle, Object, Boolean>() {

				@Override
				protected Boolean doInBackground(Bundle... params) {
					return deregisterDevice();
				}

				@Override
				protected void onPostExecute(Boolean result) {
					logger.debug("Delete task complete {}", result);
					// onPostExecute runs on the UI thread; the result is stored before
					// notifyWatcher so onTaskCompleted sees it.
					deregistered = result;
					notifyWatcher();
				}

				private Boolean deregisterDevice() {
					logger.debug("Starting delete device task");
					final Bundle args = getArguments();
					final int deviceId = args.getInt("deviceId");
					boolean status = false;
					// Any exception leaves status false, which the activity reports with the
					// network error dialog.
					try {
						status = sfUserPortal.deregisterDevice(deviceId);
					} catch (Exception e) {
						logger.error("Failed to deregisterDevice", e);
					}

					return new Boolean(status);
				}
			};
		}

	}

	@Override
	public void onClick(View v) {

		// Done does nothing when no device is checked. An SPC or BLURAY selection gets an
		// information dialog that keeps the activity open; any other selection gets the confirm
		// dialog handled in onDialogResult. Cancel finishes without setting a result.
		switch (v.getId()) {

		case R.id.done_button_id:
			Device selectedDevice = getSelectedDevice();
			if (selectedDevice != null) {
				if (selectedDevice.hasPhysicalType(SlinkDevicePhysicalType.SPC)) {
					BasicDialogBuilder spcInvalidDialogBuilder = new BasicDialogBuilder().setTitleId(R.string.common_popup_notification)
							.setMessageId(R.string.dereg_spc_invalid)
							.setFinishActivityOnDismiss(false)
							.setPositiveButtonId(R.string.common_popup_confirm);
					spcInvalidDialogBuilder.showForResult(this, R.string.dereg_spc_invalid, String.valueOf(R.string.dereg_spc_invalid));
				} else if (selectedDevice.hasPhysicalType(SlinkDevicePhysicalType.BLURAY)) {
					BasicDialogBuilder bdInvalidDialogBuilder = new BasicDialogBuilder().setTitleId(R.string.common_popup_notification)
							.setMessageId(R.string.deregister_bd_error)
							.setFinishActivityOnDismiss(false)
							.setPositiveButtonId(R.string.common_popup_confirm);
					bdInvalidDialogBuilder.showForResult(this, R.string.deregister_bd_error, String.valueOf(R.string.deregister_bd_error));
				} else {
					BasicDialogBuilder builder = new BasicDialogBuilder().setTitleId(R.string.dereg_a_device).setMessageId(R.string.setting_del3)
							.setNegativeButtonId(R.string.common_popup_cancel).setPositiveButtonId(R.string.dereg_a_device);
					builder.showForResult(this, R.string.setting_del3, String.valueOf(R.string.setting_del3));
				}

			}
			break;
		case R.id.cancel_button_id:
			finish();
			break;
		}
	}

}
