/*
 * Shows a dialog that lists the cloud storage providers that are signed out and present on this
 * device, can add a "PC" row for auto upload, and starts sign-in for the provider the user picks.
 * For an OAuth provider, signInToService finds or creates a web-storage Device and marks it login
 * pending. It then broadcasts locally and shows a loading overlay with a 30-second timeout. Three
 * broadcast receivers (OAuth browser launch, authentication success, unknown authentication) end
 * the wait by reporting to the host and dismissing. Other providers are handed to the host
 * activity as a sign-in activity intent. The host must implement the listener interface, and the
 * selected device, loading and error-dialog flags survive recreation through the saved instance
 * state.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridatix.asp.services.StorageProviderDatabase;
import com.bridatix.asp.services.StorageProviderInfo;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.sync.CloudStorageSyncManager;
import com.bridatix.asp.ui.dialog.BasicDialogs;
import com.bridatix.asp.util.BundleUtils;
import com.bridatix.asp.util.NetworkUtil;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.R;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.sec.pcw.util.DebugLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang3.StringUtils;

public class StorageSignInSettingDialogFragment extends DialogFragment {
	/**
	 * Saved-state key for needToStartSignIn. It is prefixed with the class name, unlike the other
	 * saved-state keys.
	 */
	private static final String SAVED_INSTANCE_KEY_NEED_TO_START_REQUESTED_SIGN_IN = StorageSignInSettingDialogFragment.class.getName() + ".SAVED_INSTANCE_KEY_NEED_TO_START_REQUESTED_SIGN_IN";

	/**
	 * Argument keys read back by findStorageServiceArgument, onCreateDialog and signInToService;
	 * the storage key holds a provider's sp name.
	 */
	private static final String KEY_ARG_SIGNIN_TARGET_STORAGE = "storageType";
	private static final String KEY_ARG_SIGNIN_TARGET_THEME = "isUiAppTheme";
	private static final String KEY_ARG_SIGNIN_TARGET_AUTO_UPLOAD = "isAutoUpload";

	/**
	 * Holds the selected device id, or -1 when there is none; onCreateDialog only looks up ids
	 * greater than zero.
	 */
	private static final String SAVED_INSTANCE_KEY_SELECTED_DEVICE = "selected_device_key";
	private static final String SAVED_INSTANCE_KEY_CLOUD_LAUNCH_BROADCAST_RECD = "cloud_launch_broadcast_recd";
	private static final String SAVED_INSTANCE_KEY_LOADING_STATUS = "loading_status";
	private static final String SAVED_INSTANCE_KEY_LOADING_DIALOG_STATUS = "network_dialog_status";
	private static final String SAVED_INSTANCE_KEY_AUTO_UPLOAD = "auto_upload_status";
	private static final String TAG = "mfl_StorageSignInSettingDialogFragment";

	/**
	 * Static level that gates the debug and info logging in this class.
	 */
	private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

	/**
	 * Set in onAttach and cleared by both dismiss overrides, so every call through it is guarded
	 * by a null check.
	 */
	private StorageSignInDialogFragListener listener = null;
	/**
	 * Providers shown as rows. It stays null until onCreateDialog fills it, and the adapter counts
	 * null as zero rows.
	 */
	private ArrayList<StorageProviderInfo> storageServices = null;
	/**
	 * Sign-in buttons gathered by the adapter so showLoadingWithTimeout can disable them; each new
	 * adapter replaces this list.
	 */
	private ArrayList<TextView> signInButtons = null;

	private View dialogView = null;
	/**
	 * Device being signed in. Each receiver acts only on broadcasts whose device id equals this
	 * device's id.
	 */
	private Device selectedDevice = null;
	/**
	 * Set once the OAuth browser broadcast is handled; after that unknownAuthReceiver ignores
	 * every broadcast.
	 */
	private boolean cloudLaunchBroadcastReceived = false;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * True while the loading overlay and timeout are active. It is saved and restored so onResume
	 * can restart the wait after recreation.
	 */
	private boolean loadingStatus = false;
	/**
	 * While true, the next hideLoading hides the overlay but keeps loadingStatus, so a restored
	 * loading state outlives onStart.
	 */
	private boolean firstLoad = true;
	/**
	 * True from showErrorDialog until its confirm button is pressed; onResume shows the error
	 * again when it is set.
	 */
	private boolean networkDialogShown = false;
	private Runnable timeoutRunnable;
	/**
	 * Defaults to whether the storage argument resolves to a provider. onStart clears it after
	 * starting sign-in, and it is saved, so the automatic sign-in runs once per request even
	 * across recreation.
	 */
	boolean needToStartSignIn;
	private boolean autoUpload = false;
	/**
	 * Bundle last passed to onSaveInstanceState, which onStart reads again through restoreState.
	 */
	private Bundle savedState = null;

	/**
	 * Handles the OAuth browser-launch broadcast for the selected device. A null URI reports
	 * sign-in finished; otherwise the host receives an intent for the OAuth web view. The dialog
	 * is dismissed in both cases.
	 */
	private final BroadcastReceiver oauthReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			if (logLevel.value() <= Log.DEBUG) {
				DebugLog.logDebug(TAG, "StorageSignInSettingDialogFragment RX broadcast: " + intent.getAction());
			}

			final Bundle extras = intent.getExtras();
			// Missing extras make getInt return 0, and the id must equal the selected device's id
			// before anything happens.
			final int deviceId = extras.getInt("DEVICE_ID_EXTRA_KEY");

			if ("com.bridatix.asp.sync.CLOUD_LAUNCH_OAUTH1_BROWSER".equals(intent.getAction()) && StorageSignInSettingDialogFragment.this.selectedDevice != null
					&& deviceId == StorageSignInSettingDialogFragment.this.selectedDevice.getId()) {
				hideLoading();
				// Set before dismissal so any unknown-auth broadcast that arrives later is
				// ignored.
				StorageSignInSettingDialogFragment.this.cloudLaunchBroadcastReceived = true;
				final String uri = extras.getString("OAUTH1_URI");

				if (uri == null) {
					if (StorageSignInSettingDialogFragment.this.listener != null) {
						StorageSignInSettingDialogFragment.this.listener.onSignInFinished();
					}
					StorageSignInSettingDialogFragment.this.dismissAllowingStateLoss();
				} else {
					if (StorageSignInSettingDialogFragment.this.listener != null) {
						StorageSignInSettingDialogFragment.this.listener.onOAuthBrowserRequested(OAuthWebView.createOauthWebViewIntent(context, intent));
					}
					StorageSignInSettingDialogFragment.this.dismissAllowingStateLoss();
				}
			}
		}
	};

	/**
	 * This flag is static, so it is shared by all instances: only one unknown-auth alert shows at
	 * a time in the process. Its confirm button clears it, and so does destroying the fragment
	 * that showed it.
	 */
	private static boolean unknownAuthDialogShowing = false;
	/**
	 * Marks this instance as the one that set the static flag, so onDestroy clears the flag only
	 * in that case.
	 */
	private boolean showsUnknownAuthDialog = false;

	/**
	 * Created on the thread that constructs the fragment; it runs the sign-in timeout.
	 */
	private final Handler handler = new Handler();

	/**
	 * When authentication for the selected device ends as unknown, shows a non-cancelable alert.
	 * Its confirm button removes the device, reports the sign-in dismissed and closes this dialog.
	 */
	private final BroadcastReceiver unknownAuthReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (logLevel.value() <= Log.DEBUG) {
				DebugLog.logDebug(TAG, "StorageSignInSettingDialogFragment RX broadcast: " + intent.getAction());
			}

			// Does nothing once the OAuth step has been handled, or while any instance already
			// shows this alert.
			if (cloudLaunchBroadcastReceived || unknownAuthDialogShowing) {
				return;
			}

			final Bundle extras = intent.getExtras();
			final int deviceId = extras.getInt("DEVICE_ID_EXTRA_KEY");

			if (StorageSignInSettingDialogFragment.this.selectedDevice != null && deviceId == StorageSignInSettingDialogFragment.this.selectedDevice.getId()) {
				// Pending is cleared as soon as the broadcast matches, before the user answers the
				// alert.
				StorageSignInSettingDialogFragment.this.selectedDevice.setLoginPending(false);
				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.common_popup_notification);
				builder.setMessage(getResources().getString(R.string.cloud_auth_unknown));
				builder.setCancelable(false);
				builder.setNegativeButton(R.string.common_popup_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						StorageSignInSettingDialogFragment.this.selectedDevice.setLoginPending(false);
						StorageSignInSettingDialogFragment.this.selectedDevice.remove();
						unknownAuthDialogShowing = false;
						dialog.cancel();

						if (listener != null) {
							listener.onSignInDismissed();
						}
						dismiss();
					}
				});
				unknownAuthDialogShowing = true;
				showsUnknownAuthDialog = true;
				final AlertDialog alert = builder.create();
				alert.show();
			}

		}
	};

	/**
	 * Caches one row's views. It is stored as the row's tag so recycled rows skip the lookups.
	 */
	private static final class SignInViewHolder {
		public TextView titleText;
		public TextView messageText;
		public ImageView iconView;
		public TextView subtextView;
	}

	/**
	 * Reports sign-in finished when the success broadcast names the selected device and the data
	 * model still holds a device with that id. If the extra is missing, the id is read as 0.
	 */
	private final BroadcastReceiver authSuccessReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			if (selectedDevice != null) {
				final int deviceId = intent.getIntExtra("DEVICE_ID_EXTRA_KEY", 0);
				final Device deviece = DeviceDataModel.getInstance().getDeviceById(deviceId);
				if (deviece != null && deviceId == selectedDevice.getId()) {
					selectedDevice.setLoginPending(false);
					if (listener != null) {
						listener.onSignInFinished();
					}
					dismissAllowingStateLoss();
				}
			}
		}
	};

	/**
	 * Targets one provider by sp name. When the name resolves, needToStartSignIn defaults to true
	 * and onStart begins sign-in at once; the theme flag is passed on to the sign-in activity.
	 */
	public static StorageSignInSettingDialogFragment newInstance(final String serviceType, final boolean isUiAppTheme) {
		final Bundle args = new Bundle();
		args.putString(KEY_ARG_SIGNIN_TARGET_STORAGE, serviceType);
		args.putBoolean(KEY_ARG_SIGNIN_TARGET_THEME, isUiAppTheme);

		final StorageSignInSettingDialogFragment instance = new StorageSignInSettingDialogFragment();
		instance.setArguments(args);
		return instance;
	}

	/**
	 * Lists providers without starting a sign-in on its own.
	 */
	public static StorageSignInSettingDialogFragment newInstance(final boolean isUiAppTheme) {
		final Bundle args = new Bundle();
		args.putBoolean(KEY_ARG_SIGNIN_TARGET_THEME, isUiAppTheme);

		final StorageSignInSettingDialogFragment instance = new StorageSignInSettingDialogFragment();
		instance.setArguments(args);
		return instance;
	}

	/**
	 * Targets a provider and, with isAutoUpload, adds the PC row and sets the auto-upload title.
	 */
	public static StorageSignInSettingDialogFragment newInstance(final String serviceType, final boolean isUiAppTheme, final boolean isAutoUpload) {
		final Bundle args = new Bundle();
		args.putString(KEY_ARG_SIGNIN_TARGET_STORAGE, serviceType);
		args.putBoolean(KEY_ARG_SIGNIN_TARGET_THEME, isUiAppTheme);
		args.putBoolean(KEY_ARG_SIGNIN_TARGET_AUTO_UPLOAD, isAutoUpload);

		final StorageSignInSettingDialogFragment instance = new StorageSignInSettingDialogFragment();
		instance.setArguments(args);
		return instance;
	}

	/**
	 * Auto-upload variant with no target provider.
	 */
	public static StorageSignInSettingDialogFragment newInstance(final boolean isUiAppTheme, final boolean isAutoUpload) {
		final Bundle args = new Bundle();
		args.putBoolean(KEY_ARG_SIGNIN_TARGET_THEME, isUiAppTheme);
		args.putBoolean(KEY_ARG_SIGNIN_TARGET_AUTO_UPLOAD, isAutoUpload);

		final StorageSignInSettingDialogFragment instance = new StorageSignInSettingDialogFragment();
		instance.setArguments(args);
		return instance;
	}

	@Override
	public void onCreate(final Bundle savedInstance) {
		super.onCreate(savedInstance);
		// Used later to send the device state-change and cloud sign-in broadcasts.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
	}

	/**
	 * Restores the selected device and flags, builds and sorts the provider list, adds the PC row
	 * for auto upload, then wraps the inflated list in an AlertDialog.
	 */
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		int deviceId = 0;
		if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_INSTANCE_KEY_SELECTED_DEVICE)) {
			deviceId = savedInstanceState.getInt(SAVED_INSTANCE_KEY_SELECTED_DEVICE);
		}
		// Both the saved -1 and a missing key leave 0, and so a null selection. A saved id no
		// longer in the data model also gives null.
		if (deviceId > 0) {
			this.selectedDevice = DeviceDataModel.getInstance().getDeviceById(deviceId);
		} else {
			this.selectedDevice = null;
		}
		this.cloudLaunchBroadcastReceived = BundleUtils.getBoolean(SAVED_INSTANCE_KEY_CLOUD_LAUNCH_BROADCAST_RECD, false, savedInstanceState);
		// The argument-based default applies only without saved state; after recreation the saved
		// value wins, so a started sign-in is not repeated.
		this.needToStartSignIn = BundleUtils.getBoolean(SAVED_INSTANCE_KEY_NEED_TO_START_REQUESTED_SIGN_IN, (findStorageServiceArgument() != null), savedInstanceState);

		// The list is built only while the field is null, so a later call on the same instance
		// keeps the current list.
		if (this.storageServices == null) {
			final List<StorageProviderInfo> loggedOutProviders = StorageProviderDatabase.getInstance(getActivity()).findLoggedOutProviders();

			final StorageProviderInfo storageService = findStorageServiceArgument();
			if (storageService != null) {
				// The requested provider is matched by id and added if it is not among the
				// logged-out ones, so it is listed even when already signed in.
				final boolean contains = CollectionUtils.exists(loggedOutProviders, new Predicate() {
					@Override
					public boolean evaluate(final Object object) {
						if (((StorageProviderInfo) object).getId() == storageService.getId()) {
							return true;
						}
						return false;
					}
				});

				if (!contains) {
					loggedOutProviders.add(storageService);
				}
			}

			if (loggedOutProviders != null && loggedOutProviders.size() > 0) {
				this.storageServices = new ArrayList<StorageProviderInfo>();
				for (final StorageProviderInfo service : loggedOutProviders) {
					// Only providers with a non-empty version on the device are kept, which can
					// also drop the requested provider.
					if (!StringUtils.isEmpty(service.getVersionOnDevice())) { // service is available on the local device
						this.storageServices.add(service);
					}
				}
			} else {
				if (logLevel.value() <= Log.DEBUG) {
					DebugLog.logDebug(TAG, "There are no cloud storage services available to show");
				}
			}
		}

		if (this.storageServices != null && this.storageServices.size() > 0) {
			// Sort storage names & keep SugarSync at the top of the list
			Collections.sort(this.storageServices, new Comparator() {
				@Override
				public int compare(Object lhs, Object rhs) {
					StorageProviderInfo lhStorage = (StorageProviderInfo) lhs;
					StorageProviderInfo rhStorage = (StorageProviderInfo) rhs;
					if (!lhStorage.getNameKey().equals(rhStorage.getNameKey())) {
						if ("sugarsync".equalsIgnoreCase(rhStorage.getNameKey())) {
							return Integer.MAX_VALUE;
						} else if ("sugarsync".equalsIgnoreCase(lhStorage.getNameKey())) {
							return -1;
						}
					}
					return lhStorage.getNameKey().compareTo(rhStorage.getNameKey());
				}
			});
		}

		// get if auto upload is enabled
		Bundle args = getArguments();
		// Read from the arguments; restoreState below later overwrites the field from saved state,
		// but the PC row and title depend on this value.
		this.autoUpload = (args == null) ? false : args.getBoolean(KEY_ARG_SIGNIN_TARGET_AUTO_UPLOAD, false);
		// add a pseudo-service provider to be "PC"
		if (this.autoUpload) {

			if (this.storageServices == null) {
				this.storageServices = new ArrayList<StorageProviderInfo>();
			}
			final ArrayList<StorageProviderInfo> localList = this.storageServices;

			// The PC row is a bare StorageProviderInfo whose name key is the localized PC string,
			// which getView compares against. It is added after sorting, so it is always last.
			StorageProviderInfo serviceInfo = new StorageProviderInfo();
			serviceInfo.setNameKey(getActivity().getResources().getString(R.string.storage_pc));
			localList.add(serviceInfo);
		}

		final LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.dialogView = mInflater.inflate(R.layout.dialog_frag_list, null);

		// Constructing the adapter resets signInButtons.
		final SignInListAdapter adapter = new SignInListAdapter();
		final ListView listView = (ListView) this.dialogView.findViewById(R.id.list_id);
		listView.setAdapter(adapter);
		if (this.autoUpload) {
			TextView titleView = (TextView) this.dialogView.findViewById(R.id.title);
			if (titleView != null) {
				titleView.setText(R.string.add_service_auto_upload);
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

		// Keys for which UiUtils.isNavigationKey is true are consumed here; all other keys get the
		// dialog's default handling.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return UiUtils.isNavigationKey(event);
			}
		});

		builder.setView(this.dialogView);

		// Copies the saved loading, error-dialog and auto-upload flags onto the fields before the
		// dialog is built.
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		}

		final AlertDialog dialog = builder.create();
		// Only the back key or a button action can cancel; a touch outside the dialog does not.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * Rows are disabled as list items, so only the button inside each row reacts to taps.
	 */
	private final class SignInListAdapter extends BaseAdapter {

		private SignInListAdapter() {
			StorageSignInSettingDialogFragment.this.signInButtons = new ArrayList<TextView>();
		}

		@Override
		public boolean isEnabled(final int position) {
			return false;
		}

		@Override
		public int getCount() {
			return StorageSignInSettingDialogFragment.this.storageServices == null ? 0 : StorageSignInSettingDialogFragment.this.storageServices.size();
		}

		@Override
		public Object getItem(final int position) {
			// Indexes storageServices directly; getCount keeps positions inside its size.
			return StorageSignInSettingDialogFragment.this.storageServices.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			SignInViewHolder vh;
			boolean isNewView = true;
			// The provider for this position drives the title, icon, button text and click action
			// below.
			final StorageProviderInfo serviceInfo = (StorageProviderInfo) getItem(position);

			// when auto upload is in progress, overriding name and icon to be "PC":
			boolean hack = false;
			// hack is true only in auto-upload mode for the row whose name key equals the PC
			// string; that row gets the PC icon, subtext and help button.
			if (autoUpload && serviceInfo.getNameKey().equals(StorageSignInSettingDialogFragment.this.getActivity().getResources().getString(R.string.storage_pc))) {
				hack = true;
			}

			if (convertView == null) {
				final LayoutInflater mInflater = (LayoutInflater) StorageSignInSettingDialogFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				convertView = mInflater.inflate(R.layout.settings_storage_signup_item, null);

				vh = new SignInViewHolder();
				vh.titleText = (TextView) convertView.findViewById(R.id.settings_storage_list_item_text_id);
				vh.messageText = (TextView) convertView.findViewById(R.id.settings_storage_signin_service_msg_id);
				vh.iconView = (ImageView) convertView.findViewById(R.id.settings_storage_list_item_img_id);
				vh.subtextView = (TextView) convertView.findViewById(R.id.settings_storage_list_item_subtext_id);
				convertView.setTag(vh);
			} else {
				// A recycled row without a holder is returned unchanged, so its contents are not
				// rebound.
				if (convertView.getTag() == null) {
					DebugLog.logError(TAG, "convertView.getTag() is null");
					return convertView;
				}

				vh = (SignInViewHolder) convertView.getTag();
				isNewView = false;
			}

			// Every bind resets the message and subtext to hidden, so no recycled row carries them
			// over.
			vh.titleText.setText(serviceInfo.getNameKey());
			vh.messageText.setEllipsize(TextUtils.TruncateAt.END);
			vh.messageText.setVisibility(View.GONE);
			vh.subtextView.setVisibility(View.GONE);

			if (!hack) {
				StorageTypeHelper.getInstance(StorageSignInSettingDialogFragment.this.getActivity()).setStorageIcon(StorageTypeHelper.ImgType.ICON_LARGE, serviceInfo.getSpName(), vh.iconView);
				// The provider is stored as the button's tag, so the click listener reads it from
				// the view that was clicked.
				final TextView signupButton = (TextView) convertView.findViewById(R.id.settings_storage_signin_button_id);
				signupButton.setText(R.string.home_login);

				if (StorageSignInSettingDialogFragment.this.getActivity() != null) {
					signupButton.setTag(serviceInfo);
					signupButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(final View v) {
							final StorageProviderInfo info = (StorageProviderInfo) v.getTag();

							StorageSignInSettingDialogFragment.this.signInToService(info);
						}
					});

					// A button is recorded only when its row is newly inflated, and at its row
					// position. A row built while loading stays disabled, which keeps a recreated
					// dialog consistent.
					if (isNewView) {
						if (StorageSignInSettingDialogFragment.this.loadingStatus) {
							signupButton.setEnabled(false);
						}
						StorageSignInSettingDialogFragment.this.signInButtons.add(position, signupButton);
					}
				}
			} else {
				vh.subtextView.setVisibility(View.VISIBLE);
				vh.iconView.setImageResource(R.drawable.device_pc_nor);
				final TextView signupButton = (TextView) convertView.findViewById(R.id.settings_storage_signin_button_id);
				signupButton.setText(R.string.tutorial_drawer1_text3);

				if (StorageSignInSettingDialogFragment.this.getActivity() != null) {
					signupButton.setTag(serviceInfo);
					signupButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(final View v) {
							// Opens the how-to-use help activity through an explicit component,
							// then finishes the host activity.
							Intent intent = new Intent("com.samsung.android.sdk.samsunglink.register.HowToUse");
							intent.setComponent(new ComponentName("com.sec.pcw", "com.bridatix.asp.ui.RegisterHelpActivity"));
							startActivity(intent);
							getActivity().finish();
						}
					});

					if (isNewView) {
						if (StorageSignInSettingDialogFragment.this.loadingStatus) {
							signupButton.setEnabled(false);
						}
						StorageSignInSettingDialogFragment.this.signInButtons.add(position, signupButton);
					}
				}
			}

			return convertView;
		}

	}

	/**
	 * Fails at once unless the activity implements the listener, which is why the listener field
	 * can be cast here.
	 */
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof StorageSignInDialogFragListener)) {
			throw new IllegalStateException("StorageSignInSettingDialogFragment must be attached to activity that implements StorageSignInDialogFragListener.");
		}
		this.listener = (StorageSignInDialogFragListener) activity;
	}

	/**
	 * Keeps a reference to outState in savedState so onStart can restore from it. The device id is
	 * saved instead of the Device itself.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		this.savedState = outState;
		if (this.selectedDevice == null) {
			outState.putInt(SAVED_INSTANCE_KEY_SELECTED_DEVICE, -1);
		} else {
			outState.putInt(SAVED_INSTANCE_KEY_SELECTED_DEVICE, this.selectedDevice.getId());
		}
		outState.putBoolean(SAVED_INSTANCE_KEY_CLOUD_LAUNCH_BROADCAST_RECD, this.cloudLaunchBroadcastReceived);
		outState.putBoolean(SAVED_INSTANCE_KEY_LOADING_STATUS, this.loadingStatus);
		outState.putBoolean(SAVED_INSTANCE_KEY_LOADING_DIALOG_STATUS, this.networkDialogShown);
		outState.putBoolean(SAVED_INSTANCE_KEY_NEED_TO_START_REQUESTED_SIGN_IN, this.needToStartSignIn);
		outState.putBoolean(SAVED_INSTANCE_KEY_AUTO_UPLOAD, this.autoUpload);
	}

	/**
	 * A missing key reads as false for each of the three flags.
	 */
	private void restoreState(final Bundle savedInstanceState) {
		final boolean status = savedInstanceState.getBoolean(SAVED_INSTANCE_KEY_LOADING_STATUS);
		final boolean networkStatus = savedInstanceState.getBoolean(SAVED_INSTANCE_KEY_LOADING_DIALOG_STATUS);
		final boolean autoUpload = savedInstanceState.getBoolean(SAVED_INSTANCE_KEY_AUTO_UPLOAD);
		this.loadingStatus = status;
		this.networkDialogShown = networkStatus;
		this.autoUpload = autoUpload;
	}

	/**
	 * With saved state, firstLoad is set back to true, so the hideLoading below hides the overlay
	 * but keeps a restored loadingStatus for onResume. A pending requested sign-in then starts.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (savedState != null) {
			this.firstLoad = true;
			restoreState(savedState);
		}
		hideLoading();

		if (needToStartSignIn) {
			final StorageProviderInfo requestedStorageService = findStorageServiceArgument();
			if (requestedStorageService != null) {
				signInToService(requestedStorageService);
				// Cleared only when the provider resolves; otherwise the request stays pending.
				needToStartSignIn = false;
			}
		}
	}

	/**
	 * Registers the three receivers on every resume. It then either restarts the loading wait or
	 * shows again the error dialog left open before recreation.
	 */
	@Override
	public void onResume() {
		super.onResume();

		CloudStorageSyncManager.registerOauthReceiver(getActivity(), this.oauthReceiver);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.authSuccessReceiver, new IntentFilter("com.bridatix.asp.sync.CLOUD_AUTHENTICATION_SUCCESS"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.unknownAuthReceiver, new IntentFilter("com.bridatix.asp.sync.CLOUD_AUTHENTICATION_UNKNOWN"));

		// The timeout restarts with a full 30 seconds, not the time that remained.
		if (loadingStatus) {
			showLoadingWithTimeout();
		} else if (networkDialogShown) {
			if (!DeviceDataModel.getInstance().getLocalDevice().isOnline()) {
				showErrorDialog(this.getResources().getString(R.string.home_noti_check_connection));
				DebugLog.logError(TAG, " Show Progress Dialog Timeout!!!");
			} else {
				showErrorDialog(this.getResources().getString(R.string.home_noti_check_network));
				DebugLog.logError(TAG, "Unexpected status!! Show Progress Dialog Timeout!!!");
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the timeout from firing while paused; onResume posts it again if loadingStatus is
		// still true.
		if (this.timeoutRunnable != null) {
			this.handler.removeCallbacks(this.timeoutRunnable);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the static flag only if this instance set it, so another instance's alert stays
		// guarded.
		if (showsUnknownAuthDialog) {
			unknownAuthDialogShowing = false;
		}

		// Receivers are unregistered here, not in onPause, so broadcasts that come while paused
		// still reach them.
		CloudStorageSyncManager.unregisterOauthReceiver(getActivity(), this.oauthReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.authSuccessReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.unknownAuthReceiver);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Returns null when there are no arguments, no storage key, or no provider with that sp name
	 * in the database.
	 */
	private StorageProviderInfo findStorageServiceArgument() {
		StorageProviderInfo service = null;
		final Bundle args = getArguments();
		if (args != null) {
			final StorageProviderDatabase db = StorageProviderDatabase.getInstance(getActivity());
			final String type = args.getString(KEY_ARG_SIGNIN_TARGET_STORAGE);
			if (type != null) {
				service = db.findBySpName(type);
			}
		}
		return service;
	}

	/**
	 * Returns the first web-storage device whose web storage type equals the given type, or null
	 * when there is none. The devices are copied into a local list before searching.
	 */
	private static Device findDeviceByStorageType(final String type) {
		final DeviceDataModel deviceDataModel = DeviceDataModel.getInstance();
		final List<Device> devices = new ArrayList<Device>();
		devices.clear();
		for (final Device device : deviceDataModel.getDevicesByTransport(SlinkDeviceTransportType.WEB_STORAGE)) {
			devices.add(device);
		}

		// find device by type
		for (final Device device : devices) {
			if (device.getWebStorageType().equals(type)) {
				return device;
			}
		}
		return null;
	}

	/**
	 * Reports the cancel and clears the pending flag. If a web-storage device of the selected type
	 * exists in the data model, it signs out the selected device on a background thread.
	 */
	@Override
	public void onCancel(final DialogInterface dialog) {
		super.onCancel(dialog);

		boolean needToExecuteSignOut = false;
		if (selectedDevice != null) {
			final Device signInSelectedDevice = findDeviceByStorageType(this.selectedDevice.getWebStorageType());
			needToExecuteSignOut = signInSelectedDevice != null;
		}

		if (this.listener != null) {
			this.listener.onSignInCanceled();
		}

		if (this.selectedDevice != null) {
			this.selectedDevice.setLoginPending(false);
		}

		if (needToExecuteSignOut) {
			// The application context is captured first, because the background task may run after
			// this fragment is detached.
			final Context appContext = this.getActivity().getApplicationContext();
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					new StorageSignInOutHelper(appContext).signOutOfStorageService(selectedDevice);
				}
			});
		}
	}

	/**
	 * Shows the overlay, disables every recorded button and posts the timeout for 30000 ms (30
	 * seconds). dialogView must already exist, so this runs only after onCreateDialog.
	 */
	private void showLoadingWithTimeout() {
		this.dialogView.findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
		this.loadingStatus = true;
		DebugLog.logError("loading", " this.signInButtons.size() : " + this.signInButtons.size());
		for (int idx = 0; idx < this.signInButtons.size(); ++idx) {
			DebugLog.logError("loading", "setEnabled idx : " + idx);
			this.signInButtons.get(idx).setEnabled(false);
		}
		if (this.timeoutRunnable == null) {
			this.timeoutRunnable = new SignInTimeoutTask(this);
		}
		this.handler.postDelayed(this.timeoutRunnable, 30000L);
	}

	/**
	 * Holds the fragment weakly so the queued timeout does not keep it alive. It does nothing if
	 * the fragment was collected or is detached.
	 */
	private static final class SignInTimeoutTask implements Runnable {

		private final WeakReference<StorageSignInSettingDialogFragment> fragmentRef;

		public SignInTimeoutTask(final StorageSignInSettingDialogFragment f) {
			this.fragmentRef = new WeakReference<StorageSignInSettingDialogFragment>(f);
		}

		@Override
		public final void run() {
			final StorageSignInSettingDialogFragment f = this.fragmentRef.get();
			if (f != null && f.getActivity() != null) {
				f.hideLoading();
				// The message depends on whether the local device reports itself online.
				if (!DeviceDataModel.getInstance().getLocalDevice().isOnline()) {
					f.showErrorDialog(f.getResources().getString(R.string.home_noti_check_connection));
				} else {
					f.showErrorDialog(f.getResources().getString(R.string.home_noti_check_network));
					DebugLog.logError(TAG, "Unexpected status!! Show Progress Dialog Timeout!!!");
				}
			}
		}
	}

	/**
	 * Both branches hide the overlay, but only the second clears loadingStatus. For example, after
	 * a restore with loadingStatus true, onStart's call leaves it true and onResume shows loading
	 * again; later calls from the receivers or the timeout clear it.
	 */
	public void hideLoading() {
		if (this.firstLoad) {
			this.firstLoad = false;
			this.dialogView.findViewById(R.id.loading_layout).setVisibility(View.GONE);
		} else {
			this.firstLoad = false;
			loadingStatus = false;
			this.dialogView.findViewById(R.id.loading_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * The listener is cleared after super.dismiss, so no callback reaches the host after
	 * dismissal.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		this.listener = null;
	}

	@Override
	public void dismissAllowingStateLoss() {
		super.dismissAllowingStateLoss();
		this.listener = null;
	}

	/**
	 * Cancels the timeout, removes the selected device and sets networkDialogShown, then shows a
	 * non-cancelable alert. Its confirm button reports the sign-in dismissed and closes this
	 * dialog; the show is posted through runOnUiThread.
	 */
	private void showErrorDialog(final String message) {
		if (this.timeoutRunnable != null) {
			this.handler.removeCallbacks(this.timeoutRunnable);
		}

		if (this.selectedDevice != null) {
			this.selectedDevice.remove();
		}
		// Saved in onSaveInstanceState so a recreated fragment shows the error again in onResume.
		this.networkDialogShown = true;

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.common_popup_notification);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.common_popup_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				networkDialogShown = false;
				dialog.cancel();

				if (listener != null) {
					listener.onSignInDismissed();
				}
				dismiss();
			}
		});
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * Does nothing while detached and shows a no-network dialog when offline. A provider with a
	 * non-empty main value goes to the OAuth or sign-in-activity path; a null provider or empty
	 * main gets an error alert.
	 */
	private void signInToService(final StorageProviderInfo requestedStorageService) {
		if (this.getActivity() != null) {

			if (!NetworkUtil.isNetworkConnected()) {
				BasicDialogs.show(getFragmentManager(), R.string.common_no_network);
				return;
			}

			if (requestedStorageService != null && StringUtils.isNotEmpty(requestedStorageService.getMain())) {
				if (requestedStorageService.isOAuth()) {
					final DeviceDataModel deviceDataModel = DeviceDataModel.getInstance();

					// An existing web-storage device of this sp name is reused, not created again.
					this.selectedDevice = findDeviceByStorageType(requestedStorageService.getSpName());

					if (this.selectedDevice != null) {
						this.selectedDevice.setLoginPending(true);

						deviceDataModel.updateDevice(this.selectedDevice);
						final int id = this.selectedDevice.getId();

						// The existing device gets only a state-change broadcast carrying its id,
						// not the cloud sign-in broadcast.
						final Intent intent = new Intent("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE");
						intent.putExtra("DEVICE_ID_EXTRA_KEY", id);
						this.localBroadcastManager.sendBroadcast(intent);

					} else {
						// The new device gets the provider's sp name as type, web-storage
						// transport, the name key as alias, and pending login. It is saved on the
						// thread pool, and the cloud sign-in broadcast goes out only after the
						// save, with the id read from the saved device.
						this.selectedDevice = new Device(this.getActivity());
						this.selectedDevice.setWebStorageType(requestedStorageService.getSpName());
						this.selectedDevice.setTransportType(SlinkDeviceTransportType.WEB_STORAGE);
						this.selectedDevice.setAliasName(requestedStorageService.getNameKey());
						this.selectedDevice.setLoginPending(true);

						new AsyncTask<Device, Void, Device>() {
							@Override
							protected Device doInBackground(final Device... devices) {
								final Device device = devices[0];
								if (logLevel.value() <= Log.INFO) {
									DebugLog.logInfo(TAG, "::doInBackground: adding: " + device);
								}
								device.save();
								return device;
							}

							@Override
							protected void onPostExecute(final Device result) {
								final Intent intent = new Intent("com.bridatix.asp.sync.CLOUD_SIGNIN");
								intent.putExtra("DEVICE_ID_EXTRA_KEY", result.getId());
								localBroadcastManager.sendBroadcast(intent);
							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.selectedDevice);

					}

					// Loading and its timeout start right away on both OAuth paths, without
					// waiting for the background save.
					this.showLoadingWithTimeout();
				} else {
					if (this.listener != null) {
						final Intent newIntent = new Intent(getActivity(), StorageServiceSignInActivity.class);
						newIntent.putExtra("target_sign_in_key", requestedStorageService.getSpName());
						final Bundle args = getArguments();
						// Passes on the theme flag from the arguments, or false without arguments.
						newIntent.putExtra("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", (args != null) ? args.getBoolean(KEY_ARG_SIGNIN_TARGET_THEME, false) : false);
						this.listener.onStartSignInActivity(newIntent);
					}
					// Dismisses even when no listener is set, in which case no sign-in activity
					// starts.
					this.dismiss();
				}
				return;
			}

			// hit an error case
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setMessage(getActivity().getResources().getString(R.string.common_list_2)).setCancelable(false)
					.setPositiveButton(getActivity().getResources().getString(R.string.common_popup_confirm), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							if (listener != null) {
								listener.onSignInDismissed();
							}
							dismiss();
						}
					});

			final AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Callbacks the host activity must implement; each one reports an outcome of this dialog or
	 * asks the host to start the next screen.
	 */
	interface StorageSignInDialogFragListener {

		void onSignInFinished();

		void onSignInDismissed();

		void onSignInCanceled();

		void onOAuthBrowserRequested(Intent activityIntent);

		void onStartSignInActivity(Intent newIntent);

	}

}
