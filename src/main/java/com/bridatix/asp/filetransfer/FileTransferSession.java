package com.bridatix.asp.filetransfer;

import com.bridatix.asp.datamodel.Device;

import java.util.Set;

/**
 * Implemented by both FileTransferTask and SaveFileSession, which the service treats alike when it
 * picks a session and builds its notification.
 */
public interface FileTransferSession {

    /**
     * The values returned by getStatus and accepted by setStatus.
     */
    enum Status {INIT, SENDING, STOPPED, COMPLETED}

    String getSessionId();

    void setStatus(Status status);

    long getStartTime();

    int getPercent();

    boolean isAborted();

    boolean isStopped();

    /**
     * Returns the total number of files to be transferred in this session.
     *
     * @return the total number of files
     */
    int getTotalCount();

    int getSkippedCount();

    Set<Device> getDevices();

    Device getDevice();

    long getEndTime();

    long getTotalBytes();

    long getTotalBytesSent();

    String getLabel();

    boolean isActive();

    boolean isRunning();

    boolean isDownload();

    boolean isAutoUpload();

    /**
     * Return the number of the file that is currently being transferred. The user readable progress is calculated by adding 1 to this value.
     *
     * @return the number of the file that is currently being transferred.
     */
    int getCurrentFileIndex();

    String getFileName();

    long getCurrentBytesSent();

    long getCurrentFileBytes();

    Status getStatus();

    String getDestination();

    boolean isPaused();

	boolean isThemeEnabled();
}
