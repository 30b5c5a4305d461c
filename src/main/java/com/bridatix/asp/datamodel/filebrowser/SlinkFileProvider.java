/*
 * Supplies file browsers for one device, building either an ASP10FileBrowser or an
 * ASP10FileBrowserImpl depending on a one-way switch. File ids passed to and from callers are keys
 * produced by ASP10FileBrowserImpl.encodeFileKey and read back with parseFileKey. deleteFiles does
 * not build a browser of its own; it borrows the shared one from FileBrowserManager, marks
 * matching entries as selected and then releases it.
 */
package com.bridatix.asp.datamodel.filebrowser;

import android.content.Context;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPFileProvider;
import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.bridatix.asp.common.datamodel.CloudDevice;
import com.bridatix.asp.datamodel.Device;
import com.sec.pcw.util.DebugLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SlinkFileProvider implements ASPFileProvider {

    private final Context appContext;
    private final Device device;
    private boolean useNewBrowser = false;

    public SlinkFileProvider(Context context, Device device) {
        // Only the application context is kept, so the provider holds no activity or service
        // context.
        this.appContext = context.getApplicationContext();
        this.device = device;
    }

    public final void enableNewBrowser() {
        useNewBrowser = true;
    }

    @Override
    public String getStorageGatewayFileId(ASPFile file) throws FileNotFoundException {
        // Works only for ASP10File entries; any other ASPFile type fails with ClassCastException.
        return ASP10FileBrowserImpl.encodeFileKey((ASP10File) file);
    }

    @Override
    public Context getApplicationContext() {
        return appContext;
    }

    @Override
    public CloudDevice getCloudDevice() {
        return device;
    }

    @Override
    public ASPFileBrowser<?> getCloudStorageFileBrowser(String rootDirId, ASPFileSortType sortType, String filter, boolean timed) throws InterruptedException, IOException {
        ASPFileBrowser fileBrowser;

        // Both branches turn rootDirId into a directory key with parseFileKey and load that
        // directory with the given sort type and filter before returning the browser.
        if (useNewBrowser) {
            ASP10FileBrowser impl = new ASP10FileBrowser(device, appContext);
            impl.enableNameSorting();
            impl.loadDirectory(ASP10FileBrowserImpl.parseFileKey(device, rootDirId), sortType, filter);
            DebugLog.logInfo("INFO", "ASP20FileBrowser new for id=" + rootDirId);
            fileBrowser = impl;
        } else {
            ASP10FileBrowserImpl impl = new ASP10FileBrowserImpl(device, appContext);
            impl.enableSorting();
            impl.loadDirectory(ASP10FileBrowserImpl.parseFileKey(device, rootDirId), sortType, filter);
            fileBrowser = impl;
        }

        return fileBrowser;
    }

    @Override
    public int deleteFiles(String rootDirId, ASPFileSortType sortType, String... fileIds) throws InterruptedException, IOException {
        ASP10FileBrowserImpl fileBrowser = null;
        ArrayList<ASP10File> deletableFiles = null;
        FileBrowserManager fm = FileBrowserManager.getInstance();
        // An untimed acquire with no filter, which matches the key that the release call below
        // rebuilds.
        FileBrowserManager.FileBrowserRef fileBrowserRef = fm.acquire(this, rootDirId, sortType);
        fileBrowser = (ASP10FileBrowserImpl) fileBrowserRef.getBrowser();

        // Starts at the full count, so the result is 0 if selection stops before this value is
        // replaced.
        int numDeleted = fileIds.length;
        try {
            // A set gives fast lookups while scanning the listing, and duplicate ids collapse into
            // one entry.
            Set<String> fileIdSet = new HashSet<>(fileIds.length);
            for (final String fileId : fileIds) {
                fileIdSet.add(fileId);
            }

            // select all the files we want to delete
            for (int i = 0; i < fileBrowser.getCount(); i++) {
                ASP10File f = fileBrowser.fetchFile(i);
                String id = ASP10FileBrowserImpl.encodeFileKey(f);
                if (fileIdSet.contains(id)) {
                    fileBrowser.setSelected(i, true);
                }
            }
            deletableFiles = fileBrowser.getSelectedFiles();
            numDeleted = deletableFiles == null ? 0 : deletableFiles.size();
        } catch (IOException e) {
        } catch (InterruptedException e) {
        } finally {
            if (fileBrowser != null) {
                // Releasing with the same device, root, sort type and null filter used by acquire
                // keeps the session count balanced.
                fm.release(fileBrowserRef, device.getId(), rootDirId, sortType, null);
            }
        }

        // Returns how many requested ids matched no selected file; for example, 3 ids with 2
        // matches give 1.
        return fileIds.length - numDeleted;
    }
}
