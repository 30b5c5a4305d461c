/*
 * Holds the account credentials and device details used to sign server requests, as an immutable
 * value filled in through the public fields of a nested Builder. build() copies those fields, and
 * the constructor also reads the installed version of the com.osp.app.signin package to pick
 * protocol version 1 or 2, which isOspVersion2() reports to callers such as OAuthHeaderGenerator.
 * Both toString methods replace secret values with a marker so the object can be logged.
 */
package com.sec.pcw.hybrid.auth;

import android.content.pm.PackageManager;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.sec.pcw.util.DebugLog;

public final class AuthInfo {
    private final String userId;
    private final String emailId;

    private final String token;
    private final String tokenSecret;
    private final String serverUrl;
    private final String deviceId;

    /**
     * Stays 0 when the builder's mcc was never set.
     */
    private final int mcc;
    private final String countryCode;
    private final String devicePhysicalAddress;
    /**
     * Either 1 or 2, fixed at construction by detectOspVersion().
     */
    private final int ospVersion;

    /**
     * Mutable holder with no checks: fields are assigned directly and any of the String fields may
     * stay null.
     */
    public static final class Builder {
        public String userId;
        public String emailId;
        public String token;
        public String tokenSecret;
        public String serverUrl;
        public String deviceId;
        public String devicePhysicalAddress;
        public int mcc;
        public String countryCode;

        /**
         * Each call creates a new AuthInfo and repeats the package version lookup.
         */
        public final AuthInfo build() {
            return new AuthInfo(this);
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("AuthInfo.Builder: {");
            sb.append("userID:").append(this.userId);
            sb.append(",emailID:").append(this.emailId);
            sb.append(",token:").append(maskSecret(this.token));
            sb.append(",tokenSecret:").append(maskSecret(this.tokenSecret));
            sb.append(",serverUrl:").append(this.serverUrl);
            sb.append(",deviceID:").append(this.deviceId);
            sb.append(",devicePhysicalAddress:").append(maskSecret(this.devicePhysicalAddress));
            sb.append(",mcc:").append(this.mcc);
            sb.append(",cc:").append(this.countryCode);
            sb.append('}');
            return sb.toString();
        }

        /**
         * Null stays null, so a missing value can still be told apart from a present one, which
         * shows only as <Secret>.
         */
        private static String maskSecret(String s) {
            return s == null ? null : "<Secret>";
        }
    }

    private AuthInfo(Builder builder) {
        this.userId = builder.userId;
        this.emailId = builder.emailId;

        this.token = builder.token;
        this.tokenSecret = builder.tokenSecret;

        this.serverUrl = builder.serverUrl;
        this.deviceId = builder.deviceId;
        this.devicePhysicalAddress = builder.devicePhysicalAddress;
        this.mcc = builder.mcc;
        this.countryCode = builder.countryCode;

        // Runs the package lookup on every construction, and its result does not depend on the
        // builder's fields.
        this.ospVersion = detectOspVersion();
    }

    /**
     * Returns 2 when the sign-in package's versionName is at or above 1.3.053, and 1 otherwise,
     * including when no ASPApplication is registered or the lookup throws.
     */
    private static int detectOspVersion() {
        int result = 1;
        String version = "";
        try {
            ASPApplication application = ServiceRegistry.getService(ASPApplication.class);
            version = application != null ? application.getPackageManager().getPackageInfo("com.osp.app.signin", PackageManager.GET_META_DATA).versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.logError("mfl_AuthInfo", "detectOSPVersion() failed with NameNotFoundException:" + e);
        } catch (Exception e) {
            DebugLog.logError("mfl_AuthInfo", "detectOSPVersion() failed with exc:" + e);
        }

        // Plain string comparison, ignoring case, character by character: 1.3.100 gives 2 because
        // '1' sorts after '0' at the fifth character, while 1.3.052 gives 1. A null versionName is
        // guarded and also yields 1.
        if (null != version && version.compareToIgnoreCase("1.3.053") >= 0) {
            result = 2;
        }
        DebugLog.logDebug("mfl_AuthInfo", "ospVersion:" + result);
        return result;
    }

    public final String getUserId() {
        return this.userId;
    }

    public final String getToken() {
        return this.token;
    }

    public final String getTokenSecret() {
        return this.tokenSecret;
    }

    public final String getServerUrl() {
        return this.serverUrl;
    }

    public final String getDeviceId() {
        return this.deviceId;
    }

    @Override
    public final String toString() {
        // Leaves out the device fields, mcc and country code, unlike the builder's toString.
        return "AuthInfo [userID = " + this.userId + ", emailID = " + this.emailId + ", token = " + Builder.maskSecret(this.token) + ", tokenSecret = "
                + Builder.maskSecret(this.tokenSecret) + ", serverUrl = " + this.serverUrl + "]";
    }

    public final String getEmailId() {
        return this.emailId;
    }

    public final int getMcc() {
        return this.mcc;
    }

    public final String getCountryCode() {
        return this.countryCode;
    }

    public final String getDevicePhysicalAddress() {
        return this.devicePhysicalAddress;
    }

    public final boolean isOspVersion2() {
        return 2 == this.ospVersion;
    }
}
