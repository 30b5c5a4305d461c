/*
 * Lets the user pick where to send a media set, or in chooser mode pick a device and hand its id
 * back to the caller. onCreate reads the intent (mode, media set, source device, transfer options)
 * and sends at once when the intent names a target. onStart rebuilds the storage and device target
 * lists, fills up to three storage slots and six device slots, and counts the files and their size
 * in the background. A slot click reaches proceedWithSendTo, possibly through a HomeSync
 * destination dialog, a vault loading activity or a storage sign-in. proceedWithSendTo checks
 * space and size limits, then returns a result or starts the transfer, and finishes.
 * selectedDeviceId survives recreation so onStart can resume a send after sign-in.
 */
package com.bridatix.asp.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.services.StorageProviderDatabase;
import com.bridatix.asp.services.StorageProviderInfo;
import com.bridatix.asp.cloudstorage.DynamicCloudStorageLoader;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.datamodel.DeviceStateTracker;
import com.bridatix.asp.filetransfer.FileTransferManagerProvider;
import com.bridatix.asp.sync.CloudStorageSyncManager;
import com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import com.bridatix.asp.ui.dialog.BasicDialogs;
import com.bridatix.asp.ui.dialog.ResultListener;
import com.bridatix.asp.util.BackgroundExecutor;
import com.bridatix.asp.util.MediaSetQuery;
import com.bridatix.asp.util.UiUtils;
import com.bridatix.asp.util.WeakReferencingBroadcastReceiver;
import com.samsung.android.sdk.samsunglink.R;
import com.samsung.android.sdk.samsunglink.SlinkConstants;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaSet;
import com.samsung.android.sdk.samsunglink.SlinkViewerUtils;
import com.sec.pcw.util.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Also receives the HomeSync destination choice from HomeSyncDialogFragment and dialog results
 * from BasicDialogBuilder, both routed back into the send flow below.
 */
public class SendToActivity extends Activity implements HomeSyncDialogFragment.HomeSyncDialogFragmentListener, ResultListener {
	static final Logger LOG = LoggerFactory.getLogger(SendToActivity.class);
	/**
	 * True when the intent action is the ChooseDevice action; then a click only sets a result
	 * holding the chosen device id and never starts a transfer.
	 */
	private boolean chooseDeviceMode;
	private boolean uiAppTheme;
	private boolean sourceIsFilesTab;
	private boolean sourceIsRemote = false;
	private boolean sourceSecure = false;
	private boolean sourcePersonal = false;
	private boolean allowStorageTargets = false;
	/**
	 * Taken from the intent in onCreate, or a default instance when absent; only its flags drive
	 * the immediate-send destination and the storage-target switch.
	 */
	private SlinkFileTransferUtils.TransferOptions transferOptions;
	/**
	 * Set only in chooser mode by proceedWithSendTo; finish() copies its extras into the result
	 * broadcast when one is requested.
	 */
	private Intent resultIntent;
	/**
	 * Rebuilt on every onStart; isStorageReady also scans it, so it must be filled before any
	 * storage readiness check.
	 */
	private ArrayList<Device> webStorageTargets = new ArrayList<Device>();
	private final ArrayList<Device> deviceTargets = new ArrayList<Device>();
	SlinkMediaSet mediaSet;
	Device sourceDevice;
	/**
	 * Static, so it outlives this instance and is shared by any others; it holds the storage whose
	 * OAuth sign-in is in progress and goes back to -1 when updateStorageView sees that storage
	 * signed in.
	 */
	static int pendingSignInDeviceId = -1;
	/**
	 * Id of the storage the user clicked while signed out; it is saved across recreation so
	 * onStart can finish the send once sign-in completes.
	 */
	private int selectedDeviceId = -1;
	/**
	 * Stays -1 until the background count finishes, so a send started earlier passes the
	 * free-space test whenever free space is zero or more.
	 */
	long totalFileSize= -1;
	/**
	 * Raised only by the media store and file query callbacks; the local-file-path branch never
	 * updates it, so there it stays -1 and never trips the provider maximum file size check.
	 */
	long largestFileSize= -1;
	/**
	 * Read in onStart from the bottom layout's current params, then either restored or replaced
	 * with 0 to hide the explanation text.
	 */
	private int bottomLayoutHeight = 0;
	/**
	 * Set as side effects of populateDeviceList and isDeviceSelectable; onStart reads them only
	 * after populateDeviceList has run.
	 */
	private boolean hasRemoteBluRayTarget = false;
	private boolean hasRemoteSlinkTarget = false;
	private int clientAppId = -1;
	private Device localDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOG.trace("Enter ::onCreate()");

