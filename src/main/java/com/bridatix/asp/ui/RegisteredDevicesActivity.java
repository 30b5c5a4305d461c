/*
 * Shows the account's linked devices in six fixed row slots and lets the user deregister one. The
 * list is rebuilt from DeviceDataModel: it keeps SLINK-transport devices that are not TVs, sorts
 * them newest registration first and binds them to the slots in that order. Deregistering starts
 * with a confirmation dialog whose result reaches onDialogResult. A task fragment then calls the
 * portal off the main thread and reports back through onTaskCompleted. Local and global broadcasts
 * about the device list, device state and network initialization reload or redraw the slots and
 * the loading spinner.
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
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.nts.LifecycleManagingNetworkTraversal;
import com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import com.bridatix.asp.ui.dialog.BasicDialogs;
import com.bridatix.asp.ui.dialog.ResultListener;
import com.bridatix.asp.util.UiUtils;
import com.bridatix.asp.util.WeakReferencingBroadcastReceiver;
import com.samsung.android.sdk.samsunglink.R;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkFrameworkUserPortal;
import com.samsung.android.sdk.samsunglink.SlinkNetworkManager;
import com.sec.pcw.hybrid.update.OperatorInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisteredDevicesActivity extends Activity implements AsyncTaskWatcher, ResultListener {

	static final Logger LOG = LoggerFactory.getLogger(RegisteredDevicesActivity.class);

	private final boolean pendingFlag = false;

	/**
	 * Registered from onCreate to onDestroy, so it keeps firing while the activity is stopped.
	 * Unlike the receivers registered in onStart, it reloads the list from the data model before
	 * redrawing.
	 */
	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadDevices();
			refreshDeviceViews();
		}
	};


	private TextView vzwHintText;
	/**
	 * Filtered and sorted copy of the model's devices. The slot at index i shows devices.get(i).
	 */
	private final List<Device> devices = new ArrayList<Device>();
	/**
	 * Set when a deregister button is pressed and read by onDialogResult. It is cleared on every
	 * resume, so a choice made before the activity left the foreground is not acted on.
	 */
	private Device selectedDevice = null;
	private final Handler handler = new Handler();

	private boolean useAppTheme = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		if (ASPApplication.statusBarOpenFlag != null) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			// XOR toggles the bits of statusBarOpenFlag, so a bit already set in privateFlags is
			// cleared rather than set.
			attrs.privateFlags ^= ASPApplication.statusBarOpenFlag;
			getWindow().setAttributes(attrs);
		}

		Intent intent = getIntent();
		useAppTheme = intent.getBooleanExtra("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", false);

		// The theme is set before setContentView so the layout inflates with it. The app-theme
		// extra wins over the notification override, which wins over the default theme.
		if (useAppTheme) {
			setTheme(R.style.ASP_Theme);
		} else if (ASPApplication.notificationOverride) {
			setTheme(R.style.SLPF_Theme_Light);
		} else {
			setTheme(R.style.SLPF_Theme);
		}

		setTitle(R.string.linked_devices);
		setContentView(R.layout.registered_devices);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);

		UiUtils.adjustUpButtonMargin(this);

		// Only for the VZW carrier code is the hint view looked up and given its carrier text.
		// Otherwise vzwHintText stays null.
		if ("VZW".equalsIgnoreCase(OperatorInfo.getCarrierCode())) {
			vzwHintText = (TextView) findViewById(R.id.textView1);
			vzwHintText.setText(R.string.register_change_device_vzw);
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(LifecycleManagingNetworkTraversal.PEER_STATUS_CHANGED_ACTION);
		intentFilter.addAction("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE");
		intentFilter.addAction("com.bridatix.asp.DataModel.DEVICE_LIST_CHANGE");
		LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, intentFilter);
	}

	@Override
	protected void onResume() {
		super.onResume();

		selectedDevice = null;



		ImageButton refreshButton = (ImageButton) findViewById(R.id.refresh_button);
		if (refreshButton != null) {
			// A press shows the details overlay and schedules its removal one second later. It
			// then redraws from the model and asks the portal and network manager to refresh. The
			// runnable is created once and reused on later presses.
			refreshButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDetailsLoading();
					if (hideLoadingRunnable == null) {
						hideLoadingRunnable = new HideLoadingRunnable(RegisteredDevicesActivity.this);
					}
					handler.postDelayed(hideLoadingRunnable, 1000);

					RegisteredDevicesActivity.this.loadDevices();
					refreshDeviceViews();
					SlinkFrameworkUserPortal.getInstance(RegisteredDevicesActivity.this).sendWakeupPushInBackground();

					SlinkNetworkManager.getInstance(RegisteredDevicesActivity.this).requestRefresh();
				}
			});
		}

		loadDevices();
		refreshDeviceViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	private void loadDevices() {
		final DeviceDataModel dm = DeviceDataModel.getInstance();
		devices.clear();


		// Iterates over a copy of the model's list taken at this moment.
		List<Device> deviceList = new ArrayList<Device>(dm.getDevices());
		for (Device d : deviceList) {
			if (d.getTransportType() == SlinkDeviceTransportType.SLINK && d.hasPhysicalType(SlinkDevicePhysicalType.TV) == false) {
				devices.add(d);
			}

		}
	}

	private Runnable hideLoadingRunnable;

	private void updateLoadingState() {
		final DeviceDataModel dataModel = DeviceDataModel.getInstance();
		List<Device> slinkDevices = dataModel.getDevicesByTransport(SlinkDeviceTransportType.SLINK);
		final boolean loadingProgressVisible;
		// The spinner replaces the refresh button only while the network manager is not
		// initialized and at least one SLINK device exists. This count comes straight from the
		// model by transport, without the TV filter that loadDevices applies.
		if (SlinkNetworkManager.getInstance(this).isInitialized() || slinkDevices.size() == 0) {
			loadingProgressVisible = false;
		} else {
			loadingProgressVisible = true;
		}

		if (loadingProgressVisible) {
			findViewById(R.id.loading_device_status_spinner).setVisibility(View.VISIBLE);
			findViewById(R.id.refresh_button).setVisibility(View.GONE);
		} else {
			findViewById(R.id.loading_device_status_spinner).setVisibility(View.GONE);
			findViewById(R.id.refresh_button).setVisibility(View.VISIBLE);
		}
	}

	final void refreshDeviceViews() {
		updateLoadingState();

		// All six slots are hidden, then the first min(size, 6) are made visible. The null
		// bindings below hide slot indexes 1 to 5 again, and each real binding makes its slot
		// visible once more. For 3 devices that leaves device1 to device3 visible.
		findViewById(R.id.device1).setVisibility(View.GONE);
		findViewById(R.id.device2).setVisibility(View.GONE);
		findViewById(R.id.device3).setVisibility(View.GONE);
		findViewById(R.id.device4).setVisibility(View.GONE);
		findViewById(R.id.device5).setVisibility(View.GONE);
		findViewById(R.id.device6).setVisibility(View.GONE);

		int size = devices.size();
		if (size > 0) findViewById(R.id.device1).setVisibility(View.VISIBLE);
		if (size >= 2) findViewById(R.id.device2).setVisibility(View.VISIBLE);
		if (size >= 3) findViewById(R.id.device3).setVisibility(View.VISIBLE);
		if (size >= 4) findViewById(R.id.device4).setVisibility(View.VISIBLE);
		if (size >= 5) findViewById(R.id.device5).setVisibility(View.VISIBLE);
		if (size >= 6) findViewById(R.id.device6).setVisibility(View.VISIBLE);

		bindDeviceView(1, null);
		bindDeviceView(2, null);
		bindDeviceView(3, null);
		bindDeviceView(4, null);
		bindDeviceView(5, null);

		// most recently registered devices first
		Collections.sort(devices, new Comparator() {
			@Override
			public int compare(Object object1, Object object2) {
				long t1 = ((Device) object1).getRegistrationDate();
				long t2 = ((Device) object2).getRegistrationDate();
				// Returns 1 when the first date is smaller, so dates 100 and 200 end up ordered
				// 200 then 100. Equal dates keep their order because Collections.sort is stable.
				return t1 < t2 ? 1 : t1 > t2 ? -1 : 0;
			}
		});

		// Binds device i-1 to slot i-1. bindDeviceView has no slot for index 6 or above, so a
		// seventh device and later ones are not shown.
		for (int i = 1; i <= devices.size(); i++) {
			bindDeviceView(i - 1, devices.get(i - 1));
		}
	}

	private void bindDeviceView(int viewIndex, final Device device) {
		View v = null;

		// Maps index 0 to 5 onto the six slot views. Any other index leaves v null and the call
		// does nothing.
		switch (viewIndex) {
			case 0:
				v = findViewById(R.id.device1);
				break;
			case 1:
				v = findViewById(R.id.device2);
				break;
			case 2:
				v = findViewById(R.id.device3);
				break;
			case 3:
				v = findViewById(R.id.device4);
				break;
			case 4:
				v = findViewById(R.id.device5);
				break;
			case 5:
				v = findViewById(R.id.device6);
				break;

		}

		if (v != null) {
			if (device == null) {
				LOG.debug("::device == null {}", viewIndex);
				v.setVisibility(View.GONE);
			} else {
				final TextView deviceName = (TextView) v.findViewById(R.id.device_name);
				final TextView subText = (TextView) v.findViewById(R.id.device_sub_text);
				final ImageView deviceImage = (ImageView) v.findViewById(R.id.device_image);
				final ImageView deregisterButton = (ImageView) v.findViewById(R.id.deregister_button);

				String displayName = device.getName();
				if (StringUtils.isNotEmpty(displayName)) {
					deviceName.setText(displayName);
				} else {
					LOG.error("::update:Device did nto have a display name: {}", device);
				}

				// SPC and BLURAY devices keep their row but get an explanatory sub-text and a
				// disabled deregister button. Other types hide the sub-text and re-enable the
				// button, which matters because the same slot views are rebound on every refresh.
				if (device.getPhysicalType() == SlinkDevicePhysicalType.SPC) {
					LOG.error("::update:SlinkDevicePhysicalType.SPC cannot be deregistered");
					subText.setText(getResources().getString(R.string.dereg_spc_invalid));
					subText.setVisibility(View.VISIBLE);
					deregisterButton.setEnabled(false);

				} else if (device.getPhysicalType() == SlinkDevicePhysicalType.BLURAY) {
					LOG.error("::update:SlinkDevicePhysicalType.BLURAY cannot be deregistered");
					subText.setText(getResources().getString(R.string.deregister_bd_error));
					subText.setVisibility(View.VISIBLE);
					deregisterButton.setEnabled(false);

				} else {
					deregisterButton.setEnabled(true);
					subText.setVisibility(View.GONE);
				}

				// Offline rows get a state-specific icon, and their name and sub-text fade to 0.2
				// alpha.
				final Boolean online = device.isOnline();
				final int deviceImageResId = DeviceHelper.getDeviceTypeIconWithState(device.getPhysicalType(), online, useAppTheme, ASPApplication.notificationOverride);
				deviceImage.setImageResource(deviceImageResId);
				setAlphaByState(deviceName, online);
				setAlphaByState(subText, online);

				// The click only records the device and opens the confirmation. onDialogResult
				// matches the dialog tag R.string.setting_del3 to start the deletion.
				deregisterButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LOG.error("::deregisterView {}", device.getAliasName());
						selectedDevice = device;

						new BasicDialogBuilder().setTitleId(R.string.dereg_a_device)
								.setMessageId(R.string.setting_del3)
								.setNegativeButtonId(R.string.common_popup_cancel)
								.setPositiveButtonId(R.string.dereg_a_device)
								.showForResult(RegisteredDevicesActivity.this, R.string.setting_del3, String.valueOf(R.string.setting_del3));
					}
				});

				// network type
				ImageView networkType = (ImageView) v.findViewById(R.id.device_network);
				// Both lookups use the same view id, so the visibility set below decides. The icon
				// is hidden when no icon resource is returned (0) or when the device is a PC, SPC
				// or BLURAY.
				final View ntContainer = v.findViewById(R.id.device_network);
				ntContainer.setVisibility(View.VISIBLE);

				int networkImage = DeviceHelper.getNetworkTypeIcon(this, device);

				if (networkImage == 0 || device.getPhysicalType().equals(SlinkDevicePhysicalType.PC) || device
						.getPhysicalType().equals(SlinkDevicePhysicalType.SPC) || device.getPhysicalType().equals(SlinkDevicePhysicalType.BLURAY)) {
					networkType.setVisibility(View.GONE);
				} else {
					networkType.setVisibility(View.VISIBLE);
					networkType.setImageResource(networkImage);
				}
				v.setVisibility(View.VISIBLE);
			}

		}
	}

	private void showDetailsLoading() {
		findViewById(R.id.details_loading_layout).setVisibility(View.VISIBLE);
	}

	private void hideDetailsLoading() {
		findViewById(R.id.details_loading_layout).setVisibility(View.GONE);
	}

	/**
	 * Full opacity when online, 0.2 when offline.
	 */
	private static void setAlphaByState(TextView item, boolean online) {
		if (online) {
			item.setAlpha((float) 1);
		} else {
			item.setAlpha((float) 0.2);
		}
	}

	@Override
	public void onDialogResult(int dialogResultTag, int resultCode, Bundle data) {
		switch (dialogResultTag) {

			case R.string.setting_del3:
				// Deletion starts only on confirmation and only if a device is still selected. The
				// task fragment reads the id back under the same deviceId key.
				if (resultCode == Activity.RESULT_OK) {
					if (selectedDevice != null) {

						DeleteDeviceTaskFragment task = new DeleteDeviceTaskFragment();
						final Bundle args = new Bundle();
						args.putInt("deviceId", selectedDevice.getId());
						task.setArguments(args);
						task.attach(this, "deleteTaskFragment");
					}
				}

				break;

		}

	}

	@Override
	public void onTaskCompleted(AsyncTaskFragment task) {
		// A null flag means the task has not posted a result yet, so the overlay stays shown. Once
		// the flag is set the fragment is removed. True shows a toast and sets the activity result
		// to OK, and false shows a network error dialog.
		final DeleteDeviceTaskFragment deleteTask = (DeleteDeviceTaskFragment) task;
		if (deleteTask.deregistered == null) {
			showDetailsLoading();
		} else {
			hideDetailsLoading();
			LOG.debug("Removing {}", deleteTask);
			// An IllegalStateException from removal is only logged, and the toast or dialog that
			// follows the removal call is skipped.
			try {
				deleteTask.removeFromManager(getFragmentManager());
				if (deleteTask.deregistered) {
					Toast.makeText(this, R.string.deregistered_toast_msg, Toast.LENGTH_SHORT).show();
					setResult(Activity.RESULT_OK);
				} else {
					BasicDialogs.show(getFragmentManager(), R.string.dereg_device_network_error);
				}
			} catch (IllegalStateException e) {
				LOG.error("Failed to Removing DeleteDeviceTaskFragment ", e);
			}
		}
	}

	/**
	 * deregistered stays null until onPostExecute stores the result and notifies the watcher,
	 * which is how onTaskCompleted tells a running task from a finished one.
	 */
	public static class DeleteDeviceTaskFragment extends AsyncTaskFragment {
		public Boolean deregistered;

		@Override
		protected AsyncTask<Bundle, ?, Boolean> createTask() {
			// The portal is looked up on the calling thread from the fragment's current activity
			// and captured by the task.
			final SlinkFrameworkUserPortal portal = SlinkFrameworkUserPortal.getInstance(getActivity());

			return new AsyncTask<Bundle, Object, Boolean>() {
				@Override
				protected Boolean doInBackground(Bundle... param) {
					return deregisterInBackground();
				}

				@Override
				protected void onPostExecute(Boolean deregistered) {
					LOG.debug("Delete task complete {}", deregistered);
					DeleteDeviceTaskFragment.this.deregistered = deregistered;
					notifyWatcher();
				}

				private Boolean deregisterInBackground() {
					LOG.debug("Starting delete device task");

					final Bundle args = getArguments();
					final int deviceId = args.getInt("deviceId");
					boolean deregistered;
					// Any exception from the portal becomes false, so the activity shows the
					// network error dialog instead of waiting on a null flag.
					try {
						deregistered = portal.deregisterDevice(deviceId);
					} catch (Exception e) {
						LOG.error("Failed to deregisterDevice", e);
						deregistered = false;
					}

					return new Boolean(deregistered);
				}
			};
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private final DeviceListChangeReceiver deviceListChangeReceiver = new DeviceListChangeReceiver(this);

	private final DeviceStateChangeReceiver deviceStateChangeReceiver = new DeviceStateChangeReceiver(this);

	private final NtsInitializingStateReceiver initializingStateReceiver = new NtsInitializingStateReceiver(this);

	@Override
	public void onStart() {
		super.onStart();

		// These three receivers are registered from onStart to onStop and only redraw, without
		// reloading from the model. The initializing-state receiver is registered on the context
		// rather than through LocalBroadcastManager, so it gets broadcasts sent through the
		// system.
		LOG.error("::onStart {}", SlinkNetworkManager.getInstance(this).isInitialized() == true);
		LocalBroadcastManager.getInstance(this).registerReceiver(deviceListChangeReceiver, new IntentFilter("com.bridatix.asp.DataModel.DEVICE_LIST_CHANGE"));

		LocalBroadcastManager.getInstance(this).registerReceiver(deviceStateChangeReceiver, new IntentFilter("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE"));

		registerReceiver(initializingStateReceiver, new IntentFilter("com.samsung.android.sdk.samsunglink.SlinkNetworkManager.BROADCAST_INITIALIZING_STATE_CHANGED"));

	}

	@Override
	public void onStop() {
		super.onStop();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceListChangeReceiver);

		LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceStateChangeReceiver);

		unregisterReceiver(initializingStateReceiver);

	}

	/**
	 * Redraws the slots from the current list without reloading it.
	 */
	private static final class DeviceStateChangeReceiver extends WeakReferencingBroadcastReceiver<RegisteredDevicesActivity> {


		public DeviceStateChangeReceiver(RegisteredDevicesActivity activity) {
			super(activity);
		}

		@Override
		protected void dispatchReceive(final Intent intent, RegisteredDevicesActivity obj) {
			LOG.error("::DeviceStateChangeReceiver {}", intent);
			obj.refreshDeviceViews();

		}
	}

	/**
	 * Only switches between the spinner and the refresh button when the network manager's
	 * initialization state changes.
	 */
	private static final class NtsInitializingStateReceiver extends WeakReferencingBroadcastReceiver<RegisteredDevicesActivity> {

		public NtsInitializingStateReceiver(RegisteredDevicesActivity activity) {
			super(activity);
		}

		@Override
		protected void dispatchReceive(Intent intent, RegisteredDevicesActivity obj) {
			LOG.error("::NtsInitializingStateChangeReceiver {}", intent);
			obj.updateLoadingState();

		}

	}

	static final class DeviceListChangeReceiver extends WeakReferencingBroadcastReceiver<RegisteredDevicesActivity> {

		public DeviceListChangeReceiver(RegisteredDevicesActivity activity) {
			super(activity);
		}

		@Override
		protected void dispatchReceive(final Intent intent, final RegisteredDevicesActivity obj) {
			// refresh on the main thread
			final Handler handler = new Handler(Looper.getMainLooper());
			// Posting defers the redraw to a later turn of the main loop, even when the broadcast
			// already arrives on the main thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					LOG.error("::DeviceListChangedReceiver {}", intent);
					obj.refreshDeviceViews();

				}
			});

		}

	}

	/**
	 * Holds the activity weakly so the pending one-second post does not keep it alive. If the
	 * activity is gone, run does nothing.
	 */
	private static final class HideLoadingRunnable implements Runnable {
		private final WeakReference<RegisteredDevicesActivity> activityRef;

		public HideLoadingRunnable(RegisteredDevicesActivity activity) {
			this.activityRef = new WeakReference<RegisteredDevicesActivity>(activity);
		}

		@Override
		public void run() {
			RegisteredDevicesActivity activity = activityRef.get();
			if (activity != null) {
				activity.hideDetailsLoading();
			}
		}
	}
}
