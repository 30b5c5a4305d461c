/*
 * Acts as a file browser whose listing is always empty. The count is 0, and lookups of the current
 * directory, the parent or a file by index return null. The path is an empty string and nothing is
 * ever selected. Init, destroy, observer registration and selection changes have no effect.
 * DeviceFileProvider returns this class so its callers can treat a device without storage like any
 * other browser.
 */
package com.bridatix.asp.datamodel.filebrowser;

import android.database.DataSetObserver;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPFileSortType;

import java.io.IOException;
import java.util.Iterator;

public final class EmptyFileBrowser implements ASPFileBrowser {
    @Override
    public ASPFile getCurrentDirectory() {
        return null;
    }

    @Override
    public ASPFile getFile(int fileIndex) throws InterruptedException, IOException {
        return null;
    }

    @Override
    public ASPFile getFileNonBlocking(int fileIndex) {
        return null;
    }

    @Override
    public ASPFile getParentDirectory() {
        return null;
    }

    @Override
    public void init(ASPFile currentDirectory, ASPFileSortType sortType, String nameFilter, boolean needToCountFiles) throws InterruptedException, IOException {
        // NO-OP
    }

    @Override
    public void destroy() {
        // NO-OP
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public String getCurrentDirectoryAbsolutePath() {
        return "";
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        // NO-OP
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        // NO-OP
    }

    @Override
    public void setSelected(int index, boolean b) {
        // NO-OP
    }

    @Override
    public boolean isSelected(int index) {
        return false;
    }

    @Override
    public void selectAll() {
        // NO-OP
    }

    @Override
    public void deselectAll() {
        // NO-OP
    }

    @Override
    public boolean isAllSelected() {
        return false;
    }

    @Override
    public Iterator<Integer> getSelectedFileIndexes() {
        // Returns null rather than an empty iterator, so a caller has to check before iterating.
        return null;
    }
}
