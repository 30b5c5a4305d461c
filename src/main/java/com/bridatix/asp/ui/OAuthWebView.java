/*
 * Hosts a provider sign-in page in a WebView that is built in code and reused across configuration
 * changes. A static starter or an intent factory passes the device id, start URI, clear-cache flag
 * and an optional callback IntentFilter. The WebView client watches each navigation for a URL that
 * matches the filter. On a match it broadcasts that URL locally with the device id, marks the
 * device's storage provider logged in and finishes; denial URLs just finish. Back walks WebView
 * history first. For a device that is not signed in, it then signs out in the background and
 * finishes once a device-list broadcast shows the device gone.
 */
package com.bridatix.asp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.FrameLayout;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.services.StorageProviderDatabase;
import com.bridatix.asp.services.StorageProviderInfo;
import com.samsung.android.sdk.samsunglink.R;
import com.sec.pcw.util.DebugLog;

import java.net.URISyntaxException;

/**
 * This activity provides a very simple Webview for logging into a storage provider.
 * 
 */
public class OAuthWebView extends Activity {

	/**
	 * Each log call compares this level's value with an android.util.Log priority, so a lower
	 * value lets more messages through.
	 */
	private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

	private WebView webView;
	private FrameLayout webContainer;

	/**
	 * Static and shared by all instances. startOauthWebView sets it and ignores calls while it is
	 * true; only onStop clears it.
	 */
	private static boolean launching = false;
	/**
	 * Kept on the instance, so after a configuration change setUpWebView can restore the right
	 * state of the loading indicator.
	 */
	private boolean pageLoaded = false;
	/**
	 * Set on the background thread in onBackPressed and read by deviceListReceiver to decide
	 * whether to finish.
	 */
	private boolean abortingSignIn = false;
	private IntentFilter callbackFilter;
	private int deviceId;

	/**
	 * Uses the application context, so FLAG_ACTIVITY_NEW_TASK is needed to start an activity from
	 * outside an activity context. Only the four known extras are copied.
	 */
	public static final void startOauthWebView(final Intent storageServiceLaunchIntent) {
		if (!launching) {
			launching = true;
			ASPApplication context = ServiceRegistry.getService(ASPApplication.class);
			Intent startIntent = new Intent(context, OAuthWebView.class);

			Bundle extras = storageServiceLaunchIntent.getExtras();
			int deviceId = extras.getInt("DEVICE_ID_EXTRA_KEY");
			String oauthUri = extras.getString("OAUTH1_URI");
			boolean clearCache = extras.getBoolean("OAUTH1_CLEAR_CACHE", false);

			if (logLevel.value() <= Log.INFO) {
				DebugLog.logInfo("mfl_OAuthWebView", "::startOauthWebView:OAuthWebPage: " + withoutQuery(oauthUri));
			}
			// May be null; setUpWebView then builds a default filter.
			Parcelable callbackFilter = storageServiceLaunchIntent.getParcelableExtra("OAUTH1_CALLBACK_FILTER");
			startIntent.putExtra("DEVICE_ID_EXTRA_KEY", deviceId);
			startIntent.putExtra("OAUTH1_URI", oauthUri);
			startIntent.putExtra("OAUTH1_CLEAR_CACHE", clearCache);
			startIntent.putExtra("OAUTH1_CALLBACK_FILTER", callbackFilter);
			startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(startIntent);
		}
	}

	/**
	 * Unlike startOauthWebView, this copies every extra, adds SINGLE_TOP, leaves the launching
	 * flag alone and leaves starting the intent to the caller.
	 */
	public static final Intent createOauthWebViewIntent(final Context context, final Intent storageServiceLaunchIntent) {
		if (logLevel.value() <= Log.INFO) {
			DebugLog.logInfo("mfl_OAuthWebView",
					"::startOauthWebView:OAuthWebPage: " + withoutQuery(storageServiceLaunchIntent.getStringExtra("OAUTH1_URI")));
		}
		Intent startIntent = new Intent(context, OAuthWebView.class);
		startIntent.putExtras(storageServiceLaunchIntent);
		startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return startIntent;
	}

	/** Drops the query part of a URL so that tokens in it do not reach the log. */
	private static String withoutQuery(final String url) {
		// Example: "a/b?c=1" becomes "a/b"; a URL with no '?' is returned unchanged.
		if (url == null) {
			return null;
		}
		int queryStart = url.indexOf('?');
		return queryStart < 0 ? url : url.substring(0, queryStart);
	}

	/** {@inheritDoc} */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Orientation is locked: landscape for the tablet layout, portrait otherwise.
		if (ServiceRegistry.getService(ASPApplication.class).isTabletLayout()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.oauth_webveiw);
		showLoading();

