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

    int getPriority();

    boolean isPending();

    boolean isAllowed();

    /**
     * Returns the total number of files to be transferred in this session.
     *
     * @return the total number of files
     */
    int getTotalCount();

    int getErrorCode();

    Set<Device> getDevices();

    Device getDevice();

    long getCreatedTime();

    long getUpdatedTime();

    long getEndTime();

    String getLabel();

    boolean isActive();

    boolean isRunning();

    boolean isPaused();

    boolean isStopped();

    /**
     * Return the number of the file that is currently being transferred. The user readable progress is calculated by adding 1 to this value.
     *
     * @return the number of the file that is currently being transferred.
     */
    int getProgress();

    String getFileName();

    long getSize();

    long getTransferredBytes();

    Status getStatus();

    String getDestination();

    boolean isAutoUpload();

	boolean isThemeEnabled();
}
