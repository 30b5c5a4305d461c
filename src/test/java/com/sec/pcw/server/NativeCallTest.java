/*
 * Checks NativeCall's encrypt and decrypt on two device ids that differ only in their last digit.
 * The encrypted form may use only the URL-unreserved characters (letters, digits, _ . ~ -) and
 * must not contain "ERROR". It must differ between the two ids, repeat for the same id, decrypt
 * back, and map null to null.
 */
package com.sec.pcw.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Device ids become peer ids through NativeCall.encrypt (the real JNI library is loaded): the result must
 * be URL-safe, free of ':' and of "ERROR", differ per id and read back through decrypt.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeCallTest {

    @Test
    public void encryptIsReversibleAndKeepsIdsApart() {
        String a = NativeCall.encrypt("358240051111110");
        String b = NativeCall.encrypt("358240051111111");
        // Passing a as the message shows the actual encrypted value if the check fails.
        assertTrue(a, a.matches("[A-Za-z0-9_.~-]+") && !a.contains("ERROR"));
        assertNotEquals(a, b);
        // Same input, same output, so a peer id derived this way stays stable.
        assertEquals(a, NativeCall.encrypt("358240051111110"));
        assertEquals("358240051111110", NativeCall.decrypt(a));
        assertNull(NativeCall.encrypt(null));
    }
}
