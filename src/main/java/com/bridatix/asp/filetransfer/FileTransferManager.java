/*
 * Declares the contract for a file-transfer manager. It registers FileTransferListener objects and
 * dispatches FileTransferEvent objects to them. It builds FileTransferTask objects from a Cursor,
 * a StorageGatewayFileInfo list, an ASPFileBrowser or a SlinkMediaSet. It looks tasks up by id or
 * through two LruCache views of running and completed transfers, and keeps SaveFileSession
 * handlers. The one implementation shown here comes from FileTransferManagerProvider, which builds
 * FileTransferManagerImpl.
 */
package com.bridatix.asp.filetransfer;

import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.util.LruCache;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.dws.handlers.SaveFileSession;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaSet;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface FileTransferManager {
    void addListener(FileTransferListener listener);

    void removeListener(FileTransferListener listener);

    void dispatchEvent(FileTransferEvent event);

    /**
     * LruCache drops its least recently used entries once its size bound is reached, so a task a
     * caller expects may no longer be in the returned cache.
     */
    LruCache<String, FileTransferTask> getTransferCache();

    LruCache<String, FileTransferTask> getCompletedTransferCache();

    FileTransferTask getTransfer(String transferId);

    void cancelAll();

    /**
     * Each creation method differs only in where its items come from, and each takes
     * TransferOptions. The exception is createTransfer, which takes only a String key.
     */
    FileTransferTask createTransferFromCursor(final Cursor data, final Device source, final Device target, SlinkFileTransferUtils.TransferOptions opts);

    FileTransferTask createTransferFromItems(final List<StorageGatewayFileInfo> files, final Device target, SlinkFileTransferUtils.TransferOptions opts);

    <T extends ASPFile> FileTransferTask createTransferFromBrowser(ASPFileBrowser<T> browser, Device source, Device target, SlinkFileTransferUtils.TransferOptions opts) throws InterruptedException, IOException;

    FileTransferTask createTransferFromMediaSet(SlinkMediaSet mediaSet, MediaScannerConnection.OnScanCompletedListener completedListener, SlinkFileTransferUtils.TransferOptions opts);

    FileTransferTask createTransfer(String key);

    boolean isActive();

    boolean isDeviceBusy(Device device);

    void reset();

    SaveFileSession getHandler(String key);

    void onDeviceChanged(final Device device);

    void updateDeviceName(final Device device, final String newName);

    Set<FileTransferTask> getTransfers();

    void addSession(FileTransferSession session);

    void moveToCompleted(SaveFileSession handler);

    void addAutoUpload(final SaveFileSession session, final boolean suppressNotification);

    SaveFileSession findHandler(String sessionId);

    void release();

    Collection<SaveFileSession> getHandlers();

    /**
     * Two pause controls exist: this one takes no id, while setTransferPaused selects a single
     * transfer by its id.
     */
    void setPaused(boolean paused);

    void sendMediaSetToDevice(SlinkMediaSet mediaSet, Device target, SlinkFileTransferUtils.TransferOptions opts);

    void sendMediaSet(SlinkMediaSet mediaSet, SlinkFileTransferUtils.TransferOptions opts);

    void setTransferPaused(String transferId, boolean pause);
}