		setUpWebView();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView() {
		// The container is looked up again on every call because onConfigurationChanged sets a new
		// content view. The WebView is created only once, so on later calls the existing view,
		// page included, moves into the new container.
		webContainer = (FrameLayout) findViewById(R.id.webViewPlaceholder);
		if (webView == null) {
			webView = new WebView(this);
			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setLoadWithOverviewMode(true);
			settings.setUseWideViewPort(true);
			settings.setSavePassword(false);
			webView.setInitialScale(1);
			// Cache is disabled only on API levels above JELLY_BEAN_MR2.
			if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
				settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			}

			// the loading indicator stays up until onPageFinished is called
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageFinished(final WebView view, final String url) {
					hideLoading();
					pageLoaded = true;
					if (logLevel.value() <= Log.DEBUG) {
						DebugLog.logDebug("mfl_OAuthWebView", "::onPageFinished:oauth load finished.");
					}
				};

				@Override
				public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					if (logLevel.value() <= Log.DEBUG) {
						DebugLog.logDebug("mfl_OAuthWebView", "::onPageStarted:" + withoutQuery(url));
					}

					showLoading();
					pageLoaded = false;
				}

				@Override
				public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
					if (logLevel.value() <= Log.ERROR) {
						DebugLog.logError("mfl_OAuthWebView", "::onReceivedError:oauth page load error: " + errorCode + ": " + description);
					}
				}

				@Override
				@SuppressWarnings("synthetic-access")
				public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
					if (logLevel.value() <= Log.ERROR) {
						DebugLog.logError("mfl_OAuthWebView", "::shouldOverrideUrlLoading:" + withoutQuery(url));
					}
					try {
						// parseUri with flags 0 turns a plain URL into a VIEW intent carrying that
						// URI, so the filter can test its action and scheme. A negative match
						// means no match.
						Intent intentMatchingUri = Intent.parseUri(url, 0);
						int match = callbackFilter.match(getContentResolver(), intentMatchingUri, true, "mfl_OAuthWebView");
						if (match >= 0) {
							// Denial is detected by substring anywhere in the URL.
							if (url.contains("not_approved=true") || url.contains("error=access_denied")) {
								// access was not granted
								finish();
							} else {
								// The full callback URL and the device id go out as a local
								// broadcast for whoever completes the token exchange.
								LocalBroadcastManager.getInstance(OAuthWebView.this).sendBroadcast(
										new Intent("com.bridatix.asp.sync.CLOUD_OAUTH1_RESPONSE")
												.putExtra("DEVICE_ID_EXTRA_KEY", deviceId)
												.putExtra("OAUTH1_RESPONSE_URI", url));

								Device device = DeviceDataModel.getInstance().getDeviceById(getDeviceId());
								if (device != null) {
									StorageProviderDatabase db = StorageProviderDatabase.getInstance(OAuthWebView.this);
									// The provider record is found by the device's web storage
									// type, then flagged logged in and saved.
									StorageProviderInfo spInfo = db.findBySpName(device.getWebStorageType());
									DebugLog.logError("loading", "selectedStorageService.getJarName() : " + spInfo.getJarname());
									spInfo.setLoggedIn(true);
									db.saveProvider(spInfo);
								}

								finish();
							}

							// Returning true keeps the callback URL from ever loading in the
							// WebView.
							return true;
						} else {
							// This non-matching callback URL, carrying both oauth_token and
							// oauth_verifier, is broadcast as well, but the activity stays open
							// and the URL is not loaded.
							if (url.contains("allshareplay.com/storage/oAuthPcLogin.do") && url.contains("&oauth_token=") && url.contains("&oauth_verifier=")) {
								LocalBroadcastManager.getInstance(OAuthWebView.this).sendBroadcast(
										new Intent("com.bridatix.asp.sync.CLOUD_OAUTH1_RESPONSE")
												.putExtra("DEVICE_ID_EXTRA_KEY", deviceId)
												.putExtra("OAUTH1_RESPONSE_URI", url));
							} else if (url.startsWith("market://")) {
								final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								view.getContext().startActivity(intent);
								return true;
							} else {
								view.loadUrl(url);
							}
						}
					} catch (URISyntaxException e) {
						// A URL that cannot be parsed is logged and loaded anyway.
						DebugLog.logError("mfl_OAuthWebView", "exception parsing url", e);
						view.loadUrl(url);
					}
					return true;
				}
			});

			Intent intent = getIntent();
			// The device id defaults to 0 when the extra is absent; it is used for broadcasts and
			// device lookups.
			deviceId = intent.getIntExtra("DEVICE_ID_EXTRA_KEY", 0);
			String uriString = intent.getStringExtra("OAUTH1_URI");
			callbackFilter = intent.getParcelableExtra("OAUTH1_CALLBACK_FILTER");
			// The default filter matches VIEW intents with the aspoauth scheme.
			if (callbackFilter == null) {
				callbackFilter = new IntentFilter();
				callbackFilter.addAction(Intent.ACTION_VIEW);
				callbackFilter.addDataScheme("aspoauth");
			}

			if (intent.getBooleanExtra("OAUTH1_CLEAR_CACHE", false) && webView != null) {
				// Clears the cache, all cookies, form data, HTTP auth and saved passwords. Any
				// failure is logged and ignored so the page still loads.
				try {

					webView.clearCache(true);
					CookieManager.getInstance().removeAllCookie();
					WebViewDatabase webViewDb = WebViewDatabase.getInstance(this);
					webViewDb.clearFormData();
					webViewDb.clearHttpAuthUsernamePassword();
					webViewDb.clearUsernamePassword();
				} catch (Exception e) {
					if (logLevel.value() <= Log.DEBUG) {
						DebugLog.logDebug("mfl_OAuthWebView", "Trouble clearing webview persistent data", e);
					}
				}
			}

			if (logLevel.value() <= Log.ERROR) {
				DebugLog.logError("mfl_OAuthWebView", "::onCreate:LoadURI: " + withoutQuery(uriString));
			}

			// Loading happens after the client is set, so the client also sees the first
			// navigation.
			webView.loadUrl(uriString);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// The view is attached on every call, both on first setup and after a configuration
		// change.
		webContainer.addView(webView);

		if (pageLoaded) {
			hideLoading();
		} else {
			showLoading();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/** {@inheritDoc} */
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/** {@inheritDoc} */
	@Override
	protected void onStart() {
		super.onStart();

		// Registered in onStart and unregistered in onStop, so only a visible activity reacts to
		// device-list changes.
		LocalBroadcastManager.getInstance(OAuthWebView.this).registerReceiver(deviceListReceiver,
				new IntentFilter("com.bridatix.asp.DataModel.DEVICE_LIST_CHANGE"));
	}

	/** {@inheritDoc} */
	@Override
	protected void onStop() {
		super.onStop();

		LocalBroadcastManager.getInstance(OAuthWebView.this).unregisterReceiver(deviceListReceiver);

		hideLoading();
		// Clearing the flag here lets startOauthWebView launch again once this screen is no longer
		// visible.
		launching = false;
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		if (webView != null) {
			// The view must leave its old parent before the layout is replaced; a View with a
			// parent cannot be added to a second container.
			webContainer.removeView(webView);
		}
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.oauth_webveiw);
		setUpWebView();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// WebView history goes into the bundle next to the abort flag and the device id.
		webView.saveState(outState);
		outState.putBoolean("aborting_signin", abortingSignIn);
		outState.putInt("save_instance_device_id", deviceId);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		webView.restoreState(savedInstanceState);
		savedInstanceState.getBoolean("aborting_signin");
		savedInstanceState.getInt("save_instance_device_id");
	}

	public final int getDeviceId() {
		return deviceId;
	}

	private final BroadcastReceiver deviceListReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			// This acts only while a back-initiated abort is pending, and finishes once the device
			// has left the data model.
			if (abortingSignIn) {
				final DeviceDataModel dataModel = DeviceDataModel.getInstance();
				if (dataModel.getDeviceById(deviceId) == null) {
					abortingSignIn = false;
					hideLoading();
					finish();
				}
			}
		}
	};

	private void showLoading() {
		findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
	}

	private void hideLoading() {
		findViewById(R.id.loading_layout).setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			// The loading indicator stays up until deviceListReceiver finishes the activity.
			showLoading();
			final Device storageDevice = DeviceDataModel.getInstance().getDeviceById(deviceId);
			// Applies only to a known device that is not signed in. The login-pending flag is
			// cleared on the UI thread, and sign-out runs on AsyncTask's executor.
			if (storageDevice != null && !storageDevice.isWebStorageSignedIn()) {
				storageDevice.setLoginPending(false);
				AsyncTask.execute(new Runnable() {
					@Override
					public void run() {
						StorageSignInOutHelper signInOutHelper = new StorageSignInOutHelper(OAuthWebView.this);
						Device storageDevice = DeviceDataModel.getInstance().getDeviceById(deviceId);
						if(storageDevice != null){
							// The flag is set before sign-out, so a device-list broadcast caused
							// by the sign-out is acted on.
							abortingSignIn = true;
							signInOutHelper.signOutOfStorageService(storageDevice);	
						}
					}
				});

			} else {
				// For a signed-in or unknown device, back behaves normally.
				super.onBackPressed();
			}
		}
	}
}
