/*
 * Holds three boolean settings in the private shared-preferences file slpf_pref_20 behind a lazily
 * created, synchronized singleton, each read and written through a BooleanPersistedField bound to
 * its own key.
 */
package com.samsung.android.sdk.samsung;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridatix.asp.common.util.prefs.BooleanPersistedField;

public final class SamsungPrefs {
    private static SamsungPrefs instance;
    private final SharedPreferences prefs;
    private final BooleanPersistedField videoQualityEnabled;
    private final BooleanPersistedField serviceInfoChecked;
    private final BooleanPersistedField notificationChanged;

    private SamsungPrefs(Context context) {
        // Fails fast on a null context, since the preferences file can't be opened without one.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // Holding the application context rather than the caller's keeps the singleton from
        // retaining an activity.
        prefs = context.getApplicationContext().getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);

        videoQualityEnabled = new BooleanPersistedField(prefs, "video_quality_settings_enabled", true);
        serviceInfoChecked = new BooleanPersistedField(prefs, "service_info_settings_checked", false);
        notificationChanged = new BooleanPersistedField(prefs, "notification_changed", false);
    }

    /**
     * Only the first call's context is used; later calls return the existing instance whatever
     * they pass.
     */
    public static synchronized SamsungPrefs getInstance(final Context context) {
        if (instance == null) {
            instance = new SamsungPrefs(context);
        }
        return instance;
    }

    public final boolean getVideoQualityEnabled() {
        return videoQualityEnabled.getValue().booleanValue();
    }

    public final void setVideoQualityEnabled(final boolean isEnabled) {
        videoQualityEnabled.setValue(Boolean.valueOf(isEnabled));
    }

    public final boolean getServiceInfoChecked() {
        return serviceInfoChecked.getValue().booleanValue();
    }

    /**
     * Only this setter and setNotificationChanged are synchronized on the instance; the
     * video-quality setter and all getters are not.
     */
    public final synchronized void setServiceInfoChecked(final boolean bVal) {
        serviceInfoChecked.setValue(Boolean.valueOf(bVal));
    }

    public final boolean getNotificationChanged() {
        return notificationChanged.getValue().booleanValue();
    }

    public final synchronized void setNotificationChanged(final boolean bVal) {
        notificationChanged.setValue(Boolean.valueOf(bVal));
    }
}
