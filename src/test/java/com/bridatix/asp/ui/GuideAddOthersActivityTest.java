/*
 * Starts the guide activity with the SDK's how-to-use action and checks that it builds its paged
 * layout. After setup it must not be finishing, its view pager must have at least one page, and
 * the tab host must be present. Permissions are granted before the activity's lifecycle runs.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.bridatix.asp.ui.common.GuideAddOthersActivity;
import com.samsung.android.sdk.samsunglink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The app starts from its manifest and a screen opens from the SDK's intent with its own layout. */
@RunWith(RobolectricTestRunner.class)
public class GuideAddOthersActivityTest {

    @Test
    public void howToUseScreenOpensWithItsPagedGuide() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.MANAGE_ACCOUNTS);
        Intent intent = new Intent("com.samsung.android.sdk.samsunglink.register.HowToUse");
        // setup() runs create, start, post-create, resume and visible, so the layout is fully
        // inflated before the views are looked up.
        Activity activity = Robolectric.buildActivity(GuideAddOthersActivity.class, intent).setup().get();

        // isFinishing being false shows the activity did not end itself while handling the intent.
        assertFalse(activity.isFinishing());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        assertTrue(pager.getAdapter().getCount() > 0);
        // android.R.id.tabhost is the platform id, so the layout must contain a view with that id.
        assertNotNull(activity.findViewById(android.R.id.tabhost));
    }
}
