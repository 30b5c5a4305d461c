/*
 * Adapts a java.io.File to ASPFile by reading each attribute from the file system on every call;
 * local files are never secure or personal.
 */
package com.bridatix.asp.datamodel.filebrowser;

import java.io.File;

public class LocalASPFile extends BaseASPFile {
    private final File file;

    public LocalASPFile(File file) {
        this.file = file;
    }

    public final File getFile() {
        return file;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public long length() {
        // Read from disk on each call; java.io.File returns 0 for both length and lastModified
        // when the file does not exist.
        return file.length();
    }

    @Override
    public long lastModified() {
        return file.lastModified();
    }

    @Override
    public String toString() {
        return "LocalASPFile: " + (isDirectory() ? "DIR: " + getName() : "FILE: " + getName() + ", size: " + length());
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public boolean isPersonal() {
        return false;
    }
}
