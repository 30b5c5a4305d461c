/*
 * Runs the screen where the user signs in to one web storage provider, chosen by the
 * "target_sign_in_key" intent extra. On sign-in it checks that email and password are non-empty.
 * It then saves or updates a Device with the WEB_STORAGE transport and the login-pending flag,
 * sends a local CLOUD_SIGNIN broadcast carrying the device id, and marks the provider logged in.
 * The result comes back through three local broadcasts (success, failure, unknown), which are
 * received only between onResume and onPause and are matched against the shared device field by
 * id. The loading overlay's visibility is the in-progress state, and the validation and
 * server-error state survive recreation through the saved-instance Bundle.
 */
package com.bridatix.asp.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.services.StorageProviderDatabase;
import com.bridatix.asp.services.StorageProviderInfo;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.IntentHelper;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.util.UiUtils;
import com.bridatix.asp.util.NetworkUtil;
import com.samsung.android.sdk.samsunglink.R;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.sec.pcw.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Each auth receiver compares the device field's id with the DEVICE_ID_EXTRA_KEY extra, so result
 * broadcasts for any other device leave this screen untouched.
 */
public class StorageServiceSignInActivity extends Activity {
    private static final String TAG = "mfl_StorageServiceSignInActivity";

    /**
     * Static, so it is shared by every instance of this screen in the process. While it is true,
     * authUnknownReceiver ignores further unknown-result broadcasts, so only one such dialog shows
     * at a time. It is reset when that dialog is confirmed or the screen showing it is destroyed.
     */
    private static boolean signInDialogShowing = false;

    /**
     * True only in the instance that showed the unknown-result dialog. onDestroy uses it so that
     * only that instance clears the shared static flag.
     */
    private boolean showsSignInDialog = false;

    /**
     * Holds the provider's device. It is null until onCreate finds a stored device of the same
     * storage type or reloads one by saved id, or until a sign-in creates one. The failure
     * receiver sets it back to null, so later broadcasts no longer match.
     */
    Device device = null;

    /**
     * On the phone layout this view comes from the custom action bar. If that lookup gives null,
     * as on tablets where the action bar branch is skipped, it falls back to a button in the
     * content layout.
     */
    private View signInButton;

    private View cancelButton;

    private TextView emailRequiredError;

    private TextView passwordRequiredError;

    /**
     * Shown after the server rejects the credentials (failure broadcast), not after local
     * validation.
     */
    private TextView emailNotRegisteredError;

    private CSoftkeyEditText emailEditText;

    private CSoftkeyEditText passwordEditText;

    /**
     * The last local validation result. It is written to the Bundle so a recreated screen shows
     * the same "required" error again.
     */
    private CredentialState credentialState;

    /**
     * Records whether the server rejected the last attempt. Touching the email field resets it to
     * NO_ERROR_RETURNED, and it is saved with the instance state.
     */
    private ReturnedError returnedError;

    private InputMethodManager inputMethodManager;

    /**
     * Mirrors the loading overlay: showLoading sets it true and hideLoading sets it false. It is
     * saved only when a device exists, and otherwise false is written.
     */
    private boolean isSigningIn = false;

    /**
     * Once set by markSignUpStarted it is never cleared, so shouldIgnoreSignInOrSignUp rejects
     * every later sign-in or sign-up click on this instance.
     */
    private boolean signUpStarted = false;

    /**
     * Local checks test only for emptiness, so EMAIL_ADDRESS_INVALID means the email field is
     * empty, not that the address is malformed.
     */
    private enum CredentialState {
        CREDENTIALS_ARE_VALID,
        EMAIL_ADDRESS_INVALID,
        PW_REQUIRED
    }

    /**
     * Any value other than NO_ERROR_RETURNED makes a restored screen show the "not registered"
     * label ahead of local errors.
     */
    private enum ReturnedError {
        NO_ERROR_RETURNED,
        EMAIL_PW_INVALID
    }

    /**
     * onTouchUp in the edit key listener sets this true. The back key, the IME Done action and
     * each button click set it false. onWindowFocusChanged reads it to reopen the keyboard, and
     * onPause reads it to hide the keyboard.
     */
    private boolean showKeyboardOnFocus = false;
    /**
     * A message is written only when this level's value is at or below the android Log priority it
     * uses, e.g. debug lines need value() <= Log.DEBUG.
     */
    static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_CLOUD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // keep the soft keyboard hidden when the activity starts
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Tablets show the screen as a dialog that closes on an outside touch; showLoading turns
        // that off while a sign-in is running. Only the phone branch sets a theme, and it does so
        // before setContentView so the theme applies to the inflated layout.
        if (ServiceRegistry.getService(ASPApplication.class).isTabletLayout()) {
            setFinishOnTouchOutside(true);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(com.samsung.android.sdk.samsunglink.R.layout.settings_storage_signin_dialog_layout);
        } else {

            {
                // Theme order: the caller's app-theme extra wins, then the application's
                // notificationOverride flag selects the light theme, and otherwise the default
                // theme is used.
                boolean useAppTheme = getIntent().getBooleanExtra("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", false);
                if (useAppTheme) {
                    setTheme(com.samsung.android.sdk.samsunglink.R.style.ASP_Theme);
                } else if (ASPApplication.notificationOverride) {
                    setTheme(com.samsung.android.sdk.samsunglink.R.style.SLPF_Theme_Light);
                } else {
                    setTheme(com.samsung.android.sdk.samsunglink.R.style.SLPF_Theme);
                }
            }

            setContentView(com.samsung.android.sdk.samsunglink.R.layout.settings_storage_signin);
        }
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // This must come after setContentView because it looks up loading_layout. It also starts
        // isSigningIn at false before any restored state is applied.
        hideLoading();

