/*
 * Immutable value holding a client id, client secret and mode exactly as the constructor receives
 * them. Nothing is checked when it is built, so isValid is the only completeness test, and it
 * never looks at mode.
 */
package com.sec.pcw.hybrid.auth;

import org.apache.commons.lang3.StringUtils;

/**
 * The client registration this app presents to the account service: client id, client secret and
 * the mode the account screen is opened in.
 */
public final class AppInfo {
    private final String clientId;
    private final String clientSecret;
    private final String mode;

    public AppInfo(String clientId, String clientSecret, String mode) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.mode = mode;
    }

    /**
     * True when both the client id and the client secret are set.
     */
    public final boolean isValid() {
        // isNotEmpty treats null and "" alike as unset, but a string of spaces counts as set; for
        // example, " " passes.
        return StringUtils.isNotEmpty(this.clientId) && StringUtils.isNotEmpty(this.clientSecret);
    }

    public final String getClientId() {
        return this.clientId;
    }

    public final String getClientSecret() {
        return this.clientSecret;
    }

    public final String getMode() {
        return this.mode;
    }
}
