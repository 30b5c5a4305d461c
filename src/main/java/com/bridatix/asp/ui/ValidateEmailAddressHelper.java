/*
 * Two stateless checks, each of which must match the whole input: the address against the
 * platform's e-mail pattern, and the domain against a local pattern.
 */
package com.bridatix.asp.ui;

import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Checks the e-mail address entered on the storage sign-up screen.
 */
public class ValidateEmailAddressHelper {

    /** Dot-separated labels of letters, digits and inner hyphens, ending in a top-level domain of letters. */
    private static final Pattern DOMAIN = Pattern.compile("([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}");

    public boolean isValidDomain(String domain) {
        // Example: "mail.example.com" matches. "example.c" fails because its top-level domain has
        // one letter, and "-a.com" fails because a label starts with a hyphen. A trailing dot also
        // fails.
        return DOMAIN.matcher(domain).matches();
    }

    public boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
