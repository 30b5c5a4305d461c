/*
 * Acts as a file provider for a device with no browsable storage. It returns the context and
 * device it was built with. Every file operation answers with an empty result: a blank file id, an
 * EmptyFileBrowser that lists nothing, and a deletion count of zero.
 */
package com.bridatix.asp.datamodel.filebrowser;

import android.content.Context;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPFileProvider;
import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.bridatix.asp.common.datamodel.CloudDevice;
import com.bridatix.asp.datamodel.Device;

import java.io.FileNotFoundException;
import java.io.IOException;

public final class DeviceFileProvider implements ASPFileProvider {
    private final Context context;
    private final Device device;

    public DeviceFileProvider(final Context context, final Device device) {
        this.context = context;
        this.device = device;
    }

    @Override
    public Context getApplicationContext() {
        return this.context;
    }

    @Override
    public CloudDevice getCloudDevice() {
        return this.device;
    }

    @Override
    public String getStorageGatewayFileId(final ASPFile file) throws FileNotFoundException {
        return "";
    }

    @Override
    public ASPFileBrowser<?> getCloudStorageFileBrowser(final String fileId, final ASPFileSortType sortType, final String nameFilter, final boolean filterFiles) throws InterruptedException, IOException {
        return new EmptyFileBrowser();
    }

    /**
     * Returns 0 whatever ids are passed, so callers always see that nothing was deleted.
     */
    @Override
    public int deleteFiles(final String fileId, final ASPFileSortType sortType, final String... fileIds) {
        return 0;
    }
}
