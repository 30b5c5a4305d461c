/*
 * Runs a sign-up form for the cloud storage provider named by the "target_sign_in_key" extra: it
 * checks the email, password, confirmation and terms checkbox locally, then asks a
 * CloudStorageSync built for that provider to sign up on a background thread. The outcome arrives
 * only as local broadcasts. Sign-up success creates and saves a Device with login pending, and the
 * later sign-in success, failure or unknown-authentication broadcasts, matched to that device's
 * id, close the screen or show a dialog. Receivers exist only between onStart and onStop, so
 * results sent while the activity is stopped are not delivered to it. The error, checkbox, signing
 * and spinner flags survive recreation through onSaveInstanceState and onCreate.
 */
package com.bridatix.asp.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.cloudstorage.DynamicCloudStorageLoader;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageAppDelegate;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.cloudstorage.api.sync.StorageGatewayHelper;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.services.StorageGatewayManager;
import com.bridatix.asp.services.StorageProviderDatabase;
import com.bridatix.asp.services.StorageProviderInfo;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.R;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.sec.pcw.util.DebugLog;

/**
 * Acts as the CloudStorageAppDelegate handed to the sync object, so broadcasts the sync sends
 * through sendBroadcastMessage reach this activity's own receivers.
 */
public class StorageServiceSignUpActivity extends Activity implements CloudStorageAppDelegate {
	static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;
	private static final String TAG = "mfl_StorageServiceSignUpActivity";

	/**
	 * Each value except NO_ERROR maps to exactly one error TextView in showError. The value is
	 * saved in the instance state so a recreated activity shows the same message again.
	 */
	private enum ErrorState {
		NO_ERROR,
		NO_EMAIL_ENTERED,
		USER_ALREADY_EXISTS,
		GENERAL_SIGN_IN_ERROR,
		INVALID_EMAIL,
		INVALID_EMAIL_DOMAIN,
		ACCT_NOT_ACTIVATED,
		ACCT_ALREADY_REGISTERED,
		NO_PASSWORD,
		INVALID_PW,
		PW_NOT_MATCHED,
		TERMS_NOT_AGREED
	}

	/**
	 * This flag is static, so it is shared by every instance of this activity. It keeps a second
	 * unknown-authentication dialog from stacking and is cleared by that dialog's confirm button
	 * or when the screen showing it is destroyed.
	 */
	private static boolean dialogShowing = false;
	/**
	 * True only for the instance that raised the unknown-authentication dialog, so onDestroy
	 * clears the static flag just for that instance and not for any other copy of this screen.
	 */
	private boolean showsDialog = false;
	/**
	 * Kept in step with the loading layout by showLoading and hideLoading, and saved so the
	 * spinner comes back after recreation.
	 */
	private boolean spinnerShowing;
	private InputMethodManager inputMethodManager;
	/**
	 * On phone layouts these come from the custom action bar. On tablet layouts they stay null
	 * until onCreate falls back to the buttons inside the layout.
	 */
	private View cancelView;
	private View signUpView;
	/**
	 * Stops a repeated sign-in success broadcast from opening a second success dialog in the same
	 * activity instance.
	 */
	private boolean signInHandled;

	/**
	 * Holds the error being shown, if any. The validation chains and the sign-up failure receiver
	 * write it, and showError reads it.
	 */
	private ErrorState errorState;
	private CSoftkeyEditText emailField;
	private CSoftkeyEditText passwordField;
	private CSoftkeyEditText confirmPasswordField;
	private TextView emailRequiredError;
	private TextView userExistsError;
	private TextView generalSignInError;
	private TextView invalidEmailError;
	private TextView invalidDomainError;
	private TextView notActivatedError;
	private TextView alreadyRegisteredError;
	private TextView passwordRequiredError;
	private TextView passwordFormatError;
	private TextView passwordsNotMatchedError;
	private TextView termsNotAgreedError;

	private CheckBox termsCheckBox;
	TextView termsAgreeText;

	/**
	 * signingIn decides what cancelSignUp does: while it is true, cancelling removes the saved
	 * device before finishing. It becomes true once sign-up succeeds and false again on any
	 * sign-in result or sign-up failure.
	 */
	private boolean signingIn;
	private boolean signingUp;

	/**
	 * Looked up by name from the intent extra in onCreate. Title, icon, sync creation and login
	 * state all depend on it.
	 */
	private StorageProviderInfo storageAccount = null;
	/**
	 * Created only by the sign-up success receiver. The sign-in receivers ignore any broadcast
	 * whose device id does not match this object's id.
	 */
	private Device device = null;
	/**
	 * Copied from the fields when sign-up is pressed, so the background task and the success
	 * receiver use the same values that were validated.
	 */
	String email = "";
	String password = "";


	/**
	 * Mirrors the checkbox. The click listener sets it, and it is restored from the saved state
	 * and cleared after a sign-up failure.
	 */
	private boolean termsAgreed = false;
	/**
	 * Set in onSaveInstanceState and cleared by onCreate and onResume. While it is set, the
	 * success dialog fragment is not shown, because showing a fragment after state is saved throws
	 * IllegalStateException.
	 */
	private boolean savingState = false;
	/**
	 * Tracks whether the soft keyboard should be up. onPause hides the keyboard and
	 * onWindowFocusChanged reshows it, both only while this is true.
	 */
	private boolean softInputShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cleared here as well as in onResume, so a fresh or recreated instance is allowed to show
		// the success dialog fragment.
		savingState = false;

