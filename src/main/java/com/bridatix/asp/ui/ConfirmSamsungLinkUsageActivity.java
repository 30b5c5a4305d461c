/*
 * Shows a sign-in confirmation dialog over a transparent activity and turns the user's answer into
 * this activity's result. The dialog is built only when there is no saved state, so a recreated
 * activity does not build a second one.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.os.Bundle;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import com.bridatix.asp.ui.dialog.ResultListener;
import com.samsung.android.sdk.samsunglink.R;

public class ConfirmSamsungLinkUsageActivity extends Activity implements ResultListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flag picks one of the two transparent themes, set after super.onCreate and before
		// the dialog is shown.
		if (ASPApplication.notificationOverride) {
			// apply the transparent theme
			setTheme(R.style.SLPF_Theme_Transparent_Light);
		}
		else
		{
			setTheme(R.style.SLPF_Theme_Transparent);	
		}
		
		if(savedInstanceState == null)
		{
			BasicDialogBuilder builder = new BasicDialogBuilder();
			builder.clearTitle()
				.setSigninConfirmationView()
				.setPositiveButtonId(R.string.common_popup_confirm)
				.setNegativeButtonId(R.string.common_popup_cancel)
				.showForResult(this, R.string.external_signin_prompt, String.valueOf(R.string.external_signin_prompt));
		}
	}

	@Override
	public final void onDialogResult(int requestCode, int resultCode, Bundle data) {
		// The prompt's string id is the request code as well, matching the id passed to
		// showForResult. OK becomes RESULT_OK and any other answer becomes RESULT_CANCELED.
		if(requestCode == R.string.external_signin_prompt)
		{
			setResult(resultCode == Activity.RESULT_OK ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
			finish();
		}
	}
	
	
}
