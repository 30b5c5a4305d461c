/*
 * Checks the debug log-level screen: setting the header seek bar applies one level to all entries,
 * and selecting menu item 1 persists them. Two entries are read from the preferences file named by
 * AspLogLevels and one from the in-memory level, all expected to be 3.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.SharedPreferences;
import android.widget.SeekBar;

import com.bridatix.asp.common.util.AspLogLevels;
import com.samsung.android.sdk.samsunglink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import static org.robolectric.Shadows.shadowOf;

/** The header seek bar sets every level entry, and Save writes them to AspLogLevels. */
@RunWith(RobolectricTestRunner.class)
public class DebugLogLevelActivityTest {

    @Test
    public void headerLevelIsSavedForEveryEntry() {
        // Permissions are granted before the activity is built, so its whole lifecycle runs with
        // them in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.MANAGE_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
        DebugLogLevelActivity activity = Robolectric.buildActivity(DebugLogLevelActivity.class).setup().get();

        // Position 1 is Log.DEBUG (3).
        ((SeekBar) activity.findViewById(R.id.levelSeek)).setProgress(1);
        // Menu item id 1 is the item this test relies on to trigger the save.
        activity.onOptionsItemSelected(new RoboMenuItem(1));

        SharedPreferences prefs = activity.getSharedPreferences(AspLogLevels.LOG_FILENAME, 0);
        // The default of -1 makes a missing key fail instead of passing by accident.
        assertEquals(3, prefs.getInt("LOGLEVEL_GENERAL", -1));
        assertEquals(3, prefs.getInt("LOGLEVEL_SYNC", -1));
        // Checks the in-memory level too, not only the stored preference.
        assertEquals(3, AspLogLevels.LOGLEVEL_DWS.value());
    }
}