		// Keeps the keyboard hidden when the window first opens; onWindowFocusChanged decides
		// later whether to bring it up.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Tablet layouts run as a dialog-style window without a title, which the user can close by
		// touching outside it; other layouts get a full-screen theme.
		if (ServiceRegistry.getService(ASPApplication.class).isTabletLayout()) {
			setFinishOnTouchOutside(true);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.settings_storage_sugarsync_signup_dialog_layout);
		} else {
			// The light theme is picked when the application-wide notificationOverride flag is
			// set.
			if (ASPApplication.notificationOverride) {
				this.setTheme(R.style.SLPF_Theme_Light);
			} else {
				this.setTheme(R.style.SLPF_Theme);
			}
			setContentView(R.layout.settings_storage_sugarsync_signup);
		}
		inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Must come after setContentView because it looks up the loading layout by id. It starts
		// the screen with the spinner hidden and, on tablets, the sign-up button enabled.
		hideLoading();

		// The extras bundle and the target key are read without a null check.
		final Bundle bundle = getIntent().getExtras();
		final String targetSignInKey = bundle.getString("target_sign_in_key");

		final StorageProviderDatabase database = StorageProviderDatabase.getInstance(this);
		storageAccount = database.findBySpName(targetSignInKey);

		// On tablet layouts the action bar is not used; the title and the buttons come from the
		// dialog layout instead.
		final ActionBar actionBar = getActionBar();
		if (ServiceRegistry.getService(ASPApplication.class).isTabletLayout()) {
			// Hides the phone-style cancel/sign-up row, since the tablet layout has its own cancel
			// and sign-up buttons.
			View linearLayout = findViewById(R.id.linearLayout_cancel_signup_btns_id);
			linearLayout.setVisibility(View.GONE);

			TextView title = (TextView) findViewById(R.id.title_text);
			// Title is the provider's name key followed by the registration string, for example
			// "Name" plus " " plus the resource text.
			String titleText = storageAccount.getNameKey() + " " + getResources().getString(R.string.home_reg);
			title.setText(titleText);

			Button cancelBt = (Button) findViewById(R.id.cancel_button);
			cancelBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					cancelSignUp();
				}
			});

			// Tablet sign-up button. It runs the same validation and sign-up sequence as the
			// signUpView listener below, so a change to one needs the same change in the other.
			Button doneBt = (Button) findViewById(R.id.signup_button);
			doneBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					email = emailField.getText().toString();
					password = passwordField.getText().toString();
					String confirmPassword = confirmPasswordField.getText().toString();
					String trimmedEmail = email;
					String trimmedPassword = password;
					// Each press starts from a clean slate: all errors hidden, state reset,
					// keyboard closed and all three hints restored.
					hideErrors();
					errorState = ErrorState.NO_ERROR;
					hideKeyboard();
					setEmailHint();
					setPasswordHint();
					setConfirmPasswordHint();
					boolean success = true;

					// The checks run in a fixed order and stop at the first failure: empty email,
					// domain, email format, empty password, password length, confirmation match,
					// then terms. Only that first error is shown.
					if (trimmedEmail.isEmpty()) {
						emailRequiredError.setVisibility(View.VISIBLE);
						passwordField.setText("");
						confirmPasswordField.setText("");
						password = "";
						errorState = ErrorState.NO_EMAIL_ENTERED;
						success = false;
					} else {
						emailRequiredError.setVisibility(View.GONE);

						ValidateEmailAddressHelper validateEmailAddressHelper = new ValidateEmailAddressHelper();

						// The domain is everything after the first '@'. With no '@', indexOf
						// returns -1 and substring(0) passes the whole text as the domain, for
						// example "userexample" is checked as the domain "userexample".
						int atPos = trimmedEmail.indexOf("@");
						String domain = trimmedEmail.substring(atPos + 1);
						if (!validateEmailAddressHelper.isValidDomain(domain)) {
							invalidDomainError.setVisibility(View.VISIBLE);
							errorState = ErrorState.INVALID_EMAIL_DOMAIN;
							success = false;
						} else {
							invalidDomainError.setVisibility(View.GONE);
							if (!validateEmailAddressHelper.isValidEmail(trimmedEmail)) {
								invalidEmailError.setVisibility(View.VISIBLE);
								errorState = ErrorState.INVALID_EMAIL;
								success = false;
							} else {
								invalidEmailError.setVisibility(View.GONE);
								if (trimmedPassword.isEmpty()) {
									passwordRequiredError.setVisibility(View.VISIBLE);
									errorState = ErrorState.NO_PASSWORD;
									success = false;

								} else {
									passwordRequiredError.setVisibility(View.GONE);
									// Allowed length is 6 to 45 characters inclusive: a
									// 5-character password gives INVALID_PW, while 6 or 45
									// characters pass on to the confirmation check.
									if (trimmedPassword.length() < 6 || trimmedPassword.length() > 45) {
										passwordFormatError.setVisibility(View.VISIBLE);
										errorState = ErrorState.INVALID_PW;
										success = false;

									} else {
										passwordFormatError.setVisibility(View.GONE);
										if (!trimmedPassword.equals(confirmPassword)) {
											passwordsNotMatchedError.setVisibility(View.VISIBLE);
											errorState = ErrorState.PW_NOT_MATCHED;
											success = false;

										} else {
											passwordsNotMatchedError.setVisibility(View.GONE);
											// Failing only on the terms check also clears both
											// password fields, so the user has to type them again
											// after ticking the box.
											if (!termsAgreed) {
												termsNotAgreedError.setVisibility(View.VISIBLE);
												passwordField.setText(null);
												confirmPasswordField.setText(null);
												errorState = ErrorState.TERMS_NOT_AGREED;
												success = false;

											} else {
												termsNotAgreedError.setVisibility(View.GONE);
												errorState = ErrorState.NO_ERROR;
											}
										}
									}
								}
							}
						}
					}

					if (success) {
						final ASPApplication app = ServiceRegistry.getService(ASPApplication.class);
						// A null sync means no sync could be made for this provider, which is
						// reported as the general sign-in error without starting any request.
						final CloudStorageSync sync = DynamicCloudStorageLoader.createSync(storageAccount, app);
						if (sync == null) {
							errorState = ErrorState.GENERAL_SIGN_IN_ERROR;
							showError();
						} else {

							// The delegate must be set before signup runs, so that the results are
							// broadcast through this activity and reach its receivers.
							sync.setStorageAppDelegate(StorageServiceSignUpActivity.this);
							sync.setStorageGatewayHelper(StorageGatewayManager.getInstance(StorageServiceSignUpActivity.this));
							// Marks the sign-up phase before the spinner appears. signingIn stays
							// false, so cancelling at this point simply finishes the screen.
							signingUp = true;
							signingIn = false;
							showLoading();
							// signup runs on the thread pool so the network request stays off the
							// UI thread.
							new AsyncTask<Void, Void, Object>() {
								protected Object doInBackground(Void... voids) {
									return sync.signup(email, password);
								}

								// The return value of signup is not read. The screen moves on only
								// when one of the receivers registered in onStart gets a result
								// broadcast.
								protected void onPostExecute(Object s) {

								}
							}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);

						}
					}
				}
			});

		} else {
			// Phone layout: a custom action bar view supplies the sign-up and cancel controls, and
			// home-as-up shows the back affordance.
			String titleText = storageAccount.getNameKey() + " " + getResources().getString(R.string.home_reg);
			setTitle(titleText);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(R.layout.storage_custom_actionbar);

			signUpView = actionBar.getCustomView().findViewById(R.id.storage_service_signin_signup_view_id);
			cancelView = actionBar.getCustomView().findViewById(R.id.storage_service_cancel_view_id);

			TextView signUpText = (TextView) actionBar.getCustomView().findViewById(R.id.storage_service_signin_signup_text);
			signUpText.setText(R.string.storage_signup);

			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
		}

		final ImageView storageImageView = (ImageView) findViewById(R.id.storage_image_view_id);
		// Shows the provider's logo, chosen by its sp name.
		StorageTypeHelper.getInstance(this).setStorageIcon(StorageTypeHelper.ImgType.LOGO, storageAccount.getSpName(), storageImageView);

		emailRequiredError = (TextView) findViewById(R.id.storage_sugarsync_email_required_error_id);
		userExistsError = (TextView) findViewById(R.id.storage_sugarsync_email_user_already_exists_error_id);
		generalSignInError = (TextView) findViewById(R.id.storage_general_signin_error_id);
		invalidEmailError = (TextView) findViewById(R.id.storage_sugarsync_email_invalid_error_id);
		invalidDomainError = (TextView) findViewById(R.id.storage_sugarsync_email_domain_invalid_error_id);
		notActivatedError = (TextView) findViewById(R.id.storage_sugarsync_account_not_yet_activated_error_id);
		alreadyRegisteredError = (TextView) findViewById(R.id.storage_sugarsync_email_user_already_registered_error_id);
		passwordRequiredError = (TextView) findViewById(R.id.storage_sugarsync_password_required_error_id);
		passwordFormatError = (TextView) findViewById(R.id.storage_sugarsync_password_format_error_id);
		passwordsNotMatchedError = (TextView) findViewById(R.id.storage_sugarsync_passwords_not_matched_id);
		termsNotAgreedError = (TextView) findViewById(R.id.storage_sugarsync_agree_to_terms_error_id);
		termsCheckBox = (CheckBox) findViewById(R.id.terms_and_conditions_checkbox_id);

		// Only on tablet layouts were these not set from the action bar, so they fall back to the
		// in-layout cancel and sign-up buttons.
		if (cancelView == null || signUpView == null) {
			cancelView = findViewById(R.id.sugarsync_signup_cancel_btn_id);
			signUpView = findViewById(R.id.sugarsync_signup_btn_id);
		}

		emailField = (CSoftkeyEditText) findViewById(R.id.storage_sugarsync_signup_email_editText_id);
		passwordField = (CSoftkeyEditText) findViewById(R.id.storage_sugersync_signup_password_editText_id);
		confirmPasswordField = (CSoftkeyEditText) findViewById(R.id.storage_sugersync_signup_confirm_password_editText_id);

		// Tracks keyboard visibility from the custom edit text callbacks: a back key means it was
		// dismissed, a touch means it is up. Only the email and password fields are given this
		// listener.
		final CSoftkeyEditText.OnEditKeyClickListener editKeyClickListener = new CSoftkeyEditText.OnEditKeyClickListener() {
			@Override
			public void onFocusChanged() {
			}

			@Override
			public void onBackKey() {
				softInputShown = false;
			}

			@Override
			public void onTouchUp() {
				softInputShown = true;
			}
		};
		emailField.setOnEditKeyClickListener(editKeyClickListener);
		passwordField.setOnEditKeyClickListener(editKeyClickListener);

		// Every error view starts hidden; a restored error is shown again just below.
		hideErrors();

		// Restores in the reverse order of onSaveInstanceState, using the same keys. Changing a
		// key in one place requires changing it in the other.
		if (savedInstanceState != null) {
			termsAgreed = savedInstanceState.getBoolean("checkbox_state");
			if (termsAgreed) {
				termsCheckBox.setChecked(true);
			} else {
				termsCheckBox.setChecked(false);
			}

			// A missing "error_state" entry reads back as null and is turned into NO_ERROR.
			errorState = (ErrorState) savedInstanceState.getSerializable("error_state");
			if (errorState != null) {
				showError();
			} else {
				errorState = ErrorState.NO_ERROR;
			}

			signingIn = savedInstanceState.getBoolean("signing_in");
			signingUp = savedInstanceState.getBoolean("signing_up");

			spinnerShowing = savedInstanceState.getBoolean("spinner_state");
			if (spinnerShowing) {
				// Redraws the spinner if a request was running when the state was saved. On tablet
				// layouts this also disables the sign-up button again.
				showLoading();
			} else {
				hideLoading();
			}

		} else {
			// On a fresh start the keyboard counts as up, so onWindowFocusChanged opens it as soon
			// as the window gains focus.
			softInputShown = true;
			errorState = ErrorState.NO_ERROR;
			signingIn = false;
			signingUp = false;
		}

		// Touching a field removes only that field's hint and puts back the other two. Returning
		// false lets the normal touch handling still place the cursor and open the keyboard.
		emailField.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				passwordField.setCursorVisible(true);
				emailField.setCursorVisible(true);
				confirmPasswordField.setCursorVisible(true);

				emailField.setHint(null);
				setPasswordHint();
				setConfirmPasswordHint();
				return false;
			}
		});

		passwordField.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				passwordField.setCursorVisible(true);
				emailField.setCursorVisible(true);
				confirmPasswordField.setCursorVisible(true);

				passwordField.setHint(null);
				setEmailHint();
				setConfirmPasswordHint();
				return false;
			}
		});

		confirmPasswordField.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				passwordField.setCursorVisible(true);
				emailField.setCursorVisible(true);
				confirmPasswordField.setCursorVisible(true);

				confirmPasswordField.setHint(null);
				setEmailHint();
				setPasswordHint();
				return false;
			}
		});

		// The IME "next" key moves on to the password field, so this clears the password hint
		// ahead of time.
		emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
				if (actionID == EditorInfo.IME_ACTION_NEXT) {
					passwordField.setCursorVisible(true);
					emailField.setCursorVisible(true);
					confirmPasswordField.setCursorVisible(true);

					passwordField.setHint(null);
					setEmailHint();
					setConfirmPasswordHint();
				}
				return false;
			}
		});

		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
				if (actionID == EditorInfo.IME_ACTION_NEXT) {
					passwordField.setCursorVisible(true);
					emailField.setCursorVisible(true);
					confirmPasswordField.setCursorVisible(true);

					confirmPasswordField.setHint(null);
					setPasswordHint();
					setEmailHint();
				}
				return false;

			}
		});

		// The IME "done" key on the last field hides all cursors, restores the hints and marks the
		// keyboard as dismissed. It does not submit the form.
		confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					passwordField.setCursorVisible(false);
					emailField.setCursorVisible(false);
					confirmPasswordField.setCursorVisible(false);

					setEmailHint();
					setPasswordHint();
					setConfirmPasswordHint();

					softInputShown = false;
				}
				return false;
			}

		});

		// Phone sign-up control, or the in-layout button on tablets. This is the same validation
		// and sign-up sequence as the tablet done button above.
		signUpView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				email = emailField.getText().toString();
				password = passwordField.getText().toString();
				String confirmPassword = confirmPasswordField.getText().toString();
				String trimmedEmail = email;
				String trimmedPassword = password;
				hideErrors();
				errorState = ErrorState.NO_ERROR;
				hideKeyboard();
				setEmailHint();
				setPasswordHint();
				setConfirmPasswordHint();

				boolean success = true;

				if (trimmedEmail.isEmpty()) {
					emailRequiredError.setVisibility(View.VISIBLE);
					passwordField.setText("");
					confirmPasswordField.setText("");
					password = "";
					errorState = ErrorState.NO_EMAIL_ENTERED;
					success = false;
				} else {
					emailRequiredError.setVisibility(View.GONE);

					ValidateEmailAddressHelper validateEmailAddressHelper = new ValidateEmailAddressHelper();

					int atPos = trimmedEmail.indexOf("@");
					String domain = trimmedEmail.substring(atPos + 1);
					if (!validateEmailAddressHelper.isValidDomain(domain)) {
						invalidDomainError.setVisibility(View.VISIBLE);
						errorState = ErrorState.INVALID_EMAIL_DOMAIN;
						success = false;
					} else {
						invalidDomainError.setVisibility(View.GONE);
						if (!validateEmailAddressHelper.isValidEmail(trimmedEmail)) {
							invalidEmailError.setVisibility(View.VISIBLE);
							errorState = ErrorState.INVALID_EMAIL;
							success = false;
						} else {
							invalidEmailError.setVisibility(View.GONE);
							if (trimmedPassword.isEmpty()) {
								passwordRequiredError.setVisibility(View.VISIBLE);
								errorState = ErrorState.NO_PASSWORD;
								success = false;

							} else {
								passwordRequiredError.setVisibility(View.GONE);
								if (trimmedPassword.length() < 6 || trimmedPassword.length() > 45) {
									passwordFormatError.setVisibility(View.VISIBLE);
									errorState = ErrorState.INVALID_PW;
									success = false;

								} else {
									passwordFormatError.setVisibility(View.GONE);
									if (!trimmedPassword.equals(confirmPassword)) {
										passwordsNotMatchedError.setVisibility(View.VISIBLE);
										errorState = ErrorState.PW_NOT_MATCHED;
										success = false;

									} else {
										passwordsNotMatchedError.setVisibility(View.GONE);
										if (!termsAgreed) {
											termsNotAgreedError.setVisibility(View.VISIBLE);
											passwordField.setText(null);
											confirmPasswordField.setText(null);
											errorState = ErrorState.TERMS_NOT_AGREED;
											success = false;

										} else {
											termsNotAgreedError.setVisibility(View.GONE);
											errorState = ErrorState.NO_ERROR;
										}
									}
								}
							}
						}
					}
				}

				if (success) {
					final ASPApplication app = ServiceRegistry.getService(ASPApplication.class);
					final CloudStorageSync sync = DynamicCloudStorageLoader.createSync(storageAccount, app);
					if (sync == null) {
						errorState = ErrorState.GENERAL_SIGN_IN_ERROR;
						showError();
					} else {

						sync.setStorageAppDelegate(StorageServiceSignUpActivity.this);
						sync.setStorageGatewayHelper(StorageGatewayManager.getInstance(StorageServiceSignUpActivity.this));
						signingUp = true;
						signingIn = false;
						showLoading();
						new AsyncTask<Void, Void, Object>() {
							protected Object doInBackground(Void... voids) {
								return sync.signup(email, password);
							}

							protected void onPostExecute(Object s) {

							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);

					}

				}
				// Set whether validation passed or failed, since hideKeyboard has already closed
				// the keyboard.
				softInputShown = false;
			}
		});

		// cancelSignUp either finishes at once or, after sign-up has succeeded, deletes the saved
		// device before finishing.
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cancelSignUp();
				softInputShown = false;
			}
		});

		// The flag is read only when sign-up is pressed, so ticking the box does not clear a terms
		// error already on screen.
		termsCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean checked = ((CheckBox) view).isChecked();
				if (checked) {
					termsAgreed = true;
				} else {
					termsAgreed = false;
				}
			}
		});

		termsAgreeText = (TextView) findViewById(R.id.terms_and_conditions_i_agree_text_id);
		// Underlines the whole terms string with a custom CharacterStyle, spanning index 0 to its
		// length.
		Spannable agreeSpanText = Spannable.Factory.getInstance().newSpannable(this.getResources().getString(R.string.signup_terms_and_conditions));
		agreeSpanText.setSpan(new CharacterStyle() {
			@Override
			public void updateDrawState(TextPaint tp) {
				tp.setUnderlineText(true);
			}
		}, 0, agreeSpanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		termsAgreeText.setText(agreeSpanText);
		termsAgreeText.setMovementMethod(LinkMovementMethod.getInstance());
		termsAgreeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disables the text for 500 ms so a quick double tap cannot open the license
				// screen twice.
				if (termsAgreeText != null) {
					termsAgreeText.setEnabled(false);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (termsAgreeText != null) {
								termsAgreeText.setEnabled(true);
							}
						}
					}, 500);
				}
				// The "from" extra tells the license screen which activity opened it.
				Intent intent = new Intent(StorageServiceSignUpActivity.this, LicenseInfoActivity.class).putExtra("from", StorageServiceSignUpActivity.class.getSimpleName());
				startActivity(intent);
			}
		});

	}

	/**
	 * Sign-up success moves the flow into the sign-in phase. It builds a web-storage Device from
	 * the entered email and password with login pending, then saves it on the thread pool. The
	 * spinner stays up until one of the sign-in receivers reacts.
	 */
	private final BroadcastReceiver signUpSuccessReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DebugLog.logDebug(TAG, "Storage SignUp success result received: " + intent.getAction());

			signingUp = false;
			// Once signingIn is true, cancelSignUp removes this device instead of simply
			// finishing.
			signingIn = true;

			device = new Device(StorageServiceSignUpActivity.this);
			device.setWebStorageType(storageAccount.getSpName());
			device.setWebStorageUserId(email);
			device.setWebStoragePw(password);
			device.setTransportType(SlinkDeviceTransportType.WEB_STORAGE);
			device.setAliasName(storageAccount.getNameKey());
			// The pending flag marks that authentication for this device has not finished yet.
			// Each sign-in receiver clears it when its result arrives.
			device.setLoginPending(true);

			new AsyncTask<Device, Void, Void>() {
				@Override
				protected Void doInBackground(Device... devices) {
					final Device device = devices[0];
					if (logLevel.value() <= Log.INFO) {
						DebugLog.logInfo(TAG, "::doInBackground: adding: " + device);
					}
					device.save();
					return null;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, device);
		}
	};

	/**
	 * Maps the server's sign-up result to an error message, then resets the password fields and
	 * the terms checkbox so the next attempt starts from scratch.
	 */
	private final BroadcastReceiver signUpFailureReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			hideLoading();

			signingUp = false;
			signingIn = false;
			DebugLog.logDebug(TAG, "SignUp failure result received: " + intent.getAction());
			Bundle bundle = intent.getExtras();
			StorageGatewayHelper.SignupResults signupResult = (StorageGatewayHelper.SignupResults) bundle.getSerializable("SIGNUP_RESULT_KEY");
			// RESULT_OTHER_FAILURE and any result not listed here both show the general sign-in
			// error.
			switch (signupResult) {
				case RESULT_DUPLICATE_ID:
					errorState = ErrorState.USER_ALREADY_EXISTS;
					break;
				case RESULT_INVALID_EMAIL:
					errorState = ErrorState.INVALID_EMAIL;
					break;
				case RESULT_OTHER_FAILURE:
					errorState = ErrorState.GENERAL_SIGN_IN_ERROR;
					break;
				default:
					errorState = ErrorState.GENERAL_SIGN_IN_ERROR;
					break;
			}
			// Also clears termsAgreed, so the user must tick the terms box again before retrying.
			passwordField.setText(null);
			confirmPasswordField.setText(null);
			setPasswordHint();
			setConfirmPasswordHint();
			termsCheckBox.setChecked(false);
			termsAgreed = false;

			showError();
		}
	};

	private final BroadcastReceiver signInSuccessReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The -1 default means a broadcast without a device id matches only a device whose id
			// is itself -1. Broadcasts for other devices fall through untouched.
			if (intent != null && device != null && device.getId() == intent.getIntExtra("DEVICE_ID_EXTRA_KEY", -1)) {
				signingUp = false;
				signingIn = false;
				if (logLevel.value() <= Log.DEBUG) {
					DebugLog.logDebug(TAG, "SignIn authorization success result received: " + intent.getAction());
				}

				if (StorageServiceSignUpActivity.this.device != null) {
					StorageServiceSignUpActivity.this.device.setLoginPending(false);
				}

				hideLoading();


				final StorageProviderDatabase database = StorageProviderDatabase.getInstance(StorageServiceSignUpActivity.this);

				// The provider's logged-in state is stored before the screen closes or the dialog
				// is shown.
				storageAccount.setLoggedIn(true);
				database.saveProvider(storageAccount);

				// If StorageServiceSignUpActivity was started from another activity, let that
				// activity know that the signup succeeded.
				if (StorageServiceSignUpActivity.this.getCallingActivity() != null) {
					Intent resultIntent = new Intent();
					StorageServiceSignUpActivity.this.setResult(Activity.RESULT_OK, resultIntent);
				}

				// For "sugarsync" a dialog is shown instead of finishing. signInHandled allows one
				// dialog per activity instance even if the broadcast repeats. If state was already
				// saved, the dialog is skipped for this broadcast.
				if (storageAccount.getSpName().equals("sugarsync")) {
					if (!signInHandled) {
						if (!savingState) {
							DialogFragment newFragment = new StorageSignUpSuccessDialogFragment();
							Bundle args = new Bundle();
							args.putString("cloud_storage_type", storageAccount.getSpName());
							newFragment.setArguments(args);
							newFragment.show(getFragmentManager(), "dialog");
							signInHandled = true;
						}
					}
				} else{
					finish();
				}
			}
		}
	};

	/**
	 * Sign-in failure for this device still leads to the same dialog fragment as success for the
	 * one provider checked by name, and finishes the screen for any other provider. This path
	 * neither checks nor sets signInHandled.
	 */
	private final BroadcastReceiver signInFailureReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && device != null && device.getId() == intent.getIntExtra("DEVICE_ID_EXTRA_KEY", -1)) {
				if (logLevel.value() <= Log.DEBUG) {
					DebugLog.logDebug(TAG, "SignIn authorization failure result received: " + intent.getAction());
				}
				Bundle bundle = intent.getExtras();
				// The failure reason is only logged; what the user sees does not depend on it.
				CloudStorageSync.SignInFailure response = (CloudStorageSync.SignInFailure) bundle.getSerializable("com.bridatix.asp.sync.SIGNIN_ERROR_KEY");
				if (logLevel.value() <= Log.ERROR) {
					DebugLog.logError(TAG, "::LoginFailed because:" + response);
				}

				hideLoading();

				// The device is used here without a null check; the id match above already
				// required it to be non-null.
				device.setLoginPending(false);
				signingUp = false;
				signingIn = false;
				if (storageAccount.getSpName().equals("sugarsync")) {
					if (!savingState) {
						DialogFragment newFragment = new StorageSignUpSuccessDialogFragment();
						Bundle args = new Bundle();
						args.putString("cloud_storage_type", storageAccount.getSpName());
						newFragment.setArguments(args);
						newFragment.show(getFragmentManager(), "dialog");
					}
				} else {
					finish();
				}
			}
		}
	};

	/**
	 * An unknown authentication result for this device opens a modal notice. Its confirm button
	 * logs the provider out, removes the device and signs it out in the background, then closes
	 * the screen.
	 */
	private final BroadcastReceiver unknownAuthReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (logLevel.value() <= Log.DEBUG) {
				DebugLog.logDebug(TAG, "StorageServiceSignUpActivity RX broadcast: " + intent.getAction());
			}

			if (!dialogShowing) {
				// getInt returns 0 when the key is missing, so such a broadcast matches only a
				// device whose id is 0.
				final int deviceId = intent.getExtras().getInt("DEVICE_ID_EXTRA_KEY");
				if (device != null && deviceId == device.getId()) {
					device.setLoginPending(false);
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(StorageServiceSignUpActivity.this);
					alertDialog.setTitle(R.string.common_popup_notification);
					alertDialog.setMessage(getResources().getString(R.string.cloud_auth_unknown));
					// Not cancelable, so the confirm button is the only way out and the only path
					// that clears dialogShowing besides onDestroy.
					alertDialog.setCancelable(false);
					alertDialog.setNegativeButton(R.string.common_popup_confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							device.setLoginPending(false);
							StorageProviderDatabase database = StorageProviderDatabase.getInstance(StorageServiceSignUpActivity.this);
							storageAccount.setLoggedIn(false);

							database.saveProvider(storageAccount);
							device.remove();
							dialogShowing = false;
							// AsyncTask.execute runs the sign-out on the default serial executor,
							// away from the UI thread.
							AsyncTask.execute(new Runnable() {
								@Override
								public void run() {
									StorageSignInOutHelper signInOutHelper = new StorageSignInOutHelper(StorageServiceSignUpActivity.this);
									signInOutHelper.signOutOfStorageService(device);
								}
							});
							dialog.cancel();
							finish();
						}
					});


					// Both flags are set before show: the static one blocks further dialogs across
					// instances, and the instance one lets onDestroy clear it.
					dialogShowing = true;
					showsDialog = true;
					AlertDialog alert = alertDialog.create();
					alert.show();
				}
			}
		}
	};

	/**
	 * Each result action goes to exactly one receiver. All five are removed in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LocalBroadcastManager.getInstance(this).registerReceiver(signUpSuccessReceiver, new IntentFilter("com.bridatix.asp.sync.CLOUD_SIGNUP_SUCCESS"));
		LocalBroadcastManager.getInstance(this).registerReceiver(signUpFailureReceiver, new IntentFilter("com.bridatix.asp.sync.CLOUD_SIGNUP_FAILED"));
		LocalBroadcastManager.getInstance(this).registerReceiver(signInSuccessReceiver, new IntentFilter("com.bridatix.asp.sync.CLOUD_AUTHENTICATION_SUCCESS"));
		LocalBroadcastManager.getInstance(this).registerReceiver(signInFailureReceiver, new IntentFilter("com.bridatix.asp.sync.CLOUD_AUTHENTICATION_FAILURE"));
		LocalBroadcastManager.getInstance(this).registerReceiver(unknownAuthReceiver, new IntentFilter("com.bridatix.asp.sync.CLOUD_AUTHENTICATION_UNKNOWN"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Once resumed, fragment transactions are allowed again, so the success dialog may be
		// shown.
		savingState = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// The catch also covers the case where no view has focus, because getCurrentFocus then
			// returns null and getWindowToken throws.
			if (softInputShown && inputMethodManager != null) {
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Must remove exactly the five receivers registered in onStart; each unregister matches a
		// register there.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(signUpSuccessReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(signUpFailureReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(signInSuccessReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(signInFailureReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(unknownAuthReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static flag only if this instance raised the dialog, so a screen being
		// destroyed does not unblock another instance's open dialog.
		if (showsDialog) {
			dialogShowing = false;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Calls only the parent, so handled configuration changes leave the form, its errors and
		// its spinner as they are.
		super.onConfigurationChanged(newConfig);
		//do nothing
	}

	/**
	 * Password and confirm fields share the same required-field hint string.
	 */
	private void setPasswordHint() {
		passwordField.setHint(getResources().getString(R.string.joinsugar_required));
	}

	private void setEmailHint() {
		emailField.setHint(getResources().getString(R.string.signup_email_hint));
	}

	private void setConfirmPasswordHint() {
		confirmPasswordField.setHint(getResources().getString(R.string.joinsugar_required));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Set before the bundle is filled, so a result broadcast arriving after this point does
		// not try to show the dialog fragment.
		savingState = true;

		outState.putSerializable("error_state", errorState);
		outState.putBoolean("checkbox_state", termsAgreed);
		outState.putBoolean("signing_in", signingIn);
		outState.putBoolean("signing_up", signingUp);
		outState.putBoolean("spinner_state", spinnerShowing);
	}


	/**
	 * Makes the one view for the current state visible and hides none; the click handlers call
	 * hideErrors first. NO_ERROR matches no branch and leaves everything as it is.
	 */
	private void showError() {

		if (errorState == ErrorState.NO_EMAIL_ENTERED) {
			emailRequiredError.setVisibility(View.VISIBLE);

		} else if (errorState == ErrorState.USER_ALREADY_EXISTS) {
			userExistsError.setVisibility(View.VISIBLE);

		} else if (errorState == ErrorState.GENERAL_SIGN_IN_ERROR) {
			generalSignInError.setVisibility(View.VISIBLE);

		} else if (errorState == ErrorState.INVALID_EMAIL) {
			invalidEmailError.setVisibility(View.VISIBLE);

		} else if (errorState == ErrorState.INVALID_EMAIL_DOMAIN) {
			invalidDomainError.setVisibility(View.VISIBLE);

		} else if (errorState == ErrorState.ACCT_NOT_ACTIVATED) {
			notActivatedError.setVisibility(View.VISIBLE);

		} else if (errorState == ErrorState.ACCT_ALREADY_REGISTERED) {
			alreadyRegisteredError.setVisibility(View.VISIBLE);

		} else if (errorState == ErrorState.NO_PASSWORD) {
			passwordRequiredError.setVisibility(View.VISIBLE);

		} else if (errorState == ErrorState.INVALID_PW) {
			passwordFormatError.setVisibility(View.VISIBLE);

		} else if (errorState == ErrorState.PW_NOT_MATCHED) {
			passwordsNotMatchedError.setVisibility(View.VISIBLE);

		} else if (errorState == ErrorState.TERMS_NOT_AGREED) {
			termsNotAgreedError.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Hides all eleven error views, one for each ErrorState value other than NO_ERROR.
	 */
	private void hideErrors() {
		emailRequiredError.setVisibility(View.GONE);
		userExistsError.setVisibility(View.GONE);
		generalSignInError.setVisibility(View.GONE);
		invalidEmailError.setVisibility(View.GONE);
		invalidDomainError.setVisibility(View.GONE);
		notActivatedError.setVisibility(View.GONE);
		alreadyRegisteredError.setVisibility(View.GONE);
		passwordRequiredError.setVisibility(View.GONE);
		passwordFormatError.setVisibility(View.GONE);
		passwordsNotMatchedError.setVisibility(View.GONE);
		termsNotAgreedError.setVisibility(View.GONE);
	}

	/**
	 * Hides the keyboard for each of the three fields' window tokens and hides their cursors. The
	 * touch and editor listeners turn the cursors back on.
	 */
	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);

		inputManager.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
		inputManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
		inputManager.hideSoftInputFromWindow(confirmPasswordField.getWindowToken(), 0);

		emailField.setCursorVisible(false);
		passwordField.setCursorVisible(false);
		confirmPasswordField.setCursorVisible(false);
	}

	/**
	 * On tablet layouts it also blocks outside-touch dismissal and disables the sign-up button, so
	 * the dialog cannot be closed or submitted again while a request is running.
	 */
	private void showLoading() {
		findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
		spinnerShowing = true;
		if (ServiceRegistry.getService(ASPApplication.class).isTabletLayout()) {
			setFinishOnTouchOutside(false);
			findViewById(R.id.signup_button).setEnabled(false);
		}
	}

	/**
	 * Undoes showLoading. The tablet checks must stay matched, since the signup_button id exists
	 * only in the tablet layout.
	 */
	private void hideLoading() {
		findViewById(R.id.loading_layout).setVisibility(View.GONE);
		spinnerShowing = false;
		if (ServiceRegistry.getService(ASPApplication.class).isTabletLayout()) {
			setFinishOnTouchOutside(true);
			findViewById(R.id.signup_button).setEnabled(true);
		}
	}


	/**
	 * Part of the delegate interface; this screen has nothing to sync.
	 */
	@Override
	public void requestSync() {
		// do nothing
	}

	/**
	 * Delegate callback used by the sync object. It sends the intent in-process, so it reaches
	 * this activity's receivers only while they are registered between onStart and onStop.
	 */
	@Override
	public void sendBroadcastMessage(Intent intent) {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		if (localBroadcastManager != null) {
			DebugLog.logDebug(TAG, "CloudStroage SendBroadcast: [" + intent.getAction() + "]");
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean keyConsumed = false;
		switch (keyCode) {
			// Back goes through cancelSignUp so that, after sign-up has succeeded, the saved
			// device is removed instead of being left behind.
			case KeyEvent.KEYCODE_BACK:

				cancelSignUp();

				keyConsumed = true;
				break;
		}
		if (!keyConsumed) {
			keyConsumed = super.onKeyDown(keyCode, event);
		}

		return keyConsumed;
	}

	/**
	 * Before sign-up succeeds it only closes the keyboard and finishes. Afterwards it resets the
	 * device's sync, deletes the device in the background and finishes once that is done. If
	 * signingIn is true while device is still null, it does nothing.
	 */
	private void cancelSignUp() {
		if (!signingIn) {
			hideKeyboard();
			finish();
		} else {
			if (device != null) {
				CloudStorageSync sync = device.getCloudStorageSync();
				if (sync != null) {
					sync.reset();
				}

				// The current device is captured in a final local, so the background task deletes
				// the device that existed at the moment of cancelling.
				final Device deviceToDelete = device;
				AsyncTask<Void, Void, Void> addDeviceTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... voids) {
						deviceToDelete.remove();
						return null;
					}

					@Override
					protected void onPostExecute(final Void result) {
						hideLoading();
						finish();
					}

					@Override
					protected void onCancelled() {
						hideLoading();
						finish();
					}
				};
				addDeviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The 100 ms delay gives the window time to settle before the keyboard is requested for
		// the focused view.
		if (hasFocus && softInputShown) {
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
		// Navigation keys, as UiUtils defines them, are swallowed here before any view sees them;
		// all other keys go through the normal dispatch.
		return (UiUtils.isNavigationKey(event)) ? true : super.dispatchKeyEvent(event);
	}
}
