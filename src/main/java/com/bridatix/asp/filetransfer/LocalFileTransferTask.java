/*
 * Copies local files into the options' target directory. Files are added from a media cursor or as
 * LocalASPFile objects; each addition grows the session total and records the source device.
 * doTransfer2() creates the directory, calls start2(), then copies each file whole, reporting its
 * full length afterwards and deleting the source when the options ask for it.
 */
package com.bridatix.asp.filetransfer;

import android.content.Context;
import android.database.Cursor;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.filebrowser.LocalASPFile;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public final class LocalFileTransferTask extends FileTransferTask {
    private final List<TransferItem> items = new ArrayList<TransferItem>();

    /**
     * The superclass constructor runs first, so a session id is already made and broadcast before
     * this check can throw.
     */
    public LocalFileTransferTask(Context context, Device device, FileTransferListener2 listener, SlinkFileTransferUtils.TransferOptions options) {
        super(context, device, listener, options);
        if (options.targetDirectory == null) {
            throw new IllegalArgumentException("Target Directory cannot be null");
        }
    }

    @Override
    public final boolean isDownload() {
        return false;
    }

    @Override
    public final boolean isAutoUpload() {
        return false;
    }

    @Override
    public final int getTotalCount() {
        return items.size();
    }

    @Override
    public final int getSkippedCount() {
        return 0;
    }

    @Override
    public final String getLabel() {
        // Needs at least one added item; with none, get(0) throws IndexOutOfBoundsException.
        return items.get(0).file.getName();
    }

    @Override
    public final void addFromCursor(Cursor c, boolean isDirectory) {
        TransferItem item = new TransferItem();
        String path = CursorUtils.getStringOrThrow(c, "_data");
        String contentId = CursorUtils.getStringOrThrow(c, "_id");
        item.file = new File(path);
        // Items from a cursor get "localDeviceId.contentId" ids; addFile uses the source device id
        // and the absolute path instead.
        item.id = DeviceDataModel.getInstance().getLocalDevice().getId() + "." + contentId;
        items.add(item);
        // The session's total grows by each file, as in the other tasks, so progress can move.
        setTotalBytes(getTotalBytes() + item.file.length());
        addDevice(DeviceDataModel.getInstance().getLocalDevice());
    }

    @Override
    public final void addFile(ASPFile aspFile, Device sourceDevice) {
        TransferItem item = new TransferItem();
        // The cast means addFile only takes LocalASPFile instances; any other ASPFile throws
        // ClassCastException.
        item.file = ((LocalASPFile) aspFile).getFile();
        item.id = sourceDevice.getId() + "." + item.file.getAbsolutePath();
        items.add(item);
        setTotalBytes(getTotalBytes() + item.file.length());
        addDevice(sourceDevice);
    }

    @Override
    protected final void doTransfer2() throws Exception {
        final File targetDirectory = getOptions().targetDirectory;
        // mkdirs() returns false when the directory already exists, so the isDirectory() check
        // stops that case from failing.
        if (!targetDirectory.mkdirs() && !targetDirectory.isDirectory()) {
            throw new IllegalArgumentException("Target directory can't be created : " + targetDirectory);
        }

        start2();

        for (final TransferItem item : items) {
            FileUtils.copyFileToDirectory(item.file, targetDirectory);
            // Progress is reported once per file after the copy, so the percentage jumps file by
            // file.
            bytesTransferred(item.file.length());
            if (getOptions().deleteSourceFilesWhenTransferIsComplete) {
                FileUtils.deleteQuietly(item.file);
            }
        }
    }

    @Override
    public final String getTransferIds() {
        // Each id is followed by ";", so two items give "id1;id2;" with a trailing separator.
        StringBuffer buffer = new StringBuffer();
        for (TransferItem item : items) {
            buffer.append(item.id);
            buffer.append(";");
        }
        return buffer.toString();
    }

    private final class TransferItem {
        public File file;
        public String id;
    }
}