        // The extras and the provider found by name are dereferenced below without checks, so the
        // launching intent has to carry the name of a provider known to StorageProviderDatabase.
        final Bundle extras = getIntent().getExtras();
        final String targetSignIn = extras.getString("target_sign_in_key");
        final StorageProviderDatabase providersDatabase = StorageProviderDatabase.getInstance(this);
        final StorageProviderInfo providerInfo = providersDatabase.findBySpName(targetSignIn);

        ActionBar actionBar = getActionBar();

        // The tablet dialog hides the shared bottom button row and wires its own cancel and
        // sign-in buttons. The sign-in listener here repeats the main one further down but leaves
        // showKeyboardOnFocus alone.
        if (ServiceRegistry.getService(ASPApplication.class).isTabletLayout()) {
            findViewById(R.id.relativeLayout_cancel_signin_btns_id).setVisibility(View.GONE);

            TextView title = (TextView) findViewById(R.id.title_text);
            title.setText(getResources().getString(com.samsung.android.sdk.samsunglink.R.string.storage_sign_in_register_storage));

            Button cancel = (Button) findViewById(R.id.cancel_button);
            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    cancelSignIn();
                }
            });

            Button signIn = (Button) findViewById(R.id.signin_button);
            signIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click does nothing while the loading overlay is visible, while the device
                    // already reports a web storage sign-in, or after sign-up has started.
                    if (shouldIgnoreSignInOrSignUp()) {
                        if (logLevel.value() <= Log.DEBUG) {
                            DebugLog.logDebug(TAG,
                                    "::onSignIn: exiting immediately. shouldIgnoreSignInOrSignUp() returned true.");
                        }
                        return;
                    }

                    hideErrors();
                    hideCursors();

                    // The provider is looked up again from the intent at click time, and the async
                    // save callback below uses this lookup.
                    final Bundle extras = getIntent().getExtras();
                    final String targetSignIn = extras.getString("target_sign_in_key");
                    final StorageProviderDatabase providersDatabase = StorageProviderDatabase.getInstance(StorageServiceSignInActivity.this);
                    final StorageProviderInfo providerInfo;
                    providerInfo = providersDatabase.findBySpName(targetSignIn);

                    // With no network, a non-cancelable notice appears. Confirming it removes any
                    // device this screen holds, including one found at startup, marks that
                    // device's provider logged out, and finishes.
                    if (!NetworkUtil.isNetworkConnected()) {
                        String message = StorageServiceSignInActivity.this.getResources().getString(
                                com.samsung.android.sdk.samsunglink.R.string.common_no_network);
                        AlertDialog.Builder builder = new AlertDialog.Builder(StorageServiceSignInActivity.this);
                        builder.setTitle(com.samsung.android.sdk.samsunglink.R.string.common_popup_notification);
                        builder.setMessage(message);
                        builder.setCancelable(false);
                        builder.setNegativeButton(com.samsung.android.sdk.samsunglink.R.string.common_popup_confirm,
                                new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (device != null) {
                                            device.remove();
                                            StorageProviderDatabase providersDatabase = StorageProviderDatabase
                                                    .getInstance(StorageServiceSignInActivity.this);
                                            StorageProviderInfo providerInfo = providersDatabase.findBySpName(device
                                                    .getWebStorageType());
                                            providerInfo.setLoggedIn(false);
                                            providersDatabase.saveProvider(providerInfo);
                                        }
                                        dialog.cancel();
                                        finish();
                                    }

                                });
                        builder.create().show();
                        return;
                    }

                    String email = emailEditText.getText().toString();
                    String pw = passwordEditText.getText().toString();

                    // getText().toString() is not null, so only emptiness matters here. For
                    // example, email "a@b" with an empty password gives PW_REQUIRED, and an empty
                    // email gives EMAIL_ADDRESS_INVALID whatever the password holds.
                    CredentialState credentialsState;
                    if (email != null && !email.isEmpty()) {
                        if (pw != null && !pw.isEmpty()) {
                            // success
                            credentialsState = CredentialState.CREDENTIALS_ARE_VALID;
                        } else {
                            credentialsState = CredentialState.PW_REQUIRED;
                        }
                    } else {
                        credentialsState = CredentialState.EMAIL_ADDRESS_INVALID;
                    }

                    if (credentialsState == CredentialState.CREDENTIALS_ARE_VALID) { // success
                        hideKeyboard();
                        // show loading indicator
                        showLoading();
                        // create or update the storage device and set the login pending flag
                        DeviceDataModel dataModel = DeviceDataModel.getInstance();
                        // An existing device gets its new credentials through updateDevice, is
                        // flagged login-pending, and is announced at once, because its id is
                        // already known.
                        if (device != null) {
                            device.setWebStorageUserId(email);
                            device.setWebStoragePw(pw);
                            dataModel.updateDevice(device);
                            device.setLoginPending(true);
                            sendSignInBroadcast(device.getId(), providerInfo);
                        } else {
                            // A new device is saved on a pool thread. onPostExecute runs on the UI
                            // thread after save() returns, so the id is read for the broadcast
                            // only once the save has run.
                            device = new Device(StorageServiceSignInActivity.this);
                            device.setWebStorageType(providerInfo.getSpName());
                            device.setWebStorageUserId(email);
                            device.setWebStoragePw(pw);
                            device.setTransportType(SlinkDeviceTransportType.WEB_STORAGE);
                            device.setAliasName(providerInfo.getNameKey());

                            device.setLoginPending(true);

                            // this broadcast execution should occur after db dataModel operations
                            new AsyncTask<Device, Void, Device>() {
                                @Override
                                protected Device doInBackground(Device... params) {
                                    // Save the device to the db
                                    Device d = params[0];
                                    if (StorageServiceSignInActivity.logLevel.value() <= Log.INFO) {
                                        DebugLog.logInfo(TAG, "::doInBackground: adding: " + d);
                                    }
                                    d.save();
                                    return d;
                                }

                                @Override
                                protected void onPostExecute(Device result) {
                                    // Device that was saved to the db is included as a param,
                                    // so that it can be used in the broadcast receiver
                                    Device d = result;
                                    // Send the sign in event to the background service
                                    sendSignInBroadcast(d.getId(), providerInfo);
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, device);
                        }
                    } else {
                        // show error and don't do anything
                        hideErrors();
                        hideKeyboard();
                        setEmailHint();
                        setPasswordHint();
                        hideCursors();
                        // An empty email also wipes the password field. The stored credentialState
                        // lets a recreated screen show the same error.
                        if (credentialsState == CredentialState.EMAIL_ADDRESS_INVALID) {
                            showEmailError();
                            passwordEditText.setText(null);
                            credentialState = CredentialState.EMAIL_ADDRESS_INVALID;
                        } else {// PW_REQUIRED
                            showPasswordError();
                            credentialState = CredentialState.PW_REQUIRED;
                        }
                    }
                }

            });
        } else {
            // The phone layout replaces the title area with a custom action bar view and takes the
            // sign-in and cancel buttons from inside it.
            setTitle(getResources().getString(com.samsung.android.sdk.samsunglink.R.string.storage_sign_in_register_storage));
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(com.samsung.android.sdk.samsunglink.R.layout.storage_custom_actionbar);

            signInButton = actionBar.getCustomView().findViewById(com.samsung.android.sdk.samsunglink.R.id.storage_service_signin_signup_view_id);

            cancelButton = actionBar.getCustomView().findViewById(com.samsung.android.sdk.samsunglink.R.id.storage_service_cancel_view_id);
        }

        // The logo is chosen by the provider's name, so a new provider needs a matching entry in
        // StorageTypeHelper.
        ImageView img = (ImageView) findViewById(com.samsung.android.sdk.samsunglink.R.id.storage_service_image_view_id);
        StorageTypeHelper.getInstance(this).setStorageIcon(StorageTypeHelper.ImgType.LOGO, providerInfo.getSpName(), img);

        // Action Bar Buttons support
        if (signInButton == null || cancelButton == null) {
            cancelButton = findViewById(R.id.storage_service_signin_cancel_btn_id);
            signInButton = findViewById(R.id.storage_service_signin_btn_id);
        }

        emailRequiredError = (TextView) findViewById(R.id.storage_email_required_error_id);
        emailNotRegisteredError = (TextView) findViewById(R.id.storage_email_not_registered_error_id);

        emailEditText = (CSoftkeyEditText) findViewById(R.id.storage_service_signin_email_editText_id);
        passwordRequiredError = (TextView) findViewById(R.id.storage_password_required_error_id);
        passwordEditText = (CSoftkeyEditText) findViewById(R.id.storage_service_signin_password_editText_id);

        // Both fields share one listener, which only toggles showKeyboardOnFocus.
        emailEditText.setOnEditKeyClickListener(editKeyClickListener);
        passwordEditText.setOnEditKeyClickListener(editKeyClickListener);

        hideErrors();

        // A fresh start looks for a stored WEB_STORAGE device whose storage type equals this
        // provider's name and pre-fills its saved credentials. A recreated screen skips this and
        // relies on the saved device id instead.
        if (savedInstanceState == null) {
            final String spName = providerInfo.getSpName();

            // The data model's list is copied into a local list before it is searched.
            ArrayList<Device> devices = new ArrayList<Device>();
            {
                DeviceDataModel dataModel = DeviceDataModel.getInstance();
                List<Device> items;
                items = dataModel.getDevicesByTransport(SlinkDeviceTransportType.WEB_STORAGE);
                devices.clear();
                for (Device d : items) {
                    devices.add(d);
                }
            }

            // find an existing device for this storage provider
            device = null;
            // The first device with a matching type is used, and any later duplicates for the same
            // provider are ignored.
            for (Device d : devices) {
                if (d.getWebStorageType().equals(spName)) {
                    device = d;
                    break;
                }
            }
            credentialState = CredentialState.CREDENTIALS_ARE_VALID;
            returnedError = ReturnedError.NO_ERROR_RETURNED;

            if (device != null) {

                String email = device.getWebStorageUserId();
                if (email != null && !email.isEmpty()) {
                    emailEditText.setText(email);
                }
                String password = device.getWebStoragePw();
                if (password != null && !password.isEmpty()) {
                    passwordEditText.setText(password);
                }
            }

            showKeyboardOnFocus = false;
        } else {
            // Either value may be null if it was never saved, which the branch below treats the
            // same as "no error".
            credentialState = (CredentialState) savedInstanceState.getSerializable("credential_state_key");
            returnedError = (ReturnedError) savedInstanceState.getSerializable("returned_error_key");

            hideCursors();

            // The server error takes priority. For example, a saved EMAIL_PW_INVALID with
            // PW_REQUIRED shows only the "not registered" label and resets credentialState to
            // valid. Otherwise a saved local error is shown and returnedError is cleared.
            if (credentialState != null || returnedError != null) {
                if (returnedError == ReturnedError.EMAIL_PW_INVALID) {
                    emailNotRegisteredError.setVisibility(View.VISIBLE);
                    emailRequiredError.setVisibility(View.GONE);
                    passwordRequiredError.setVisibility(View.GONE);

                    credentialState = CredentialState.CREDENTIALS_ARE_VALID;
                } else if (credentialState == CredentialState.EMAIL_ADDRESS_INVALID) {
                    showEmailError();
                    returnedError = ReturnedError.NO_ERROR_RETURNED;
                } else if (credentialState == CredentialState.PW_REQUIRED) {
                    showPasswordError();
                    returnedError = ReturnedError.NO_ERROR_RETURNED;
                } else {
                    credentialState = CredentialState.CREDENTIALS_ARE_VALID;
                    returnedError = ReturnedError.NO_ERROR_RETURNED;
                    hideErrors();
                }
            } else {
                credentialState = CredentialState.CREDENTIALS_ARE_VALID;
                returnedError = ReturnedError.NO_ERROR_RETURNED;
            }

            // When no device existed at save time, -1 was stored, so the deviceId > 0 test skips
            // the lookup and device stays null.
            isSigningIn = savedInstanceState.getBoolean("is_signing_in_key");
            int deviceId = savedInstanceState.getInt("storage_dev_id_key");
            if (deviceId > 0) {
                device = DeviceDataModel.getInstance().getDeviceById(deviceId);
            }

            // The overlay comes back only if the device was reloaded and a sign-in was in
            // progress. Otherwise hideLoading resets isSigningIn to false.
            if (device != null && isSigningIn) {
                // sign-in was in progress when the state was saved
                showLoading();
            } else {
                hideLoading();
            }
        }

        // Touching the email field clears its hint and any server error. Returning false lets the
        // normal touch handling still focus the field and open the keyboard.
        emailEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                passwordEditText.setCursorVisible(true);
                emailEditText.setCursorVisible(true);
                emailEditText.setHint(null);
                setPasswordHint();

                emailEditText.setSelected(true);

                emailNotRegisteredError.setVisibility(View.GONE);
                returnedError = ReturnedError.NO_ERROR_RETURNED;
                return false;
            }
        });
        // This mirrors the email handler but leaves the server error visible.
        passwordEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                passwordEditText.setCursorVisible(true);
                emailEditText.setCursorVisible(true);
                passwordEditText.setHint(null);
                setEmailHint();

                passwordEditText.setSelected(true);

                return false;
            }
        });
        // Returning false keeps the default Next behaviour of moving focus to the password field,
        // whose hint is cleared here in advance.
        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case (EditorInfo.IME_ACTION_NEXT):
                        passwordEditText.setCursorVisible(true);
                        emailEditText.setCursorVisible(true);
                        passwordEditText.setHint(null);
                        setEmailHint();
                        
                        break;
                }
                return false;
            }
        });
        // Done restores both hints and hides the cursors. Returning false keeps the default Done
        // handling.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case (EditorInfo.IME_ACTION_DONE):
                        hideCursors();
                        setPasswordHint();
                        setEmailHint();

                        showKeyboardOnFocus = false;

                        break;
                }
                return false;
            }
        });

        // On phones this is the only sign-in handler. On tablets it is attached to the
        // content-layout button found in the fallback above. Every exit path resets
        // showKeyboardOnFocus so the keyboard is not reopened on the next focus gain.
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shouldIgnoreSignInOrSignUp()) {
                    if (logLevel.value() <= Log.DEBUG) {
                        DebugLog.logDebug(TAG,
                                "::onSignIn: exiting immediately. shouldIgnoreSignInOrSignUp() returned true.");
                    }
                    showKeyboardOnFocus = false;
                    return;
                }

                hideErrors();
                hideCursors();

                final Bundle extras = getIntent().getExtras();
                final String targetSignIn = extras.getString("target_sign_in_key");
                final StorageProviderDatabase providersDatabase = StorageProviderDatabase.getInstance(StorageServiceSignInActivity.this);
                final StorageProviderInfo providerInfo;
                providerInfo = providersDatabase.findBySpName(targetSignIn);

                // Same no-network handling as in the tablet listener: confirming removes the held
                // device, marks its provider logged out, and finishes.
                if (!NetworkUtil.isNetworkConnected()) {
                    String message = StorageServiceSignInActivity.this.getResources().getString(
                            com.samsung.android.sdk.samsunglink.R.string.common_no_network);
                    AlertDialog.Builder builder = new AlertDialog.Builder(StorageServiceSignInActivity.this);
                    builder.setTitle(com.samsung.android.sdk.samsunglink.R.string.common_popup_notification);
                    builder.setMessage(message);
                    builder.setCancelable(false);
                    builder.setNegativeButton(com.samsung.android.sdk.samsunglink.R.string.common_popup_confirm,
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (device != null) {
                                        device.remove();
                                        StorageProviderDatabase providersDatabase = StorageProviderDatabase
                                                .getInstance(StorageServiceSignInActivity.this);
                                        StorageProviderInfo providerInfo = providersDatabase.findBySpName(device
                                                .getWebStorageType());
                                        providerInfo.setLoggedIn(false);
                                        providersDatabase.saveProvider(providerInfo);
                                    }
                                    dialog.cancel();
                                    finish();
                                }

                            });
                    builder.create().show();
                    showKeyboardOnFocus = false;
                    return;
                }

                String email = emailEditText.getText().toString();
                String pw = passwordEditText.getText().toString();

                CredentialState credentialsState;
                if (email != null && !email.isEmpty()) {
                    if (pw != null && !pw.isEmpty()) {
                        // success
                        credentialsState = CredentialState.CREDENTIALS_ARE_VALID;
                    } else {
                        credentialsState = CredentialState.PW_REQUIRED;
                    }
                } else {
                    credentialsState = CredentialState.EMAIL_ADDRESS_INVALID;
                }

                // On success the keyboard is hidden and the overlay shown before the device work
                // starts. From then on, isLoading makes further clicks and cancels follow the
                // in-progress path.
                if (credentialsState == CredentialState.CREDENTIALS_ARE_VALID) { // success
                    hideKeyboard();
                    // show loading indicator
                    showLoading();
                    // create or update the storage device and set the login pending flag
                    DeviceDataModel dataModel = DeviceDataModel.getInstance();
                    if (device != null) {
                        device.setWebStorageUserId(email);
                        device.setWebStoragePw(pw);
                        dataModel.updateDevice(device);
                        device.setLoginPending(true);
                        sendSignInBroadcast(device.getId(), providerInfo);
                    } else {
                        device = new Device(StorageServiceSignInActivity.this);
                        device.setWebStorageType(providerInfo.getSpName());
                        device.setWebStorageUserId(email);
                        device.setWebStoragePw(pw);
                        device.setTransportType(SlinkDeviceTransportType.WEB_STORAGE);
                        device.setAliasName(providerInfo.getNameKey());

                        device.setLoginPending(true);

                        // this broadcast execution should occur after db dataModel operations
                        new AsyncTask<Device, Void, Device>() {
                            @Override
                            protected Device doInBackground(Device... params) {
                                // Save the device to the db
                                Device d = params[0];
                                if (StorageServiceSignInActivity.logLevel.value() <= Log.INFO) {
                                    DebugLog.logInfo(TAG, "::doInBackground: adding: " + d);
                                }
                                d.save();
                                return d;
                            }

                            @Override
                            protected void onPostExecute(Device result) {
                                // Device that was saved to the db is included as a param,
                                // so that it can be used in the broadcast receiver
                                Device d = result;
                                // Send the sign in event to the background service
                                sendSignInBroadcast(d.getId(), providerInfo);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, device);
                    }
                } else {
                    // show error and don't do anything
                    hideErrors();
                    hideKeyboard();
                    setEmailHint();
                    setPasswordHint();
                    hideCursors();
                    // This applies the same empty-field rules and error display as the tablet
                    // listener.
                    if (credentialsState == CredentialState.EMAIL_ADDRESS_INVALID) {
                        showEmailError();
                        passwordEditText.setText(null);
                        credentialState = CredentialState.EMAIL_ADDRESS_INVALID;
                    } else {// PW_REQUIRED
                        showPasswordError();
                        credentialState = CredentialState.PW_REQUIRED;
                    }
                }
                showKeyboardOnFocus = false;
            }

        });

        // Cancel behaves like the back key: it simply finishes when idle and signs the device out
        // first while loading.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSignIn();
                showKeyboardOnFocus = false;
            }
        });

        // The sign-up link is shown only for one provider, whose name is matched as a literal. For
        // every other provider it stays hidden and has no click handler.
        TextView termsAndConditionsUri = (TextView) findViewById(R.id.do_you_want_to_signup_message);
        termsAndConditionsUri.setVisibility(View.GONE);
        if (providerInfo.getSpName().equals("sugarsync")) {
            termsAndConditionsUri.setVisibility(View.VISIBLE);
            Spannable text = Spannable.Factory.getInstance().newSpannable(
                            StorageServiceSignInActivity.this.getResources().getString(
                                    com.samsung.android.sdk.samsunglink.R.string.storage_no_account_join));
            // This style turns off the underline that link text would otherwise get, and the span
            // covers the whole string.
            CharacterStyle cs = new CharacterStyle() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                }
            };

            text.setSpan(cs, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            termsAndConditionsUri.setText(text);
            // LinkMovementMethod lets any link spans in the resource string respond to taps.
            termsAndConditionsUri.setMovementMethod(LinkMovementMethod.getInstance());
            termsAndConditionsUri.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (shouldIgnoreSignInOrSignUp()) {
                        if (logLevel.value() <= Log.DEBUG) {
                            DebugLog.logDebug(TAG,
                                    "::termsAndConditionsUri.onClick: exiting immediately. shouldIgnoreSignInOrSignUp() returned true.");
                        }
                        return;
                    }

                    // Set before leaving, so shouldIgnoreSignInOrSignUp rejects any further
                    // sign-in or sign-up clicks on this instance.
                    markSignUpStarted();

                    Intent signUpIntent;
                    if (providerInfo.getSpName().equalsIgnoreCase("sugarsync")) {
                        signUpIntent = new Intent(StorageServiceSignInActivity.this, SugarSyncSignUpDisclaimerActivity.class);
                    } else {
                        signUpIntent = new Intent(StorageServiceSignInActivity.this, StorageServiceSignUpActivity.class);
                    }
                    // The next screen receives the provider name under the same extra key this
                    // screen reads.
                    signUpIntent.putExtra("target_sign_in_key", providerInfo.getSpName());
                    startActivity(signUpIntent);

                    // The sign-in screen closes once the sign-up screen has started.
                    finish();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * On a matching success it hides the overlay, clears login-pending, and returns RESULT_OK only
     * when a caller is waiting for a result, then finishes. A missing id extra reads as -1.
     */
    protected BroadcastReceiver authSuccessReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent != null && device != null) {
                if (device.getId() == intent.getIntExtra("DEVICE_ID_EXTRA_KEY", -1)) { // matching
                                                                                       // event
                    DebugLog.logDebug(TAG, "SignIn authorization success result received: " + intent.getAction());
                    hideLoading();
                    device.setLoginPending(false);
                    {
                        if (getCallingActivity() != null) {
                            Intent data = new Intent();
                            StorageServiceSignInActivity.this.setResult(RESULT_OK, data);
                        }
                    }
                    finish();
                }
            }
        }
    };
    /**
     * On a matching failure it detaches the device, signs it out in the background, empties the
     * password field, and shows the "not registered" label. The server error is recorded in
     * returnedError so it survives recreation.
     */
    protected BroadcastReceiver authFailureReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The device is captured before the field is set to null, so the sign-out task below
            // still has the device to act on.
            final Device device1 = device;
            if (intent != null) {
                if (device != null) {
                    if (device.getId() == intent.getIntExtra("DEVICE_ID_EXTRA_KEY", -1)) {// matching
                                                                                          // event

                        device = null;

                        if (logLevel.value() <= Log.INFO)
                            DebugLog.logInfo(TAG, "::mSignInAuthFailure::onReceive:" + IntentHelper.intentToString(intent));

                        final Bundle extras = intent.getExtras();
                        // The failure type is used only for the log line, and it is null when the
                        // intent has no extras.
                        final CloudStorageSync.SignInFailure errorType = extras == null ? null
                                : (CloudStorageSync.SignInFailure) extras
                                        .getSerializable("com.bridatix.asp.sync.SIGNIN_ERROR_KEY");
                        if (logLevel.value() <= Log.ERROR) {
                            DebugLog.logError(TAG, "::LoginFailed because:" + errorType);
                        }
                        hideLoading();
                        device1.setLoginPending(false);

                        // Sign-out runs on the AsyncTask serial executor, off the UI thread.
                        AsyncTask.execute(new Runnable() {

                            @Override
                            public void run() {
                                StorageSignInOutHelper storageSignInOutHelper = new StorageSignInOutHelper(StorageServiceSignInActivity.this);
                                storageSignInOutHelper.signOutOfStorageService(device1);
                            }
                        });
                        passwordEditText.setText(null);
                        setPasswordHint();

                        returnedError = ReturnedError.EMAIL_PW_INVALID;
                        emailNotRegisteredError.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };
    /**
     * For a matching unknown result it shows a confirm-only dialog. Confirming marks the provider
     * logged out, removes the device, and finishes. The shared static flag stops a second dialog
     * while one is open.
     */
    private final BroadcastReceiver authUnknownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (logLevel.value() <= Log.DEBUG)
                DebugLog.logDebug(TAG, "StorageServiceSignInActivity RX broadcast: " + intent.getAction());
            if (signInDialogShowing)
                return;
            if (intent == null || intent.getExtras() == null) {
                if (logLevel.value() <= Log.ERROR)
                    DebugLog.logError(TAG, "intent or intent.getExtras() is null");
                return;
            }
            // getInt returns 0 when the key is absent, so a broadcast without an id matches only a
            // device whose id is 0.
            final int accessResultDeviceId = intent.getExtras().getInt("DEVICE_ID_EXTRA_KEY");
            if (device != null && accessResultDeviceId == device.getId()) {
                // Don't show the alert unless it's actually for this activity
                device.setLoginPending(false);

                final AlertDialog.Builder builder = new AlertDialog.Builder(StorageServiceSignInActivity.this);
                builder.setTitle(com.samsung.android.sdk.samsunglink.R.string.common_popup_notification);
                String errorTypeMessage = getResources().getString(
                        com.samsung.android.sdk.samsunglink.R.string.cloud_auth_unknown);
                builder.setMessage(errorTypeMessage);
                builder.setCancelable(false);
                builder.setNegativeButton(com.samsung.android.sdk.samsunglink.R.string.common_popup_confirm,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                device.setLoginPending(false);

                                // The provider is looked up again from this screen's launch
                                // intent, not from the device's storage type.
                                Bundle extras = getIntent().getExtras();
                                String targetSignIn = extras.getString("target_sign_in_key");
                                StorageProviderDatabase providersDatabase = StorageProviderDatabase.getInstance(StorageServiceSignInActivity.this);
                                StorageProviderInfo providerInfo = providersDatabase.findBySpName(targetSignIn);
                                updateSignInState(providerInfo, false);

                                // remove the device after the failed sign in
                                device.remove();

                                signInDialogShowing = false;
                                dialog.cancel();
                                finish();
                            }
                        });
                // Both flags are set before show(), so a broadcast arriving while the dialog is up
                // is dropped by the guard above.
                signInDialogShowing = true;
                showsSignInDialog = true;
                builder.create().show();
            }
        }
    };

    /**
     * onFocusChanged is left empty, so focus moves alone never change showKeyboardOnFocus.
     */
    private final CSoftkeyEditText.OnEditKeyClickListener editKeyClickListener = new CSoftkeyEditText.OnEditKeyClickListener() {
        @Override
        public void onBackKey() {
            showKeyboardOnFocus = false;
        }

        @Override
        public void onTouchUp() {
            showKeyboardOnFocus = true;
        }

        @Override
        public void onFocusChanged() {
        }
    };

    /**
     * Receivers are registered only while resumed. A result broadcast sent while the screen is
     * paused is not delivered here, and the overlay stays until a later result or cancel.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(authSuccessReceiver, new IntentFilter("com.bridatix.asp.sync.CLOUD_AUTHENTICATION_SUCCESS"));
        LocalBroadcastManager.getInstance(this).registerReceiver(authFailureReceiver, new IntentFilter("com.bridatix.asp.sync.CLOUD_AUTHENTICATION_FAILURE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(authUnknownReceiver, new IntentFilter("com.bridatix.asp.sync.CLOUD_AUTHENTICATION_UNKNOWN"));
    }

    /**
     * Any exception while hiding the keyboard, for example when no view has focus, is printed and
     * ignored, so the receivers are still unregistered.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (showKeyboardOnFocus && inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(authSuccessReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(authFailureReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(authUnknownReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The static flag is cleared only by the instance that showed the dialog, so destroying
     * another instance keeps the guard in place.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (showsSignInDialog) {
            signInDialogShowing = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The device is saved by id only, and onCreate reloads it from DeviceDataModel. Credentials
     * typed into the fields are not written here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("credential_state_key", credentialState);
        outState.putSerializable("returned_error_key", returnedError);

        if (device != null) {
            outState.putInt("storage_dev_id_key", device.getId());
            outState.putBoolean("is_signing_in_key", isSigningIn);
        } else {
            outState.putInt("storage_dev_id_key", -1);
            outState.putBoolean("is_signing_in_key", false);
        }
    }

    private void hideCursors() {
        passwordEditText.setCursorVisible(false);
        emailEditText.setCursorVisible(false);
    }

    /**
     * The password hint is restored whenever the field is cleared or left, since touching it sets
     * the hint to null.
     */
    private void setPasswordHint() {
        passwordEditText.setHint(getResources().getString(com.samsung.android.sdk.samsunglink.R.string.joinsugar_required));
    }

    private void setEmailHint() {
        emailEditText.setHint(getResources().getString(com.samsung.android.sdk.samsunglink.R.string.signup_email_hint));
    }

    /**
     * Each show method makes its own label visible and hides the other two, so at most one error
     * label shows at a time.
     */
    private void showEmailError() {
        emailRequiredError.setVisibility(View.VISIBLE);
        passwordRequiredError.setVisibility(View.GONE);
        emailNotRegisteredError.setVisibility(View.GONE);
    }

    private void showPasswordError() {
        passwordRequiredError.setVisibility(View.VISIBLE);
        emailRequiredError.setVisibility(View.GONE);
        emailNotRegisteredError.setVisibility(View.GONE);
    }

    private void hideErrors() {
        emailRequiredError.setVisibility(View.GONE);
        emailNotRegisteredError.setVisibility(View.GONE);
        passwordRequiredError.setVisibility(View.GONE);
        emailNotRegisteredError.setVisibility(View.GONE);
    }

    /**
     * This uses each field's window token, so the keyboard is hidden whichever field opened it.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
    }

    /**
     * When idle it hides the keyboard and finishes. While loading with a device, it clears
     * login-pending and signs out on a pool thread, then hides the overlay and finishes on
     * completion or cancellation. While loading without a device it does nothing.
     */
    private void cancelSignIn() {
        if (!isLoading()) {
            hideKeyboard();
            finish();
        } else {
            if (device != null) {
                // Use a background task to prevent Device related operations
                // from taking place on the UI thread

                device.setLoginPending(false);

                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        StorageSignInOutHelper storageSignInOutHelper = new StorageSignInOutHelper(StorageServiceSignInActivity.this);
                        storageSignInOutHelper.signOutOfStorageService(device);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        hideLoading();
                        finish();
                    }

                    @Override
                    protected void onCancelled() {
                        hideLoading();
                        finish();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
            }
        }
    }

    /**
     * Sends a broadcast for changing the login state of the service providers
     * 
     * @param id
     *            the device ID of the provider.
     */
    private void sendSignInBroadcast(final int id, final StorageProviderInfo providerInfo) {
        // The provider is marked logged in as soon as the request is sent, before any result. The
        // unknown-result dialog sets it back to false.
        Intent broadCastIntent = new Intent("com.bridatix.asp.sync.CLOUD_SIGNIN");
        broadCastIntent.putExtra("DEVICE_ID_EXTRA_KEY", id);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadCastIntent);
        updateSignInState(providerInfo, true);
    }

    /**
     * Updates storage provider info state
     */
    private void updateSignInState(StorageProviderInfo providerInfo, boolean isSignedIn) {
        // The change is persisted by saving the whole provider record again.
        StorageProviderDatabase providersDatabase = StorageProviderDatabase.getInstance(this);
        providerInfo.setLoggedIn(isSignedIn);
        providersDatabase.saveProvider(providerInfo);
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, then cancelSignIn, which still signs out a pending
        // device if the overlay is showing.
        super.onBackPressed();
        cancelSignIn();
    }

    /**
     * On tablets it also stops outside touches from closing the dialog and disables the dialog's
     * sign-in button until hideLoading runs.
     */
    private void showLoading() {
        findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
        isSigningIn = true;
        if (ServiceRegistry.getService(ASPApplication.class).isTabletLayout()) {
            setFinishOnTouchOutside(false);
            findViewById(R.id.signin_button).setEnabled(false);
        }
    }

    private void hideLoading() {
        findViewById(R.id.loading_layout).setVisibility(View.GONE);
        isSigningIn = false;
        if (ServiceRegistry.getService(ASPApplication.class).isTabletLayout()) {
            setFinishOnTouchOutside(true);
            findViewById(R.id.signin_button).setEnabled(true);
        }
    }

    /**
     * This reads the overlay view's visibility rather than isSigningIn, so the two must be kept in
     * step through showLoading and hideLoading.
     */
    private boolean isLoading() {
        return findViewById(R.id.loading_layout).getVisibility() == View.VISIBLE;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
        // you can show the keyboard when the window has focus
        if (hasFocus && showKeyboardOnFocus) {
            // The keyboard is requested 100 ms after focus returns, and only for whichever view
            // holds focus at that moment.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (inputMethodManager != null) {
                        inputMethodManager.showSoftInput(getCurrentFocus(), 0);
                    }
                }
            }, 100);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Navigation keys recognised by UiUtils are consumed here and never reach the views.
        if (UiUtils.isNavigationKey(event)) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    private boolean shouldIgnoreSignInOrSignUp() {
        // A device that already reports a web storage sign-in blocks a new attempt, and so does a
        // visible overlay or a started sign-up.
        boolean isSignedIn = device != null && device.isWebStorageSignedIn();
        return isLoading() || isSignedIn || signUpStarted;
    }

    /**
     * This is public and final so the sign-up path can mark this instance, which makes it ignore
     * later sign-in and sign-up clicks.
     */
    public final void markSignUpStarted() {
        signUpStarted = true;
    }

}
