/*
 * Base activity that records the last lifecycle step it passed, whether its window has focus, a
 * copy of its latest configuration, and whether instance state was saved since the last create,
 * start or resume. Each callback calls the superclass first and then updates these fields. Key
 * dispatch is also intercepted so navigation keys are taken before normal handling.
 */
package com.bridatix.asp.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.bridatix.asp.util.UiUtils;

/**
 * Provides pre-tracked lifecycle state info for ASP UI Activities.
 * 
 */
public abstract class LifecycleTrackingActivity extends FragmentActivity {

	// lifecycle states: 0 = none, 1 = created, 2 = started, 3 = resumed
	private int lifecycleState = 0;
	private boolean windowFocused = false;
	private Configuration lastConfiguration = null;
	private boolean instanceStateSaved = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lifecycleState = 1;
		// The copy constructor keeps a snapshot, so later changes to the resources' configuration
		// do not alter it.
		lastConfiguration = new Configuration(getResources().getConfiguration());
		instanceStateSaved = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The guarded step-downs never raise the state. For example, onPause while at 1 leaves 1,
		// and onStop only lowers 2 or 3 to 1.
		if (lifecycleState > 0) {
			lifecycleState = 0;
		}
		windowFocused = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		lifecycleState = 2;
		// Once started or resumed again, any earlier saved state is stale, so the flag is cleared.
		instanceStateSaved = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (lifecycleState >= 2) {
			lifecycleState = 1;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		instanceStateSaved = false;
		lifecycleState = 3;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (lifecycleState >= 3) {
			lifecycleState = 2;
		}
	}

	@Override
	public void onWindowFocusChanged(final boolean focus) {
		super.onWindowFocusChanged(focus);
		windowFocused = focus;
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		lastConfiguration = new Configuration(newConfig);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		instanceStateSaved = true;
	}

	/**
	 * Override dispatchKeyEvent from superclass so that we never miss any navigation keys.
	 */
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		// When UiUtils.isNavigationKey returns true, the event counts as handled and
		// super.dispatchKeyEvent is skipped, so views and fragments never receive it.
		boolean isHandled = UiUtils.isNavigationKey(event);
		if (!isHandled) {
			isHandled = super.dispatchKeyEvent(event);
		}
		return isHandled;
	}
}
