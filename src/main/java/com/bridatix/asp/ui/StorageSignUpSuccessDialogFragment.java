/*
 * Shows a welcome dialog after a storage sign-up. It loads a language-specific offer page into an
 * embedded WebView and shows a loading indicator while pages load. It offers Skip and Download
 * buttons. Skip, Download and cancelling the dialog each dismiss it and also finish the host
 * activity, so the dialog ends the whole screen.
 */
package com.bridatix.asp.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.bridatix.asp.services.StorageProviderDatabase;
import com.bridatix.asp.services.StorageProviderInfo;
import com.samsung.android.sdk.samsunglink.R;

import java.util.Locale;

public class StorageSignUpSuccessDialogFragment extends DialogFragment {
    /**
     * Kept as a field so the WebView client below can show and hide the loading layout; it is set
     * in onCreateDialog before any page load starts.
     */
    View contentView = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with an arguments bundle, since getArguments() is
        // dereferenced directly.
        String webStorageType = getArguments().getString("cloud_storage_type");

        // Captured only by the Download listener.
        final StorageProviderInfo providerInfo =
                StorageProviderDatabase.getInstance(getActivity()).findBySpName(webStorageType);

        this.contentView = View.inflate(getActivity(), R.layout.storage_signup_success_dialog, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.storage_signup_welcome_title);
        builder.setView(contentView);

        WebView webView = (WebView) contentView.findViewById(R.id.storage_success_webview_id);
        webView.setWebViewClient(new SignUpSuccessWebViewClient());
        String url = "http://www.sugarsync.com/offers/samsungmobile/index_LANG.html";
        final String LANG = "LANG";
        // Lower-cased with Locale.US so the comparisons below do not depend on the default
        // locale's casing rules.
        final String language = Locale.getDefault().getLanguage().toLowerCase(Locale.US);
        // Nine languages are matched. For "fr" the placeholder is replaced, so the page name ends
        // in "_fr". Japanese maps to "jp" instead of "ja". English, and every language not listed,
        // drop "_LANG" entirely and load the default page.
        if (language.equals("es") || language.equals("de") || language.equals("ja") || language.equals("zh") || language.equals("fr") || language.equals("it") || language.equals("ko") || language.equals("ru") || language.equals("en")) {
            if (language.equals("en")) {
                url = url.replace("_" + LANG, "");
            } else {
                url = url.replace(LANG, language.equals("ja") ? "jp" : language);
            }
        } else {
            // use the default url
            url = url.replace("_" + LANG, "");
        }

        webView.loadUrl(url);

        Button skipButton = (Button) this.contentView.findViewById(R.id.storage_service_signup_skip_btn_id);
        Button downloadButton = (Button) this.contentView.findViewById(R.id.storage_service_signup_download_btn_id);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the dialog also finishes the activity that hosts it.
                StorageSignUpSuccessDialogFragment.this.dismiss();
                StorageSignUpSuccessDialogFragment.this.getActivity().finish();
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StorageProviderInfo selectedProvider = providerInfo;
                // Starts the download before the dialog and activity are closed.
                new StorageServiceDownloadHelper(StorageSignUpSuccessDialogFragment.this.getActivity()).startDownload();
                StorageSignUpSuccessDialogFragment.this.dismiss();
                StorageSignUpSuccessDialogFragment.this.getActivity().finish();
            }
        });


        return builder.create();
    }

    /**
     * Back or an outside touch ends the host activity the same way the buttons do.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        this.dismiss();
        this.getActivity().finish();
    }

    /**
     * Keeps navigation inside the embedded view and drives the loading indicator.
     */
    public class SignUpSuccessWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps followed links in this WebView instead
            // of handing them to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Shown at each page start and hidden again in onPageFinished, so it also covers pages
            // reached through links.
            contentView.findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            contentView.findViewById(R.id.loading_layout).setVisibility(View.GONE);
        }
    }
}
