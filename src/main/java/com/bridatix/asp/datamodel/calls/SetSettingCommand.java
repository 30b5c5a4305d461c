/*
 * Applies one setting change named by the method string, reading the new boolean from extras. The
 * video setting is written straight to aspPrefs. The marketing push setting is written only when
 * it differs from the stored value; in that case a flag records the notification change and a
 * background thread reports the device to the user portal. Recognised settings return a bundle
 * with method_result 0, and unknown ones return null.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.os.Bundle;

import com.bridatix.asp.services.UserPortalManager;
import com.samsung.android.sdk.samsung.SamsungPrefs;

public final class SetSettingCommand implements CallHandler  {
    @Override
    public Bundle call(Context context, String method, Bundle extras) {
        SamsungPrefs aspPrefs = SamsungPrefs.getInstance(context);
        final UserPortalManager userPortalManager = UserPortalManager.getInstance(context);
        // The null check runs before the method test, so even an unrecognised setting throws when
        // extras is null.
        if (extras == null) {
            throw new NullPointerException("Value for setting must be provided in the extras");
        } else if ("com.samsung.android.sdk.samsunglink.SlinkMediaStore.Settings.VIDEO_OPTIMIZATION".equals(method)) {
            aspPrefs.setVideoQualityEnabled(extras.getBoolean("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.SetSetting.VALUE"));
        } else if ("com.samsung.android.sdk.samsunglink.SlinkMediaStore.Settings.MARKETING_PUSH".equals(method)) {
            boolean mkpPushOn = extras.getBoolean("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.SetSetting.VALUE");
            // An unchanged value does nothing. For example, turning push on when it is already on
            // sets no flag and starts no report.
            if (mkpPushOn != aspPrefs.getServiceInfoChecked()) {
                aspPrefs.setServiceInfoChecked(mkpPushOn);
                aspPrefs.setNotificationChanged(true);

                //update user-portal
                Thread asyncUpdate = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            userPortalManager.reportUserDevice();
                        } catch (Exception e) {
                            //no-op
                        }
                    }
                });
                asyncUpdate.start();
            }
        } else {
            return null;
        }

        Bundle result = new Bundle();
        result.putInt("method_result", 0);
        return result;
    }

    @Override
    public boolean isAsync() {
        return false;
    }
}
