/*
 * Shows a transfer-status screen whose theme and layout depend on the launch intent's extras. In
 * the UI-app mode, which the auto-upload flag also forces, it builds two tabs. Both tabs host the
 * same list fragment and differ only in an autoUpload argument. It then styles the tabs and picks
 * the starting tab. Otherwise it inflates a single fixed layout. The selected tab tag is saved
 * under "current_tab" and read back on recreation. Up navigation simply finishes the activity.
 */
package com.bridatix.asp.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v13.app.FragmentTabHost;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.common.util.IntentHelper;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.R;
import com.sec.pcw.util.DebugLog;

public class FileTransferListActivity extends FragmentActivity{
	/**
	 * Assigned only in UI-app mode and otherwise stays null, which is why onSaveInstanceState and
	 * styleTabs check it before use.
	 */
	private FragmentTabHost tabHost = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		DebugLog.logDebug("mfl_FileTransferListActivity", "Intent : " + IntentHelper.intentToString(intent));

		boolean isUiApp = intent.getBooleanExtra("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", false);
		boolean isAutoUpload = intent.getBooleanExtra("isAutoUpload", false);
		
		// The auto-save tab exists only in the tabbed UI-app layout, so an auto-upload launch must
		// take that path.
		if (isAutoUpload) isUiApp = true;
		if(isUiApp){
			// When statusBarOpenFlag is null the window flags are left untouched.
			if (ASPApplication.statusBarOpenFlag != null) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
				WindowManager.LayoutParams attr = getWindow().getAttributes();
				// XOR flips the flag's bits rather than setting them: a bit already present in
				// privateFlags is cleared, and a missing one is added.
				attr.privateFlags = attr.privateFlags ^ ASPApplication.statusBarOpenFlag;
				getWindow().setAttributes(attr);
			}
			// The theme is chosen here, before setContentView below, so the inflated layout picks
			// it up.
			setTheme(R.style.ASP_Theme);
		} else {
			if (ASPApplication.notificationOverride) {
				setTheme(R.style.SLPF_Theme_Light);
			} else {
				setTheme(R.style.SLPF_Theme);
			}
		}
		
    	// Activity title bar
    	setTitle(R.string.option_transfer_status);
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		UiUtils.adjustUpButtonMargin(this);
		
		if(isUiApp){
			setContentView(R.layout.transfer_status_uiapp);
			// The two bundles differ only in autoUpload: tag "0" gets false and tag "1" gets true.
			// Each fragment reads its own copy.
			Bundle args0 = new Bundle();
			args0.putBoolean("autoUpload", false);
			args0.putBoolean("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", isUiApp);
	    	Bundle args1 = new Bundle();
			args1.putBoolean("autoUpload", true);
			args1.putBoolean("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", isUiApp);
	
			tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
	
			// Setup uses the platform fragment manager, matching the v13 tab host, which works
			// with android.app fragments.
			tabHost.setup(this, this.getFragmentManager());
	
			tabHost.addTab(tabHost.newTabSpec("0").setIndicator(getResources().getString(R.string.send_receive_select)),
	                FileTransferListFragment.class, args0);
	
			tabHost.addTab(tabHost.newTabSpec("1").setIndicator(getResources().getString(R.string.setting_autosave)),
	                FileTransferListFragment.class, args1);
			
			// Must run after both addTab calls, because it styles the children the tab widget
			// holds at that moment.
			styleTabs();
			
			// An auto-upload launch always opens tag "1", even over a saved tab. Without either
			// case the first tab added stays selected.
			if (isAutoUpload) {
				tabHost.setCurrentTabByTag("1");
			}else if(savedInstanceState != null) {
				tabHost.setCurrentTabByTag(savedInstanceState.getString("current_tab"));
			}
		}else{
			setContentView(R.layout.transfer_status);
		}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
            // Stores the tag that onCreate restores, so the same tab stays selected across
            // recreation.
            if (outState != null) {
                super.onSaveInstanceState(outState);
                if (tabHost != null) {
                    outState.putString("current_tab", tabHost.getCurrentTabTag());
                }
            }
    }

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Builds one color list for both tab states and applies it to each tab's title. The selected
	 * state is listed first because a ColorStateList uses the first matching state set.
	 */
	private void styleTabs() {
		// Tab title text
		int[][] states = new int[][] {
		 new int[] { android.R.attr.state_selected },
		 new int[] { -android.R.attr.state_selected },
		};
		int[] colors = new int[] {
		 getResources().getColor(R.color.title_tab_text_selected),
		 getResources().getColor(R.color.title_tab_text_normal),
		};
		ColorStateList csl = new ColorStateList(states, colors);
		if (tabHost != null) {
			for(int i = 0; i < tabHost.getTabWidget().getTabCount(); i++){
				tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.highlight_overlay_file_transfer);
	
				View v = tabHost.getTabWidget().getChildTabViewAt(i);
				
				// Gives each tab view a fixed id: tab 0 gets 5001 and tab 1 gets 5002.
				v.setId(5001 + i);
				TextView tabText = (TextView) v.findViewById(android.R.id.title);
				// Tab views without a standard title view keep their background but get no text
				// styling.
				if (tabText != null) {
					tabText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
					tabText.setGravity(Gravity.CENTER);
					tabText.setTextColor(csl);
					// A zero-radius shadow turns off any shadow the theme draws on tab text.
					tabText.setShadowLayer(0,0,0, android.R.color.transparent);
				}	        
			}	
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			// Up finishes the activity, returning to whatever launched it rather than to a
			// declared parent.
			case android.R.id.home: {
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
