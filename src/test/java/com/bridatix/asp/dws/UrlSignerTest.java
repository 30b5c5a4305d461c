/*
 * Signs one loopback stream URL and checks that its signature and timestamp verify, while a
 * changed query value or an unsigned URL fails the signature check.
 */
package com.bridatix.asp.dws;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridatix.asp.dws.signing.UrlSigner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Signed stream URLs: a signed URL verifies, a changed one does not. */
@RunWith(RobolectricTestRunner.class)
public class UrlSignerTest {

    @Test
    public void signedUrlVerifiesAndTamperedUrlDoesNot() throws Exception {
        String signed = UrlSigner.signUrl("http://127.0.0.1:8080/stream?id=5&b=2");
        assertTrue(UrlSigner.isSignatureValid(signed));
        assertTrue(UrlSigner.isTimestampValid(signed));
        assertFalse(UrlSigner.isSignatureValid(signed.replace("id=5", "id=6")));
        assertFalse(UrlSigner.isSignatureValid("http://127.0.0.1:8080/stream?id=5"));
    }
}
