/*
 * Opens the vault password screen once for each of its three modes and checks every password
 * field's hint. Two parallel arrays hold, per mode, the field ids and the expected hints, indexed
 * alike: mode 0 is setup with two fields, mode 1 confirm with one, mode 2 change with three. Each
 * screen is built for the local device, so the device model is initialised first.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.bridatix.asp.datamodel.DeviceDataModel;
import com.samsung.android.sdk.samsunglink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The vault password screens (setup, confirm, change) name each of their fields by its hint. */
@RunWith(RobolectricTestRunner.class)
public class HomeSyncVaultLoginActivityTest {

    @Test
    public void eachPasswordFieldShowsItsHint() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        DeviceDataModel.initInstance(app);
        // The row index is the mode value passed in the intent. fields[m][i] pairs with
        // hints[m][i], so both arrays must keep the same shape.
        final int[][] fields = { { R.id.et_password_setup_input, R.id.et_password_setup_input_confirm }, { R.id.et_password_confirm_input },
                { R.id.et_password_change_input_old, R.id.et_password_change_input_new, R.id.et_password_change_input_confirm } };
        final String[][] hints = { { "Enter password", "Confirm password" }, { "Enter password" },
                { "Current password", "New password", "Confirm password" } };
        for (int mode = 0; mode < 3; mode++) {
            // as HomeSyncVaultLoadingActivity starts it for a device
            final Activity screen = Robolectric.buildActivity(HomeSyncVaultLoginActivity.class, new Intent()
                    .putExtra("DEVICE_ID_EXTRA_KEY", DeviceDataModel.getInstance().getLocalDevice().getId())
                    .putExtra("MODE_EXTRA_KEY", mode)).setup().get();
            // The mode's row length bounds the loop; for example, mode 2 checks the old, new and
            // confirm fields.
            for (int i = 0; i < fields[mode].length; i++) {
                // String.valueOf turns a null hint into "null", so a missing hint fails the
                // comparison instead of throwing.
                assertEquals(hints[mode][i], String.valueOf(((EditText) screen.findViewById(fields[mode][i])).getHint()));
            }
        }
    }
}
