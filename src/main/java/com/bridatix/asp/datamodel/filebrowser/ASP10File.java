/*
 * Holds the metadata of one remote file or folder as plain mutable fields filled in through
 * setters, along with a parent link, a list index and an optional extras bundle. The name and path
 * setters turn null into an empty string, so those getters never return null. The secure and
 * personal answers given to ASPFile callers are derived from the file system type rather than
 * stored on their own.
 */
package com.bridatix.asp.datamodel.filebrowser;

import android.os.Bundle;

import java.text.CollationKey;

import org.apache.commons.lang3.StringUtils;

public class ASP10File extends BaseASPFile {

    /**
     * The kind of file system an entry belongs to; only the secured and personal kinds change
     * isSecure and isPersonal.
     */
    public static enum ASP10FileSystemType {
        ASP_DEVICE,
        HOMESYNC_FAKE_ROOT,
        HOMESYNC_DEVICE_SECURED,
        HOMESYNC_DEVICE_PERSONAL
    }

    private String name = "";
    private String path = "";
    private long length;
    private boolean directory;
    private long lastModified;
    private boolean hidden = false;
    /**
     * Collation key used for locale-aware ordering; it stays null until setSortKey is called.
     */
    private CollationKey sortKey = null;
    private ASP10FileSystemType fileSystemType = ASP10FileSystemType.ASP_DEVICE;
    private ASP10File parent;
    /**
     * -1 means no position has been assigned in a listing.
     */
    private int index = -1;
    private Bundle extras = null;

    @Override
    public String getName() {
        return name;
    }

    public final CollationKey getSortKey() {
        return sortKey;
    }

    public final void setSortKey(CollationKey sortkey) {
        sortKey = sortkey;
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public long length() {
        return length;
    }

    public final void setName(String name) {
        this.name = StringUtils.defaultString(name);
    }

    /**
     * This is one-way: no setter clears the directory flag once it is set.
     */
    public final void markDirectory() {
        directory = true;
    }

    public final void setLength(long length) {
        this.length = length;
    }

    public final String getPath() {
        return path;
    }

    public final void setPath(String path) {
        this.path = StringUtils.defaultString(path);
    }

    /**
     * True when the path starts at the host's root ("/..."). Other paths are relative to the
     * server's file service.
     */
    public final boolean hasAbsoluteUrl() {
        // This cannot throw, even on a fresh instance, because path starts as an empty string,
        // which gives false.
        return path.startsWith("/");
    }

    @Override
    public long lastModified() {
        return lastModified;
    }

    public final void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public final void setParent(ASP10File parent) {
        this.parent = parent;
    }

    public final ASP10File getParent() {
        return parent;
    }

    @Override
    public String toString() {
        // Directories print as their quoted name, for example "Music". Files print as, for
        // example, file: a.mp3, len: 1024.
        return isDirectory() ? "\"" + getName() + "\"" : "file: " + getName() + ", len: " + length();
    }

    public final boolean  isHidden() {
        return hidden;
    }

    public final ASP10FileSystemType getFileSystemType() {
        return fileSystemType;
    }

    /**
     * Package-private, so only code in this package can change the type, and with it isSecure and
     * isPersonal.
     */
    final void setFileSystemType(ASP10FileSystemType fileSystemType) {
        this.fileSystemType = fileSystemType;
    }

    @Override
    public boolean isSecure() {
        return fileSystemType == ASP10FileSystemType.HOMESYNC_DEVICE_SECURED;
    }

    @Override
    public boolean isPersonal() {
        return fileSystemType == ASP10FileSystemType.HOMESYNC_DEVICE_PERSONAL;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final int getIndex() {
        return index;
    }

    public final void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public final Bundle getExtras() {
        return extras;
    }
}
