/*
 * Serializable record of one Samsung Apps update response. UpdateParser fills it from XML, and
 * UpdateFromMarketManager caches it to disk and compares its URL, result code, version code and
 * app id. A result code of -1 means no valid response was parsed.
 */
package com.sec.pcw.hybrid.update;

import java.io.Serializable;

public class UpdateInfo implements Serializable {
    /**
     * The fixed serial version lets cached files still deserialize after compatible class changes.
     * Changing it makes old cache files fail to read, which the reader logs and treats as no
     * cache.
     */
    private static final long serialVersionUID = -8638973494047188421L;

    /**
     * This is the request URL, fixed at construction. The manager compares it with the current
     * update URL to decide whether a cached copy still applies.
     */
    private final String url;

    private String appId;
    private int resultCode;
    private String resultMessage;

    private int versionCode;
    private String versionName;

    public UpdateInfo(String url) {
        this.url = url;
        this.appId = null;

        // The code stays -1 until setResultCode accepts a value, so a response whose fetch failed
        // before parsing keeps -1.
        this.resultCode = -1;
        this.resultMessage = null;

        this.versionCode = 0;
        this.versionName = null;

    }

    public final String getUrl() {
        return url;
    }

    public final String getAppId() {
        return appId;
    }

    public final void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Only 0 to 2 are kept. Example: "2" gives 2; "5" gives -1 with a bound error message; "" or
     * null gives -1 with a parsing error message. Either error message replaces any message set
     * earlier.
     */
    public final void setResultCode(String resultCodeString) {
        try {
            this.resultCode = Integer.parseInt(resultCodeString);
            if ((this.resultCode < 0) || (this.resultCode > 2)) {
                this.resultCode = -1;
                this.resultMessage = "code bound error:" + resultCodeString;
            }
        } catch (Exception e) {
            this.resultCode = -1;
            this.resultMessage = "code parsing error:" + resultCodeString;
        }
    }

    public final int getResultCode() {
        return resultCode;
    }

    public final String getResultMessage() {
        return resultMessage;
    }

    public final void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    public final int getVersionCode() {
        return versionCode;
    }

    /**
     * An unparsable string prints the stack trace and stores 0.
     */
    public final void setVersionCode(String versionCodeString) {
        try {
            this.versionCode = Integer.parseInt(versionCodeString);
        } catch (Exception e) {
            e.printStackTrace();
            this.versionCode = 0;
        }
    }

    public final String getVersionName() {
        return versionName;
    }

    public final void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("\nAPPID         : ").append(appId).append("\n");
        s.append("ResultCode    : ").append(resultCode).append("\n");
        s.append("ResultMessage : ").append(resultMessage).append("\n");

        s.append("VersionCode   : ").append(versionCode).append("\n");
        s.append("VersionName   : ").append(versionName);
        return s.toString();
    }

}
