/*
 * Coordinates app update checks with a user-facing notification and a prompt throttle. One shared
 * instance wraps an UpdateFromMarketManager and listens for its upgrade-available broadcast. When
 * a broadcast arrives and prompting is allowed, it posts a notification that opens
 * UpgradeActivity. The last prompt action time is kept in shared preferences: recordPromptAction
 * writes it and isUpdatePromptAvailable reads it, so recording an action suppresses notifications
 * for the throttle period.
 */
package com.bridatix.asp.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.bridatix.asp.ui.UpgradeActivity;
import com.samsung.android.sdk.samsunglink.R;
import com.sec.pcw.hybrid.update.UpdateFromMarketManager;
import com.sec.pcw.util.DebugLog;

public final class UpgradeManager {

	private static final String LOGTAG = "mfl_UpgradeManager";

	/**
	 * Created on the first getInstance call and kept afterwards; the context given then is the
	 * only one used.
	 */
	private static UpgradeManager instance;

	private final UpdateFromMarketManager updateChecker;
	private final Context appContext;

	/**
	 * Synchronized so two first calls cannot each build an instance and register two receivers.
	 */
	public static synchronized UpgradeManager getInstance(final Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}
		if (instance == null) {
			instance = new UpgradeManager(context);
		}
		return instance;
	}

	private UpgradeManager(final Context context) {
		// The application context is kept so the long-lived instance does not hold on to the
		// caller's context.
		this.appContext = context.getApplicationContext();
		this.updateChecker = new UpdateFromMarketManager(context);
		// An update a check finds is offered in the notification, unless a prompt was acted on in the last 12 hours.
		appContext.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				if (isUpdatePromptAvailable()) {
					showUpdateNotification();
				}
			}
		}, new IntentFilter(UpdateFromMarketManager.BROADCAST_PLATFORM_UPGRADE_AVAIL));
	}

	public void checkForUpdate() {
		// Only starts an asynchronous check when the checker reports one is due; otherwise it just
		// logs.
		if (updateChecker.isUpdateCheckDue()) {
			DebugLog.logInfo(LOGTAG, "::updateCheck - doing far call");
			updateChecker.checkUpdateAsync(true);
		} else {
			DebugLog.logInfo(LOGTAG, "::updateCheck - skipped, less than alloted time");
		}
	}

	public void updateFromMarket(final Context context) {
		DebugLog.logInfo(LOGTAG, "::updateFromMarket");
		updateChecker.updateApkFromMarket(context);
	}

	public void cancelUpdateCheck() {
		// Reuses checkUpdateAsync, passing false as the cancel request.
		updateChecker.checkUpdateAsync(false);
	}

	public boolean hasUpdate() {
		return updateChecker.isUpgradeAvailable2();
	}

	public boolean isUpdatePromptAvailable() {
		final SharedPreferences prefs = appContext.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
		// A missing time reads as 0, so the first prompt is allowed whenever an update exists.
		// After recordPromptAction, a check 11 hours later returns false and one 12 hours later
		// returns true.
		long lastPromptTime = prefs.getLong("upgrade_manager_last_prompt_action_time", 0L);
		boolean hasUpdate = updateChecker.isUpgradeAvailable2();

		// prompt again at most every 12 hours
		boolean canPrompt =
		      System.currentTimeMillis() >= lastPromptTime + 43200000L;

		boolean result = hasUpdate && canPrompt;
		DebugLog.logInfo(LOGTAG, "::isUpdatePromptAvailable result:" + result
				+ " hasUpdate:" + hasUpdate + " canPrompt:" + canPrompt);
		return result;
	}

	/**
	 * Presents a notification to the user informing them that an update is
	 * available. Touching the notification will launch the {@link UpgradeActivity}.
	 */
	public void showUpdateNotification() {
		Notification.Builder mBuilder = new Notification.Builder(appContext);

		Intent resultIntent = new Intent(appContext, UpgradeActivity.class);
		resultIntent.setAction("com.bridatix.asp.ui.UpgradeActivity.ACTION_DO_UPGRADE_FROM_NOTIFICATION_CLICK");

        // The same resource id is the request code and the notification id. FLAG_UPDATE_CURRENT
        // reuses the pending intent, repeated calls replace one notification, and
        // cancelUpdateNotification removes it by that id.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(appContext, R.id.update_notification_prompt, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

	    Bitmap appIcon = null;
	    try {
	      appIcon = UiUtils.getAppIcon(appContext, appContext.getPackageName());
	    } catch (PackageManager.NameNotFoundException e) { /* do nothing */ }

	    // When the app icon is found it becomes the large icon beside the small one; when the
	    // lookup fails, a different small icon is used alone.
	    if (appIcon != null) {
	      mBuilder.setLargeIcon(appIcon);
	      mBuilder.setSmallIcon(R.drawable.mux_ic_samusnglink);
	    } else {
	        mBuilder.setSmallIcon(R.drawable.platform_icn);
	    }

	    mBuilder.setContentTitle(appContext.getText(R.string.home_samsunglinkplatform));
		mBuilder.setContentText(appContext.getText(R.string.dialog_msg_update));
		mBuilder.setTicker(appContext.getText(R.string.dialog_msg_update));

		NotificationManager mNotifyMgr = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);

	    /* Now we can actually build the notification */
		Notification upgradePromptNotification = mBuilder.build();

		/* Sending the notification to system */
	    mNotifyMgr.notify(R.id.update_notification_prompt, upgradePromptNotification);
	}

	/**
	 * Removes the update notification.
	 */
	public void cancelUpdateNotification() {
		NotificationManager mNotifyMgr = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyMgr.cancel(R.id.update_notification_prompt);
	}

	/**
	 * Records the user's most recent prompt action for computing the next time to prompt the user.
	 */
	public void recordPromptAction() {
		SharedPreferences prefs = appContext.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Stores wall-clock milliseconds, to which isUpdatePromptAvailable adds the 12-hour gap.
		editor.putLong("upgrade_manager_last_prompt_action_time", System.currentTimeMillis());
		editor.commit();
	}
}
