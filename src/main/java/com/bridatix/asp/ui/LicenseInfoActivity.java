/*
 * Shows a WebView screen whose up arrow closes it. When the "from" extra names the storage sign-up
 * activity, it instead hands a fixed terms page to an external viewer and finishes at once. Its
 * WebView client sends mailto links to a mail app, keeps other links inside the view, and shows a
 * loading layout from page start to page finish. Back steps through WebView history before leaving
 * the screen.
 */
package com.bridatix.asp.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.samsung.android.sdk.samsunglink.R;
import com.sec.pcw.util.DebugLog;

public class LicenseInfoActivity extends Activity {
	private WebView webView;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById here and in the client callbacks, which look
		// up loading_layout in it.
		setContentView(R.layout.license_info);
		setTitle(R.string.setting_right2);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Shows the up arrow without the home icon; onOptionsItemSelected finishes on
		// android.R.id.home.
		actionBar.setDisplayShowHomeEnabled(false);

		webView = (WebView) this.findViewById(R.id.licenseInfoWebView);
		LicenseWebViewClient webViewClient = new LicenseWebViewClient();
		webView.setWebViewClient(webViewClient);

		WebSettings settings = webView.getSettings();
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

		// The extra holds the caller's simple class name. Null or any other name falls through to
		// the debug log and keeps this screen.
		String calledFromClass = getIntent().getStringExtra("from");
		if (calledFromClass != null) {
			if (calledFromClass.equals(StorageServiceSignUpActivity.class.getSimpleName())) {
				String url = "https://sugarsync.com/terms.html";
				Uri uri = Uri.parse(url);
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
				// Finishing before returning stops this empty screen from staying behind the
				// external viewer. The return also skips the log line.
				finish();
				return;
			}
		}
		DebugLog.logDebug("mfl_LicenseInfoActivity", "Calling activity not found");

	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean rtn = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			rtn = super.onOptionsItemSelected(item);
		}
		return rtn;
	}

	public class LicenseWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// check if this is a mailto link
			if (url.startsWith("mailto:")) {
				// ACTION_SENDTO with the mailto URI opens a mail composer, and the reload redraws
				// the current page.
				Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				startActivity(i);
				view.reload(); // to reload the webview
			} else {
				view.loadUrl(url);
			}
			// Returning true tells WebView not to load the URL itself; each branch has already
			// handled it.
			return true;
		}

		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
		};

		@Override
		public void onPageFinished(final WebView view, final String url) {
			super.onPageFinished(view, url);
			findViewById(R.id.loading_layout).setVisibility(View.GONE);
		};
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
