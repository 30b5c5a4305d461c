/*
 * Starts adding a web storage account. On first creation it checks the network, then either opens
 * a sign-in dialog fragment for a requested storage type or a provider chooser, or shows an
 * information dialog. Fragment callbacks either start activities with request codes 2201 or 2202,
 * or finish. Every one of those results, and the date settings result 2200, finishes the activity.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bridatix.asp.services.StorageProviderDatabase;
import com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import com.bridatix.asp.ui.dialog.BasicDialogs;
import com.bridatix.asp.ui.dialog.ResultListener;
import com.bridatix.asp.util.NetworkUtil;
import com.samsung.android.sdk.samsunglink.R;

public class AddWebStorageActivity extends Activity implements StorageSignInSettingDialogFragment.StorageSignInDialogFragListener, ResultListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after recreation the fragment manager restores any shown dialog.
        if (savedInstanceState == null) {
        	if (!NetworkUtil.isNetworkConnected()) {
        		BasicDialogs.showWithRequestCode(getFragmentManager(), 0, R.string.common_no_network);
        	} else {
	        	Intent mIntent = getIntent();
	        	String storageType = mIntent.getStringExtra("com.samsung.android.sdk.samsunglink.SlinkStorageUtils.EXTRA_STORAGE_TYPE");
	        	boolean theme = mIntent.getBooleanExtra("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", false);
	        	boolean isAutoUploadOn = mIntent.getBooleanExtra("com.samsung.android.sdk.samsunglink.SlinkStorageUtils.IS_AUTOUPLOAD_EXTRA_KEY", false);
	        	// A requested storage type opens the sign-in dialog for that type; the auto-upload
	        	// flag is passed, through a separate overload, only when it is true.
	        	if (null != storageType) {
	        		if(!isAutoUploadOn){
	        			StorageSignInSettingDialogFragment.newInstance(storageType, theme).show(getFragmentManager(), "dialog");
	        		}else{
	        			StorageSignInSettingDialogFragment.newInstance(storageType, theme, isAutoUploadOn).show(getFragmentManager(), "dialog");
	        		}
	        	} else {
	        		StorageTypeHelper storageTypeHelper = StorageTypeHelper.getInstance(this);
	        		StorageProviderDatabase storageProviderDatabase = StorageProviderDatabase.getInstance(this);
	        		boolean hasDatabase = storageProviderDatabase.hasVisibleProviders();
	                // Visible providers with one still unassociated open the chooser. Visible
	                // providers, an initialized list and none unassociated lead to one of two
	                // dialogs, depending on whether a web storage device exists. Any other state
	                // shows the storage_cloud_soon message.
	                if (hasDatabase && storageTypeHelper.hasUnassociatedProvider()) {
	                	if(!isAutoUploadOn){
	        				StorageSignInSettingDialogFragment.newInstance(theme).show(getFragmentManager(), "dialog");
	        			}else{
	        				StorageSignInSettingDialogFragment.newInstance(theme, isAutoUploadOn).show(getFragmentManager(), "dialog");
	        			}
	                } else if (hasDatabase && storageTypeHelper.isProviderListInitialized() && !storageTypeHelper.hasUnassociatedProvider()) {
	                	if (StorageTypeHelper.hasWebStorageDevice()) {
	                		BasicDialogs.showWithRequestCode(getFragmentManager(), 0, R.string.no_additional_storages_available);
	                	} else {
	                		BasicDialogBuilder dialogBuilder = new BasicDialogBuilder();
							dialogBuilder.setTitleId(R.string.common_popup_notification).setMessageId(R.string.d2s_token_err_msg).setNegativeButtonId(R.string.common_popup_cancel).setPositiveButtonId(R.string.app_menu_settings);
							// The message id is the request code and its decimal string is the
							// tag; onDialogResult matches on that id.
							dialogBuilder.showForResult(AddWebStorageActivity.this, R.string.d2s_token_err_msg, String.valueOf(R.string.d2s_token_err_msg));
	                	}
	                } else {
	                	BasicDialogs.showWithRequestCode(getFragmentManager(), 0, R.string.storage_cloud_soon);
	                }
	        	}
        	}
			
		}
		
	}

	@Override
	public final void onDialogResult(int requestCode, int resultCode, Bundle data) {
		if (requestCode == R.string.d2s_token_err_msg) {
			// The positive button opens the system date settings with request code 2200; any other
			// answer finishes.
			if (resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
				startActivityForResult(intent, 2200);
			}else{
	        	finish();
	        }
		}	        
	}

	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes 2200, 2201 and 2202 each finish the activity whatever the result code.
		switch (requestCode) {
		case 2200:
			finish();
			break;
		case 2201:
			finish();
			break;
		case 2202:
			finish();
		}
	}

	@Override
	public final void onSignInCanceled() {
		finish();
	}

	@Override
	public final void onSignInFinished() {
		finish();
	}

	@Override
	public final void onStartSignInActivity(Intent signInIntent) {
		startActivityForResult(signInIntent, 2202);
	}

	@Override
	public final void onOAuthBrowserRequested(Intent oAuthIntent) {
		startActivityForResult(oAuthIntent, 2201);
	}

	@Override
	public final void onSignInDismissed() {
		finish();
	}
}
