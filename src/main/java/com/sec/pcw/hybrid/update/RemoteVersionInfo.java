/*
 * Holds one remote version record as plain mutable fields. Text values are stored exactly as
 * given. Numeric values arrive as strings and are parsed on the way in, so each numeric getter
 * returns either the parsed number or 0.
 */
package com.sec.pcw.hybrid.update;

public final class RemoteVersionInfo {
    private String packageName;

    private int versionCode;
    private String downloadUrl;
    private String changeLog;

    private long fileSize;
    private int minSdkVersion;
    private String releaseDate;
    private String description;

    private String iconUrl;

    {
        packageName = null;

        versionCode = 0;
        downloadUrl = null;
        changeLog = null;

        fileSize = 0;
        minSdkVersion = 0;
        releaseDate = null;
        description = null;

        iconUrl = null;
    }

    public final String getPackageName() {
        return packageName;
    }

    public final void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public final int getVersionCode() {
        return versionCode;
    }

    /**
     * Any parse failure prints the stack trace and stores 0, so 0 means missing, non-numeric or
     * out of range. For example, "12" gives 12, while "abc", null or "3000000000" (above
     * Integer.MAX_VALUE) each give 0.
     */
    public final void setVersionCode(String versionCodeString) {
        try {
            versionCode = Integer.parseInt(versionCodeString);
        } catch (Exception e) {
            e.printStackTrace();
            versionCode = 0;
        }
    }

    public final String getDownloadUrl() {
        return downloadUrl;
    }

    public final void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public final String getChangeLog() {
        return changeLog;
    }

    public final void setChangeLog(String changeLog) {
        this.changeLog = changeLog;
    }

    public final long getFileSize() {
        return fileSize;
    }

    /**
     * Parses as long, so sizes beyond int range are kept: "3000000000" gives 3000000000. An
     * unparsable string falls back to 0.
     */
    public final void setFileSize(String fileSizeString) {
        try {
            fileSize = Long.parseLong(fileSizeString);
        } catch (Exception e) {
            e.printStackTrace();
            fileSize = 0;
        }
    }

    public final int getMinSdkVersion() {
        return minSdkVersion;
    }

    /**
     * Same fallback as the version code: "21" gives 21, and anything unparsable gives 0.
     */
    public final void setMinSdkVersion(String minSdkVersionString) {
        try {
            minSdkVersion = Integer.parseInt(minSdkVersionString);
        } catch (Exception e) {
            e.printStackTrace();
            minSdkVersion = 0;
        }
    }

    public final String getReleaseDate() {
        return releaseDate;
    }

    public final void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public final String getDescription() {
        return description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final String getIconUrl() {
        return iconUrl;
    }

    public final void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

}