		// Window features must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		// When the application exposes statusBarOpenFlag, the window is laid out in screen and
		// that flag's bits are toggled in the private window flags.
		if (ASPApplication.statusBarOpenFlag != null) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.privateFlags ^= ASPApplication.statusBarOpenFlag;
			getWindow().setAttributes(attrs);
		}

		Intent intent = getIntent();
		clientAppId = intent.getIntExtra("com.samsung.android.sdk.samsunglink.APPLICATION_ID", SlinkConstants.ClientApp.NONE.getValue());
		LOG.info("::onCreate() : clientAppId:{}", clientAppId);

		uiAppTheme = intent.getBooleanExtra("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", false);

		// The theme is chosen before setContentView so the inflated layout uses it; the same flag
		// later makes proceedWithSendTo finish without the delayed overlay.
		if(uiAppTheme){
			setTheme(R.style.ASP_Theme_Transparent_Sendto);
		}else{
			setTheme(R.style.SLPF_Theme_Default_Transparent_Light);
		}

		setContentView(R.layout.sendto_activity);

		setTitle(R.string.option_sendto);
		ActionBar ab = getActionBar();
		if(ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowHomeEnabled(false);
			UiUtils.adjustUpButtonMargin(this);
		}

		// Any other action means send-to mode, which needs a media set and starts the transfer
		// itself.
		chooseDeviceMode = intent.getAction().equals("com.samsung.android.sdk.samsunglink.filetransfer.ChooseDevice");
		mediaSet = SlinkMediaSet.createFromIntent(intent);
		// When the intent carries no media set, a long array under "rowIds" is turned into one; if
		// that is missing too, mediaSet stays null.
		if(mediaSet == null) {
			// Fallback for an intent carrying rowIds
			long[] rowIds = intent.getLongArrayExtra("rowIds");

			if(rowIds != null) {
				mediaSet = SlinkMediaSet.createFromSlinkMediaStoreIds(rowIds);
			}
		}

		LOG.trace("::onCreate() mediaSet:{}", mediaSet);

		// Calling finish() inside onCreate skips onStart, so onStart can rely on sourceDevice
		// being set.
		if(!chooseDeviceMode && mediaSet == null) {
			LOG.warn("mediaSet required for send to mode");
			finish();
			return;
		}

		// Without a media set (chooser mode only) the file summary area is removed from the
		// layout.
		if(mediaSet != null) {
			findViewById(R.id.send_to_container).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.send_to_container).setVisibility(View.GONE);
		}

		transferOptions = getIntent().getParcelableExtra("transferOptions");
		if (transferOptions == null) {
			transferOptions = new SlinkFileTransferUtils.TransferOptions();
		}

		DeviceDataModel deviceDataModel = DeviceDataModel.getInstance();
		sourceIsFilesTab = intent.getBooleanExtra("isFilesOrDocumentsTabSource", false);
		sourceSecure = intent.getBooleanExtra("isSourceSecure", false);
		sourcePersonal = intent.getBooleanExtra("SOURCE_IS_PERSONAL", false);

		// Chooser mode takes the storage switch from the "choose_storage" extra; send-to mode
		// takes it from the transfer options.
		if (chooseDeviceMode) {
			allowStorageTargets = intent.getBooleanExtra("choose_storage", false);
		} else {
			allowStorageTargets = transferOptions.allowCloudStorageTargetDevice;
		}
		int sourceDeviceId;

		// Try to determine the source device
		if(chooseDeviceMode) {
			// The extra is read as a long and narrowed to int; a missing value gives -1 and ends
			// the activity.
			sourceDeviceId = (int) intent.getLongExtra("deviceId", -1);

			if(sourceDeviceId == -1) {
				LOG.warn("Expected a value for {} in intent", "deviceId");
				finish();
				return;
			}

			sourceDevice = deviceDataModel.getDeviceById(sourceDeviceId);
		} else {
			// In send-to mode the source is resolved from the media set itself through
			// MediaSetQuery.
			sourceDevice = new MediaSetQuery().resolveDevice(getContentResolver(), mediaSet, deviceDataModel);
		}

		if (sourceDevice == null) {
			LOG.warn("Could not find source device");
			finish();
			return;
		}

		// sourceIsRemote is later passed to the HomeSync dialog to hide its private option.
		sourceIsRemote = !sourceDevice.isLocal();

		// See if a target device has been specified (single-device sharing mode)
		long targetDeviceId = getIntent().getLongExtra("targetDeviceId", 0);

		Device targetDevice = deviceDataModel.getDeviceById(targetDeviceId);

		LOG.trace("::onCreate() isFilesOrDocumentsTabSource:{} sourceDevice:{} targetDevice:{}", sourceIsFilesTab, sourceDevice, targetDevice);

		// With a target given in the intent, send right away without showing the chooser
		if (targetDevice != null) {

			HomeSyncDestination homeSyncDestination;

			// Personal wins over secure when both flags are set; with neither, the send goes to
			// the shared destination.
			if (transferOptions.homesyncPersonalTransfer) {
				homeSyncDestination = HomeSyncDestination.PERSONAL;
			} else if (transferOptions.homesyncSecureTransfer) {
				homeSyncDestination = HomeSyncDestination.PRIVATE;
			} else {
				homeSyncDestination = HomeSyncDestination.SHARED;
			}

			// Returning here skips restoring selectedDeviceId; whether the chooser stays open
			// depends on whether proceedWithSendTo finishes.
			proceedWithSendTo(targetDevice, homeSyncDestination);
			return;
		}

		// Restores the storage clicked before recreation so onStart can resume its send after
		// sign-in.
		if (null != savedInstanceState) {
			selectedDeviceId = savedInstanceState.getInt("select_device");
		}
	}

	@Override
	public void finish() {
		// Callers that asked for broadcast results get one broadcast on every finish, including
		// cancels and early exits; it carries the chooser result extras only when resultIntent was
		// set.
		if(getIntent().getBooleanExtra("broadcastResults", false)) {
			Intent resultBroadcast = new Intent("com.samsung.android.sdk.samsunglink.DEVICE_CHOOSER_RESULT_BROADCAST_ACTION");

			if(resultIntent != null) {
				resultBroadcast.putExtras(resultIntent);
			}

			sendBroadcast(resultBroadcast);
		}

		super.finish();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// localDevice is read here because the BLURAY error messages use its name.
		localDevice = DeviceDataModel.getInstance().getLocalDevice();

		webStorageTargets = new ArrayList<Device>();

		// See if the source file supports Web Storage targets
		if(sourceDevice.isRemoteWakeable()) {
			// Web storage targets are gathered only when the source is remote-wakeable; they must
			// be WEB_STORAGE, not pending login, and not the source, and the selectability test is
			// made on sourceDevice, not on the candidate.
			for (Device device : DeviceDataModel.getInstance().getDevices()) {
				if (device.getTransportType() == SlinkDeviceTransportType.WEB_STORAGE && !device.isLoginPending() && !device.equals(sourceDevice) && isDeviceSelectable(sourceDevice)) {
					webStorageTargets.add(device);
				}
			}
			// The sorted order decides which three storages get the three storage slots.
			Collections.sort(webStorageTargets, DeviceSorter.idComparator);
		}

		// Must run before the explanation text below, since it sets hasRemoteBluRayTarget and,
		// through isDeviceSelectable, hasRemoteSlinkTarget.
		populateDeviceList();

		TextView reasonNotSupportedView = (TextView) findViewById(R.id.reason_why_not_supported);
		RelativeLayout bottomLayout = (RelativeLayout) findViewById(R.id.registered_devices_bottom);
		ViewGroup.LayoutParams llParams = bottomLayout.getLayoutParams();
		boolean isBottomTextShown = true;
		bottomLayoutHeight = llParams.height;
		Resources res = getResources();

		// A reason text shows only for a remote source: storage-to-storage for a web storage
		// source, else the first match among a BLURAY source, a source without three-box transfer,
		// a remote BLURAY target, and a remote Slink target without three-box transfer.
		if (!sourceDevice.isLocal()) {
			if (sourceDevice.hasTransportType(SlinkDeviceTransportType.WEB_STORAGE)) {
				reasonNotSupportedView.setText(res.getString(R.string.threebox_error_storage_to_storage));
			} else {
				if (sourceDevice.getPhysicalType() == SlinkDevicePhysicalType.BLURAY) {
					reasonNotSupportedView.setText(res.getString(R.string.threebox_error_from_remote_bd, localDevice.getName()));
				} else if(!sourceDevice.isThreeBoxTransfer()) {
					reasonNotSupportedView.setText(res.getString(R.string.threebox_error_from_remote, sourceDevice.getName()));
				} else if (hasRemoteBluRayTarget) {
					reasonNotSupportedView.setText(res.getString(R.string.threebox_error_to_remote_bd));
				} else if (hasRemoteSlinkTarget) {
					reasonNotSupportedView.setText(res.getString(R.string.threebox_error_to_remote));
				} else {
					isBottomTextShown = false;
				}
			}
		} else {
			isBottomTextShown = false;
		}

		// Hiding sets the layout height to 0 instead of only hiding the text, so the empty area
		// takes no space.
		if (!isBottomTextShown) {
			reasonNotSupportedView.setVisibility(View.INVISIBLE);
			llParams.height = 0;
			bottomLayout.setLayoutParams(llParams);
		} else {
			reasonNotSupportedView.setVisibility(View.VISIBLE);
			llParams.height = bottomLayoutHeight;
			bottomLayout.setLayoutParams(llParams);
		}

		// False when a dialog replaces the chooser; the slot setup below is then skipped.
		boolean showTargets = true;

		// With no targets at all, the chooser is hidden and a dialog is shown whose result returns
		// through onDialogResult under this same string id as request code.
		if ((deviceTargets.size() == 0) && (webStorageTargets.size() == 0)) {
			ActionBar ab2 = getActionBar();
			if (null != ab2) {
				ab2.hide();
			}

			findViewById(R.id.main_layout).setVisibility(View.INVISIBLE);

			BasicDialogBuilder builder = new BasicDialogBuilder();
			builder.setTitleId(R.string.common_popup_notification);
			builder.setMessageId(R.string.no_sendto_device_or_storage);
			builder.setNegativeButtonId(R.string.common_popup_cancel);
			builder.setPositiveButtonId(R.string.common_popup_confirm);
			builder.showForResult(this, R.string.no_sendto_device_or_storage, String.valueOf(R.string.no_sendto_device_or_storage));
			showTargets = false;
		} else if ((deviceTargets.size() > 0) && (webStorageTargets.size() == 0)) {
			// Check whether any target device is online
			boolean isAllDevisesDead = true;
			// This offline check runs only when there are no storage targets; one online device is
			// enough to keep the chooser.
			int nTargetCnt = deviceTargets.size();
			for (int i = 0; i < nTargetCnt; i++) {
				Device device = deviceTargets.get(i);
				if (device.isOnline()) {
					isAllDevisesDead = false;
					break;
				}
			}
			if (isAllDevisesDead) {
				ActionBar ab2 = getActionBar();
				if (null != ab2) {
					ab2.hide();
				}
				findViewById(R.id.main_layout).setVisibility(View.INVISIBLE);

				BasicDialogs.showWithRequestCode(getFragmentManager(), 0, R.string.no_sendto_device_or_storage);
				showTargets = false;
			}
		}

		if (showTargets) {
			// Setup the media set text on the popup
			try {
				if (null != mediaSet) {
					// Counts files and total size off the main thread and writes the summary text
					// in onPostExecute; it runs on the thread pool executor so it does not wait
					// behind other serial AsyncTasks.
					new AsyncTask<Void, Void, Map<String, Object>>() {

						@Override
						protected final Map<String, Object> doInBackground(Void... params) {
							// Count and size start at 0 as boxed longs, so the later (long) casts
							// always find a value; the info string is added only once a file is
							// seen.
							final Map<String, Object> result = new HashMap<String, Object>();
							result.put("result_file_count", (long) 0);
							result.put("result_file_size", (long) 0);

							// For a path-based set the count is the array length, null entries
							// included, while the size sum skips nulls; File.length() gives 0 for
							// a missing file.
							if(mediaSet.isLocalFilePathsMediaSet()) {
								String[] filePaths = mediaSet.getLocalFilePaths();

								result.put("result_file_count", (long) filePaths.length);

								for (int i = 0; i < filePaths.length; i++) {
									if (filePaths[i] == null) {
										continue;
									}

									File file = new File(filePaths[i]);

									result.put("result_file_size", (long) result.get("result_file_size") + file.length());
								}

								result.put("result_file_info", getString(R.string.sendto_file_info));
							} else {
								// Ids not yet matched in the media store; what remains is retried
								// as plain files below.
								final List<String> remainingIdsToQuery = new ArrayList<String>(Arrays.asList(mediaSet.getIds()));

								String[] projection = new String[] {
										StringUtils.defaultIfEmpty(mediaSet.getIdColumnName(), MediaStore.MediaColumns._ID), MediaStore.MediaColumns.SIZE
								};
								// The projection puts the id in column 0 and the size in column 1,
								// using the media set's id column or _ID when that name is empty.
								new MediaSetQuery().forEachRow(getContentResolver(), mediaSet, projection,
										new MediaSetQuery.CursorCallback() {
											@Override
											public boolean onCursor(Cursor cursor) {
												// Each row adds one to the count. Example: ids
												// {"4","7","9"} with rows 4 (100 bytes) and 7 (250
												// bytes) give count 2, size 350, largest 250,
												// remaining ["9"].
												result.put("result_file_count", (long) result.get("result_file_count") + 1);

												// Drop the ids that were found in the media store
												for (int i = 0; i < remainingIdsToQuery.size(); i++) {
													String idInList = remainingIdsToQuery.get(i);
													String idInCursor = Long.toString(cursor.getLong(0));

													if(idInList != null && idInCursor!=null) {
														if (idInList.equals(idInCursor)) {
															remainingIdsToQuery.remove(i);
														}
													}
												}

												// A second removal by value after the index loop;
												// List.remove(Object) removes the first equal entry
												// if one remains.
												remainingIdsToQuery.remove(Long.toString(cursor.getLong(0)));

												long fileSize = cursor.getLong(1);

												result.put("result_file_size", (long) result.get("result_file_size") + fileSize);

												String fileInfo = getString(R.string.sendto_file_info);

												if(fileSize > largestFileSize) {
													largestFileSize = fileSize;
												}

												result.put("result_file_info", fileInfo);

												return true;
											}
										});

								// If the count of query hits is less than the item count, then investigate further.  There can be several reasons:
								// 1. The items are files that are not mediaStore indexed yet
								// 2. The items are no longer available

								// Query the remaining ids as files
								if ((long) result.get("result_file_count") < mediaSet.getIds().length && sourceDevice.isLocal() && MediaSetQuery.isLocalMediaSet(mediaSet)) {
									String[] projection2 = new String[] {
											MediaStore.MediaColumns.SIZE
									};

									// Reached only for a local source and a local media set when
									// fewer rows than ids came back. In the example above, id 9
									// found as a 50-byte file makes count 3, size 400, largest
									// still 250.
									String[] remainingIdsToQueryAry = remainingIdsToQuery.toArray(new String[remainingIdsToQuery.size()]);

									MediaSetQuery.queryFilesByIds(getContentResolver(), remainingIdsToQueryAry, projection2, new MediaSetQuery.CursorCallback() {
										@Override
										public boolean onCursor(Cursor cursor) {
											result.put("result_file_count", (long) result.get("result_file_count") + 1);

											long fileSize = cursor.getLong(0);

											result.put("result_file_size", (long) result.get("result_file_size") + fileSize);

											String fileInfo = getString(R.string.sendto_file_info);

											if(fileSize > largestFileSize) {
												largestFileSize = fileSize;
											}

											result.put("result_file_info", fileInfo);

											return true;
										}
									});
								}
							}
							return result;
						}

						@Override
						protected final void onPostExecute(Map<String, Object> params) {
							// A zero count, such as a media set none of whose ids were found,
							// shows an error dialog instead of the summary; isFinishing() avoids
							// showing it on a closing activity.
							if (params != null && ((long) params.get("result_file_count") > 0)) {
								long fileCount, fileSize;
								String fileInfo;
								fileCount = (long) params.get("result_file_count");
								fileSize = (long) params.get("result_file_size");
								fileInfo = (String) params.get("result_file_info");
								totalFileSize = fileSize;
								// The info resource is a format string taking the count and the
								// formatted size; totalFileSize is set here so later sends can
								// check free space.
								String sendFilesText = String.format(fileInfo, fileCount, UiUtils.formatFileSize(SendToActivity.this, fileSize));
								TextView sendToClipText = (TextView) findViewById(R.id.send_to_contents_text);
								sendToClipText.setText(sendFilesText);
							} else {
								if (!isFinishing())
									BasicDialogs.show(getFragmentManager(), R.string.sendto_load_files_dialog_error);
							}
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
				}
			} catch (Exception e) {
				// If starting the count task throws, the summary area is removed rather than left
				// empty.
				findViewById(R.id.send_to_container).setVisibility(View.GONE);
				e.printStackTrace();
			}

			int storageCount = webStorageTargets.size();

			// Hide storage views
			findViewById(R.id.storage1_layout).setVisibility(View.GONE);
			findViewById(R.id.storage2_layout).setVisibility(View.GONE);
			findViewById(R.id.storage3_layout).setVisibility(View.GONE);

			// Only three storage slots exist, so storages past the third are not shown.
			if (storageCount > 3) {
				storageCount = 3;
			}

			// When storage targets are not allowed all three storage slots stay hidden, even if
			// storages were found.
			if (allowStorageTargets) {

				switch (storageCount) {
					case 3:
						findViewById(R.id.storage1_layout).setVisibility(View.VISIBLE);
						updateStorageView(1, webStorageTargets.get(0));

						findViewById(R.id.storage2_layout).setVisibility(View.VISIBLE);
						updateStorageView(2, webStorageTargets.get(1));

						findViewById(R.id.storage3_layout).setVisibility(View.VISIBLE);
						updateStorageView(3, webStorageTargets.get(2));
						break;

					case 2:
						findViewById(R.id.storage1_layout).setVisibility(View.VISIBLE);
						updateStorageView(1, webStorageTargets.get(0));

						findViewById(R.id.storage2_layout).setVisibility(View.VISIBLE);
						updateStorageView(2, webStorageTargets.get(1));
						break;

					case 1:
						findViewById(R.id.storage1_layout).setVisibility(View.VISIBLE);
						updateStorageView(1, webStorageTargets.get(0));
						break;
				}
			}

			// Six device slots exist; deviceCount beyond six still reaches updateDeviceView, whose
			// default branch drops the extra targets.
			int deviceCount = deviceTargets.size();

			// Hide device views
			findViewById(R.id.device1_layout).setVisibility(View.GONE);
			findViewById(R.id.device2_layout).setVisibility(View.GONE);
			findViewById(R.id.device3_layout).setVisibility(View.GONE);
			findViewById(R.id.device4_layout).setVisibility(View.GONE);
			findViewById(R.id.device5_layout).setVisibility(View.GONE);
			findViewById(R.id.device6_layout).setVisibility(View.GONE);

			if (deviceCount > 0) {
				findViewById(R.id.device1_layout).setVisibility(View.VISIBLE);
			}

			if (deviceCount >= 2) {
				findViewById(R.id.device2_layout).setVisibility(View.VISIBLE);
			}

			if (deviceCount >= 3) {
				findViewById(R.id.device3_layout).setVisibility(View.VISIBLE);
			}

			if (deviceCount >= 4) {
				findViewById(R.id.device4_layout).setVisibility(View.VISIBLE);
			}

			if (deviceCount >= 5) {
				findViewById(R.id.device5_layout).setVisibility(View.VISIBLE);
			}

			if (deviceCount >= 6) {
				findViewById(R.id.device6_layout).setVisibility(View.VISIBLE);
			}

			// Clear all device views
			updateDeviceView(0, null, false);
			// Every slot is first reset to hidden image and name, so slots left from an earlier
			// onStart with more targets show nothing.
			updateDeviceView(1, null, false);
			updateDeviceView(2, null, false);
			updateDeviceView(3, null, false);
			updateDeviceView(4, null, false);
			updateDeviceView(5, null, false);

			// Sorting before filling makes slot i show the i-th target in the sorted order.
			Collections.sort(deviceTargets, DeviceSorter.typeAndNameComparator);

			for (int i = deviceTargets.size() - 1; i >= 0; i -= 1) {
				updateDeviceView(i, deviceTargets.get(i), true);
			}
		}

		// After returning from a storage sign-in, the clicked storage is sent to at once if it is
		// now signed in and its capacity has loaded.
		if (-1 != selectedDeviceId) {
			Device selectedDevice = DeviceDataModel.getInstance().getDeviceById(selectedDeviceId);
			if (null != selectedDevice) {
				LOG.debug("onStart selectedDevice getAliasName : " + selectedDevice.getAliasName());
				LOG.debug("onStart selectedDevice isWebStorageSignedIn : " + selectedDevice.isWebStorageSignedIn());
				boolean thisSignedInStorageHasCompletedLoading = isStorageReady(selectedDevice);
				LOG.debug("onStart thisSignedInStorageHasCompletedLoading : " + thisSignedInStorageHasCompletedLoading);
				if (selectedDevice.isWebStorageSignedIn() && thisSignedInStorageHasCompletedLoading) {
					proceedWithSendTo(selectedDevice, null);
				}
			} else {
				LOG.debug("onStart selectedDevice is NULL");
			}
		}
	}

	@Override
	protected void onStop() {
		// Pairs with the OAuth receiver registration made when a signed-out OAuth storage is
		// clicked.
		CloudStorageSyncManager.unregisterOauthReceiver(this, cloudSyncReceiver);
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreate under the same key.
		outState.putInt("select_device", selectedDeviceId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void populateDeviceList() {

		DeviceDataModel deviceDataModel = DeviceDataModel.getInstance();
		// Cleared first because onStart calls this on every start.
		deviceTargets.clear();
		for (Device device : deviceDataModel.getDevices()) {
			// Web storage and unregistered devices are never device targets; storages are gathered
			// separately in onStart.
			if (device.hasTransportType(SlinkDeviceTransportType.WEB_STORAGE) || device.hasTransportType(SlinkDeviceTransportType.UNREGISTERED)) {
				continue;
			}
			// Set before the source check, so a BLURAY source also raises the flag.
			if (device.hasPhysicalType(SlinkDevicePhysicalType.BLURAY)) {
				hasRemoteBluRayTarget = true;
			}
			if (sourceDevice.getId() == (device.getId())) {
				continue;
			}
			// The local device is added without the selectability or type checks applied to remote
			// devices.
			if (device.isLocal()) {
				// The local device is always a target
				deviceTargets.add(device);
			} else {
				SlinkDevicePhysicalType physicalType;

				DebugLog.logError("CQTEST", device + " : " + device.isOnline());
				device.isOnline();

				// A remote device must be selectable and of an allowed physical type; BLURAY is
				// allowed only when the source is not the files or documents tab.
				if(isDeviceSelectable(device)) {
					physicalType = device.getPhysicalType();
					if(physicalType == SlinkDevicePhysicalType.PC || physicalType == SlinkDevicePhysicalType.DEVICE_PHONE
							|| physicalType == SlinkDevicePhysicalType.DEVICE_PHONE_WINDOWS
							|| physicalType == SlinkDevicePhysicalType.DEVICE_TAB
							|| physicalType == SlinkDevicePhysicalType.CAMERA
							|| physicalType == SlinkDevicePhysicalType.SPC
							|| (physicalType == SlinkDevicePhysicalType.BLURAY && !sourceIsFilesTab)) {
						deviceTargets.add(device);
					}
				}
			}
		}
	}

	// Whether the device can take part in a transfer with the current source device.
	// Also notes when a remote Slink device has no 3Box transfer support.
	private boolean isDeviceSelectable(Device device) {
		// Rules for a remote target: offline never; with a local source, online is enough; with a
		// remote source, a secure source blocks all; a web storage source needs a target that is
		// not web storage and has both three-box transfer and remote wake; a source without
		// three-box transfer blocks all; a web storage target needs a remote-wakeable source; any
		// other target needs three-box transfer.
		boolean deviceIsSelectable = true;

		if(device.isLocal()) {
			deviceIsSelectable = true;
		} else {
			// Called before the online test on each remote device.
			Device.checkNetworkState();
			if (!device.isOnline()) {
				deviceIsSelectable = false;
			} else {
				// Side effect used by the onStart explanation text; set for any online remote
				// Slink device without three-box transfer, whether or not it ends up selectable.
				if(device.hasTransportType(SlinkDeviceTransportType.SLINK) && !device.isThreeBoxTransfer()) {
					hasRemoteSlinkTarget = true;
				}
				if (!sourceDevice.isLocal()) {
					if (sourceSecure) {
						deviceIsSelectable = false;
					} else if (sourceDevice.hasTransportType(SlinkDeviceTransportType.WEB_STORAGE)) {
						if (device.hasTransportType(SlinkDeviceTransportType.WEB_STORAGE))
							deviceIsSelectable = false;
						else if (!device.isThreeBoxTransfer() || !device.isRemoteWakeable())
							deviceIsSelectable = false;
					} else if (!sourceDevice.isThreeBoxTransfer()) {
						deviceIsSelectable = false;
					} else if (device.hasTransportType(SlinkDeviceTransportType.WEB_STORAGE)) {
						if (!sourceDevice.isRemoteWakeable()) {
							deviceIsSelectable = false;
						}
					} else if (!device.isThreeBoxTransfer()) {
						deviceIsSelectable = false;
					}
				}
			}
		}
		return deviceIsSelectable;
	}


	/**
	 * @param index View index, from one to three
	 */
	private void updateStorageView(int index, final Device device) {
		// Only indexes 1 to 3 are passed; any other value falls back to the third slot.
		View deviceLayout = null;
		switch (index) {
		case 1:
			deviceLayout = findViewById(R.id.storage1_layout);
			break;
		case 2:
			deviceLayout = findViewById(R.id.storage2_layout);
			break;
		case 3:
			deviceLayout = findViewById(R.id.storage3_layout);
			break;
		default: //should never get here
			deviceLayout = findViewById(R.id.storage3_layout);
		}

		deviceLayout.setFocusable(true);

		TextView textView = (TextView) deviceLayout.findViewById(R.id.device_name);
		textView.setSelected(true);
		textView.setText(device.getAliasName());

		ImageView imageView = (ImageView) deviceLayout.findViewById(R.id.device_image);

		StorageTypeHelper storageTypeHelper = StorageTypeHelper.getInstance(this);
		storageTypeHelper.setStorageIcon(StorageTypeHelper.ImgType.ICON_SMALL_BLACK_THEME, device.getWebStorageType(), imageView);

		TextView capacityView = (TextView) deviceLayout.findViewById(R.id.device_capacity);


		// A selectable storage gets a click handler and, on API 21 and up, a list selector
		// background; one that is not gets an error text in its capacity view.
		if (isDeviceSelectable(device)) {
			if (device.isWebStorageSignedIn()) {
				// Seeing the pending storage signed in ends the pending OAuth sign-in.
				if (device.getId() == pendingSignInDeviceId) {
					pendingSignInDeviceId = -1;
				}
				// Capacity shows only once it has loaded; a signed-in storage with capacity 0 or
				// less keeps the view as the layout left it.
				if (isStorageReady(device)) {
					capacityView.setVisibility(View.VISIBLE);
					capacityView.setText(String.format("%s/%s", UiUtils.formatFileSize(this, device.getUsedCapacityInBytes()), UiUtils.formatFileSize(this, device.getCapacityInBytes())));
				}
			} else {
				capacityView.setVisibility(View.GONE);
			}

			deviceLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LOG.trace("Enter ::updateStorage()::OnClickListener()::onClick()");
					// The first click sets the guard; a further click while it is set is ignored
					// and schedules the guard to clear after 500 ms. The guard is shared with the
					// device slot handlers.
					if (clickGuard) {
						new Handler(Looper.getMainLooper()).postDelayed(
								new Runnable() {@Override public void run() {clickGuard = false;}}, 500);
						return;
					}
					clickGuard = true;
					if (device.isWebStorageSignedIn()) {
							proceedWithSendTo(device, null);
					} else {
						// Stored before sign-in so onStart can finish the send when the user comes
						// back.
						selectedDeviceId = device.getId();
						String spName = device.getWebStorageType();

						StorageProviderDatabase storageProviderDatabase = StorageProviderDatabase.getInstance(SendToActivity.this);
						StorageProviderInfo spi = storageProviderDatabase.findBySpName(spName);

						// The sign-in method depends on the provider's auth type; a null sync
						// object means nothing happens.
						CloudStorageSync cloudStorageSync = DynamicCloudStorageLoader.createSync(spi, ServiceRegistry.getService(ASPApplication.class));
						if (null != cloudStorageSync) {
							CloudStorageSync.AuthType authType = cloudStorageSync.getAuthType();
							// User/password sign-in runs in its own activity; onActivityResult
							// ignores request code 13, so the send resumes through onStart.
							if (CloudStorageSync.AuthType.USER_PASSWORD == authType) {
								Intent signInIntent = new Intent(SendToActivity.this, StorageServiceSignInActivity.class);
								signInIntent.putExtra("target_sign_in_key", spi.getSpName());
								startActivityForResult(signInIntent, 13);
							} else if (CloudStorageSync.AuthType.OAUTH10 == authType || CloudStorageSync.AuthType.OAUTH20 == authType) {
								// OAuth sign-in is driven by broadcasts; the receiver unregisters
								// itself after its first broadcast.
								CloudStorageSyncManager.registerOauthReceiver(SendToActivity.this, cloudSyncReceiver);

								DeviceDataModel deviceDataModel = DeviceDataModel.getInstance();
								// Passed only as scratch space; findWebStorageDevice clears and
								// refills it.
								ArrayList<Device> devices = new ArrayList<Device>();

								Device device = findWebStorageDevice(devices, spi.getSpName());
								if (null != device) {
									// device exists, sign in
									pendingSignInDeviceId = device.getId();
									// An existing storage record is marked pending and flagged for
									// re-authentication through a local state-change broadcast.
									deviceDataModel.updateDevice(device);
									int deviceId = device.getId();
									Intent intent = new Intent("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE");
									intent.putExtra("DEVICE_ID_EXTRA_KEY", deviceId);
									intent.putExtra("needs_reauth", true);
									LocalBroadcastManager.getInstance(SendToActivity.this).sendBroadcast(intent);

								} else {
									// With no record for this provider, a new web storage device
									// is created, saved in the background, and then the sign-in
									// broadcast is sent.
									Device newDevice = new Device(SendToActivity.this);
									newDevice.setWebStorageType(spi.getSpName());
									newDevice.setTransportType(SlinkDeviceTransportType.WEB_STORAGE);
									newDevice.setAliasName(spi.getNameKey());
									newDevice.setWebStorageEnabled(true);
									(new AsyncTask<Device, Integer, Device>() {
										@Override
										protected final Device doInBackground(Device... params) {
											Device device = params[0];
											LOG.info("::signInToStorageService: adding: " + device);
											device.save();
											// The id is read after save(), and the broadcast in
											// onPostExecute uses that same id on the main thread.
											pendingSignInDeviceId = device.getId();
											return device;
										}

										@Override
										protected final void onPostExecute(Device result) {
											Intent intent = new Intent("com.bridatix.asp.sync.CLOUD_SIGNIN");
											intent.putExtra("DEVICE_ID_EXTRA_KEY", result.getId());
											LocalBroadcastManager.getInstance(SendToActivity.this).sendBroadcast(intent);
										}
									}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newDevice);
								}
							} else {
								LOG.debug("Error: " + spi.getNameKey() + " returned an unknown authentication type");
							}
						}
					}
				}
			});
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				deviceLayout.setBackgroundResource(R.drawable.send_to_lollipop_list_selector);
			}
		} else {
			// The checks below are tried in order; when none applies, the capacity view keeps its
			// layout text.
			Resources res = getResources();
			if (sourceDevice.hasTransportType(SlinkDeviceTransportType.WEB_STORAGE)
				&& device.hasTransportType(SlinkDeviceTransportType.WEB_STORAGE)) {
				capacityView.setText(res.getString(R.string.threebox_error_storage_to_storage));
			} else if (!isDeviceSelectable(sourceDevice)) {
				if (device.getPhysicalType() == SlinkDevicePhysicalType.BLURAY) {
					capacityView.setText(res.getString(R.string.threebox_error_to_remote_bd));
				} else {
					if (sourceDevice.getPhysicalType() == SlinkDevicePhysicalType.BLURAY) {
						capacityView.setText(res.getString(R.string.threebox_error_from_remote, sourceDevice.getAliasName()));
					} else {
						capacityView.setText(res.getString(R.string.threebox_error_to_remote));
					}
				}
			} else if (!isDeviceSelectable(device)) {
				if (device.getPhysicalType() == SlinkDevicePhysicalType.BLURAY) {
					capacityView.setText(res.getString(R.string.threebox_error_to_remote_bd));
				} else {
					capacityView.setText(res.getString(R.string.threebox_error_from_remote, sourceDevice.getAliasName()));
				}
			}
		}
		// The tag lets code holding the view find the device it shows.
		deviceLayout.setTag(device);
	}

	/**
	 * Returns the first WEB_STORAGE device whose storage type equals spName exactly, or null; the
	 * devices list is cleared and left filled with all web storage devices.
	 */
	private static Device findWebStorageDevice(ArrayList<Device> devices, String spName) {
		DeviceDataModel deviceDataModel = DeviceDataModel.getInstance();
		devices.clear();
		for (Device device : deviceDataModel.getDevices()) {
			if (device.getTransportType() == SlinkDeviceTransportType.WEB_STORAGE) {
				devices.add(device);
			}
		}

		for (Device device : devices) {
			if (device.getWebStorageType().equals(spName)) {
				return device;
			}
		}
		return null;
	}

	/**
	 * False only when the target is among webStorageTargets, is signed in and has capacity 0 or
	 * less; any other target, including one missing from the list, counts as ready.
	 */
	private boolean isStorageReady(Device target) {
		boolean ret = true;
		if ((null != webStorageTargets) && (0 < webStorageTargets.size())) {

			Device preDeviceInfo;
			for (int i = 0; i < webStorageTargets.size(); i++) {
				preDeviceInfo = webStorageTargets.get(i);

				if (preDeviceInfo.isWebStorageSignedIn() && (0 >= preDeviceInfo.getCapacityInBytes())) {
					if (preDeviceInfo.getId() == target.getId()) {
						ret = false;
						break;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Index 0 to 5 maps to device1_layout through device6_layout; focus true fills the slot from
	 * device, false only hides its image and name, and device may then be null.
	 */
	private void updateDeviceView(int index, final Device device, final boolean focus) {
		int layoutId = 0;
		switch (index) {
		case 0:
			layoutId = R.id.device1_layout;
			break;
		case 1:
			layoutId = R.id.device2_layout;
			break;
		case 2:
			layoutId = R.id.device3_layout;
			break;
		case 3:
			layoutId = R.id.device4_layout;
			break;
		case 4:
			layoutId = R.id.device5_layout;
			break;
		case 5:
			layoutId = R.id.device6_layout;
			break;
		// A seventh or later target ends here and is not shown; for a TV target the device state
		// tracker is marked as needing a refresh.
		default:
			LOG.warn("Bad device index:{}", index);
			if (device.hasPhysicalType(SlinkDevicePhysicalType.TV)) {
				DeviceStateTracker.getInstance().refreshRequired = true;
			}
			return;
		}

		View deviceLayout = findViewById(layoutId);
		if (focus) {

			View focusableAncestor = deviceLayout.findViewById(R.id.device_image);
			focusableAncestor.setVisibility(View.VISIBLE);

			TextView textView = (TextView) deviceLayout.findViewById(R.id.device_name);
			textView.setVisibility(View.VISIBLE);
			textView.setSelected(true);

			boolean isOnline = device.isOnline();
			int imageResId = DeviceHelper.getDeviceTypeIcon(device.getPhysicalType(), isOnline);
			// Looks up the slot by its own id from within itself, which returns the slot itself,
			// so the image and its layout are found inside it.
			View deviceImageLayout = deviceLayout.findViewById(layoutId);
			deviceImageLayout.setFocusable(true);
			ImageView imageView = (ImageView) deviceImageLayout.findViewById(R.id.device_image);
			imageView.setImageResource(imageResId);

			// An offline device's slot is disabled and shows no capacity.
			deviceLayout.setEnabled(isOnline);
			deviceImageLayout.findViewById(R.id.device_image_layout).setEnabled(isOnline);

			textView.setText(device.getName());
			TextView textView2 = (TextView) deviceLayout.findViewById(R.id.device_capacity);

			// Offline slots get no click handler, and online devices that are not selectable get
			// only an error text; only selectable online devices can be clicked.
			if (!isOnline) {
				textView2.setVisibility(View.GONE);
			} else if (isDeviceSelectable(device)) {
				//In case capacity is undefined
				if(device.getCapacityInBytes() == 0) {
					textView2.setVisibility(View.GONE);
				} else {
					textView2.setVisibility(View.VISIBLE);
					textView2.setText(String.format("%s/%s", UiUtils.formatFileSize(this, device.getUsedCapacityInBytes()), UiUtils.formatFileSize(this, device.getCapacityInBytes())));
				}
				//Network Type information
				TextView networkTextView = (TextView) deviceLayout.findViewById(R.id.device_network);
				// The label is built for every selectable device but shown only for types other
				// than PC, SPC and BLURAY.
				String networkType = DeviceHelper.getNetworkTypeLabel(this, device);

				//No network label for PC, SPC and Blu-ray targets
				if (device.getPhysicalType().equals(SlinkDevicePhysicalType.PC) || device.getPhysicalType().equals(SlinkDevicePhysicalType.SPC) ||
					device.getPhysicalType().equals(SlinkDevicePhysicalType.BLURAY)) {
					networkTextView.setVisibility(View.GONE);
				}
				else {
					networkTextView.setVisibility(View.VISIBLE);
					networkTextView.setText(networkType);
				}
				deviceLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LOG.trace("Enter ::updateDevice()::OnClickListener()::onClick()");
						if(clickGuard) {
							new Handler(Looper.getMainLooper()).postDelayed(
									new Runnable() {@Override public void run() {clickGuard = false;}}, 500);
							return;
						}
						clickGuard = true;
						// An SPC target first asks for a HomeSync destination; the choice comes
						// back through onDestinationSelected.
						if (device.hasPhysicalType(SlinkDevicePhysicalType.SPC)) {
							HomeSyncDialogFragment dialog = new HomeSyncDialogFragment();
							Bundle arguments = new Bundle();
							arguments.putInt("DEVICE_ID_EXTRA_KEY", device.getId());
							arguments.putBoolean("HOMESYNC_HIDEPRIVATE", sourceIsRemote);
							arguments.putBoolean("HOMESYNC_OWNTRANSFER", sourceDevice.getId() == device.getId() && device.getPhysicalType() == SlinkDevicePhysicalType.SPC);
							arguments.putBoolean("HOMESYNC_SOURCEPERSONAL", sourcePersonal);
							arguments.putBoolean("HOMESYNC_SOURCEPRIVATE", sourceSecure);
							arguments.putBoolean("HOMESYNC_FROMFILETAB", false);
							dialog.setArguments(arguments);
							dialog.show(getFragmentManager(), "HomeSyncDialogFragment");
						} else {
							// Other targets go straight to sending, as private when the source is
							// secure, otherwise with no destination.
							HomeSyncDestination homeSyncDestination = null;
							if(sourceSecure) {
								homeSyncDestination = HomeSyncDestination.PRIVATE;
							}
							proceedWithSendTo(device, homeSyncDestination);
						}
					}
				});
			} else {
				// The same reason order as updateStorageView, but the BLURAY source case names the
				// local device.
				Resources res = getResources();
				if (!isDeviceSelectable(sourceDevice)) {
					if (device.getPhysicalType() == SlinkDevicePhysicalType.BLURAY) {
						textView2.setText(res.getString(R.string.threebox_error_to_remote_bd));
					} else {
						if (sourceDevice.getPhysicalType() == SlinkDevicePhysicalType.BLURAY) {
							textView2.setText(res.getString(R.string.threebox_error_from_remote_bd, localDevice.getName()));
						} else {
							textView2.setText(res.getString(R.string.threebox_error_to_remote));
						}
					}
				} else if (!isDeviceSelectable(device)) {
					if (device.getPhysicalType() == SlinkDevicePhysicalType.BLURAY) {
						textView2.setText(res.getString(R.string.threebox_error_to_remote_bd));
					} else {
						textView2.setText(res.getString(R.string.threebox_error_from_remote));
					}
				}
			}

			// Only online devices get the active colors and selector background; offline ones
			// change only the name color.
			if (isOnline) {
				textView.setTextColor(getResources().getColorStateList(R.drawable.platf_sendto_device_name_color_selector_white));
				textView2.setTextColor(getResources().getColorStateList(R.drawable.platf_sendto_device_capacity_color_selector_white));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					deviceLayout.setBackgroundResource(R.drawable.send_to_lollipop_list_selector);
				}
			} else {
				textView.setTextColor(getResources().getColorStateList(R.drawable.platf_sendto_device_disable_name_color_selector_white));
			}
			deviceLayout.setTag(device);
		} else {
			// Hides the content but keeps the slot; onStart decides which slots are visible.
			deviceLayout.findViewById(R.id.device_image).setVisibility(View.INVISIBLE);
			deviceLayout.findViewById(R.id.device_name).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Called by the HomeSync dialog and by proceedWithSendTo; a PRIVATE choice goes through the
	 * vault loading activity under request code 1, which resumes in onActivityResult.
	 */
	@Override
	public final void onDestinationSelected(HomeSyncDestination homeSyncDestination, Bundle extras) {
		LOG.trace("Enter ::onHomeSyncDestinationSelected()");
		int deviceId = extras.getInt("DEVICE_ID_EXTRA_KEY");
		Device device = DeviceDataModel.getInstance().getDeviceById(deviceId);

		if (null == device) {
			BasicDialogs.show(getFragmentManager(), R.string.send_connect_detail);
		} else if (HomeSyncDestination.PRIVATE.equals(homeSyncDestination)) {
			Intent newIntent = new Intent(getApplicationContext(), HomeSyncVaultLoadingActivity.class);
			newIntent.putExtra("com.samsung.android.sdk.samsunglink.DEVICE_ID_EXTRA_KEY", deviceId);
			startActivityForResult(newIntent, 1);
		} else {
			proceedWithSendTo(device, homeSyncDestination);
		}
	}

	/**
	 * Holds the activity through WeakReferencingBroadcastReceiver, which hands it back as the
	 * receiver argument.
	 */
	private static final class OAuthBroadcastReceiver extends WeakReferencingBroadcastReceiver {
		public OAuthBroadcastReceiver(SendToActivity activity) {
			super(activity);
		}

		@Override
		protected final void dispatchReceive(Intent intent, Object receiver) {
			SendToActivity aspActivity = (SendToActivity) receiver;
			LOG.debug("HomeFragment RX broadcast: " + intent.getAction());
			final int deviceId = intent.getExtras().getInt("DEVICE_ID_EXTRA_KEY");

			if ("com.bridatix.asp.sync.CLOUD_LAUNCH_OAUTH1_BROWSER".equals(intent.getAction())) {
				final String oauth1Uri = intent.getExtras().getString("OAUTH1_URI");
				// The OAuth web view starts only for the storage whose sign-in this screen began
				// and only when the broadcast carries a URI.
				if ((null != oauth1Uri) && (deviceId == pendingSignInDeviceId)) {
					OAuthWebView.startOauthWebView(intent);
				}
			}
			// Unregistered after any broadcast, so one registration serves one message.
			LocalBroadcastManager.getInstance(aspActivity).unregisterReceiver(this);
		}

	};

	private final OAuthBroadcastReceiver cloudSyncReceiver = new OAuthBroadcastReceiver(this);
	/**
	 * Shared by all slot click handlers to drop clicks that arrive while it is set.
	 */
	private boolean clickGuard = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LOG.trace("Enter ::onActivityResult() : requestCode:{} resultCode:{} Intent:{}", requestCode, resultCode, data);
		switch (requestCode) {
			case 1:
				if (RESULT_OK == resultCode) {
					// A missing id gives Integer.MIN_VALUE, which then goes to device lookup like
					// any other id.
					int deviceId = data.getIntExtra("com.samsung.android.sdk.samsunglink.DEVICE_ID_EXTRA_KEY", Integer.MIN_VALUE);
					Device device = DeviceDataModel.getInstance().getDeviceById(deviceId);

					// unexpected error
					if (null == device) {
						BasicDialogs.show(getFragmentManager(), R.string.send_connect_detail);
					} else {
						proceedWithSendTo(device, HomeSyncDestination.PRIVATE);
					}
				} else {
					// Cancelling the vault loading closes the whole chooser.
					finish();
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Order of checks: the "ndrive" storage on a device isJapanDevice accepts shows a stop notice;
	 * then free space; then, for web storage, the provider's maximum file size; then the result or
	 * transfer; then finishing.
	 */
	private void proceedWithSendTo(final Device targetDevice, final HomeSyncDestination homeSyncDestination) {
		LOG.trace("Enter ::proceedWithSendTo(targetDevice:{}, homeSyncDestination:{})", targetDevice, homeSyncDestination);
		StorageTypeHelper storageTypeHelper = StorageTypeHelper.getInstance(this);

		if (targetDevice.hasTransportType(SlinkDeviceTransportType.WEB_STORAGE) && targetDevice.getWebStorageType().equalsIgnoreCase("ndrive")) {
			if (storageTypeHelper.isJapanDevice(targetDevice)) {
				BasicDialogs.show(getFragmentManager(), R.string.ndrive_japan_service_stop);
				return;
			}
		}

		long capacityInBytes = targetDevice.getCapacityInBytes();
		long usedSpaceInBytes = targetDevice.getUsedCapacityInBytes();
		long freeSpaceInBytes = capacityInBytes - usedSpaceInBytes;
		// Capacity 0 counts as unknown and always passes. Example: capacity 1000, used 400 gives
		// free 600, enough for totalFileSize 500 but not for 600, since the test is strictly
		// greater.
		boolean sufficientSpace = capacityInBytes == 0 || freeSpaceInBytes > totalFileSize;
		if (sufficientSpace) {
			if (targetDevice.hasTransportType(SlinkDeviceTransportType.WEB_STORAGE)) {
				CloudStorageSync cloudStorageSync = targetDevice.getCloudStorageSync();

				long maximumFileSize = 0;
				if (cloudStorageSync != null) {
					maximumFileSize = cloudStorageSync.getMaximumFileSize();
				}

				// A maximum of 0, also used when the target has no sync object, disables this
				// check.
				if (maximumFileSize > 0 && largestFileSize > maximumFileSize) {
					BasicDialogs.showWithRequestCode(getFragmentManager(), 0, R.string.error_share_via_filesize);
					return;
				}
			}


			long targetDeviceId = targetDevice.getId();

			// Chooser mode only records the chosen device and media set as the result; nothing is
			// transferred.
			if(chooseDeviceMode) {
				Intent resultIntent = new Intent();

				resultIntent.putExtra("deviceId", targetDeviceId);

				if (mediaSet != null) {
					mediaSet.writeToIntent(resultIntent);
				}

				this.resultIntent = resultIntent;

				setResult(Activity.RESULT_OK, resultIntent);
			} else {
				final SlinkMediaSet finalMediaSet = mediaSet;

				// The options are read from the intent again rather than taken from the field, and
				// the HomeSync flags are set on this object.
				SlinkFileTransferUtils.TransferOptions intentTransferOptions = getIntent().getParcelableExtra("transferOptions");
				final SlinkFileTransferUtils.TransferOptions transferOptions = intentTransferOptions != null
						? intentTransferOptions : new SlinkFileTransferUtils.TransferOptions();

				// Mutate the transfer options based on our UI state. We will always have transfer options, even if no one passed any in.
				if(homeSyncDestination == HomeSyncDestination.PERSONAL) {
					transferOptions.homesyncPersonalTransfer = true;
				} else if(homeSyncDestination == HomeSyncDestination.PRIVATE) {
					transferOptions.homesyncSecureTransfer = true;
				}

				// A secure transfer of a non-secure source to a target without auto sync goes
				// through the vault loading path first, which calls back here with PRIVATE once it
				// returns OK.
				if (transferOptions.homesyncSecureTransfer && !sourceSecure && !targetDevice.isAutoSyncEnabled()){
					Bundle data = new Bundle();
					data.putInt("DEVICE_ID_EXTRA_KEY", (int) targetDeviceId);
					onDestinationSelected(HomeSyncDestination.PRIVATE, data);
					return;
				}

				// Tells the transfer which theme the calling app uses.
				transferOptions.isUiAppTheme = uiAppTheme;

				DebugLog.logDebug("mfl_SendToActivity", "isUiAppTheme : " + transferOptions.isUiAppTheme);

				// Start the transfer off the UI thread
				BackgroundExecutor.getExecutor().execute(new Runnable(){
					@Override
					public void run() {
						LOG.debug("::proceedWithSendTo(): targetDevice:{} finalMediaSet:{}", targetDevice, finalMediaSet);

						FileTransferManagerProvider.getInstance(SendToActivity.this).sendMediaSetToDevice(finalMediaSet, targetDevice, transferOptions);
					}
				});

				// The result is set at once, while the transfer itself runs on the background
				// executor.
				setResult(Activity.RESULT_OK);
			}

			// Themed or single-target launches close at once; otherwise an overlay shows for 500
			// ms before finishing.
			if(uiAppTheme || getIntent().hasExtra("targetDeviceId"))
				finish();
			else {
				findViewById(R.id.overlay_dialog_layout).setVisibility(View.VISIBLE);

				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { @Override public void run() { finish(); }}, 500);
			}
		} else {
			// Also reached when totalFileSize is still -1 and free space is negative.
			BasicDialogs.showWithRequestCode(getFragmentManager(), 0, R.string.not_sufficient_memory_for_sendto);
			return;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The cancel result is set after the default back handling and finish() is called again,
		// so a requested result broadcast goes out without chooser extras.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * Turns an enter / center key release on a focused target layout into a click on its image.
	 * @param event received key event
	 * @return True if event is handled, false otherwise
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if((event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) && event.getAction() == KeyEvent.ACTION_UP) {
			View focused = getCurrentFocus();

			if(focused != null) {
				// Only these nine target slots turn the key into a click; other focused views get
				// the default handling.
				int[] intDeviceChoice = new int[]{
						R.id.device1_layout,
						R.id.device2_layout,
						R.id.device3_layout,
						R.id.device4_layout,
						R.id.device5_layout,
						R.id.device6_layout,
						R.id.storage1_layout,
						R.id.storage2_layout,
						R.id.storage3_layout
				};

				for(int i : intDeviceChoice) {
					if(i == focused.getId()) {
						focused.findViewById(R.id.device_image).performClick();
						break;
					}
				}
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Only the empty-targets dialog is handled: a result of -1 first opens the how-to-use view,
	 * and every result then finishes the activity.
	 */
	@Override
	public final void onDialogResult(int requestCode, int result, Bundle data) {
		switch (requestCode) {
			case R.string.no_sendto_device_or_storage:
				if (result == -1) {
					Intent useTabIntent = SlinkViewerUtils.getInstance(this).createHowToUseViewIntent();
					startActivity(useTabIntent);
				}
				finish();
				break;
		}
	}
}
