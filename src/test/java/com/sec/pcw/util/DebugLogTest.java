/*
 * Switches Build.TYPE through ShadowBuild and checks DebugLog.isDebugEnabled. A "user" build must
 * report false, which holds here only because /mnt/sdcard/SL_DEBUG is absent on the host, and
 * "eng" must report true.
 */
package com.sec.pcw.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * The ship-build rule DebugLog reads when peer connections start: a user (ship) build logs only
 * with /mnt/sdcard/SL_DEBUG present, other builds always; the check itself never throws.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {

    @Test
    public void shipBuildDisablesDebugWithoutTheDebugFile() {
        ShadowBuild.setType("user");
        assertFalse(DebugLog.isDebugEnabled());
        // Any type other than "user" enables logging; "eng" serves as the example.
        ShadowBuild.setType("eng");
        assertTrue(DebugLog.isDebugEnabled());
    }
}
