/*
 * Holds the state of one incoming save-file transfer as a FileTransferSession, so progress and
 * status can be reported through the shared transfer interface. The owner feeds it the file count,
 * sizes, current index and name, bytes sent and status through setters. createFile and deleteFile
 * manage the single cache file currently being received, under the savefiles_cache folder of the
 * app cache. Progress is derived from transferredSize against totalSize. The end time is stamped
 * when the status becomes STOPPED.
 */
package com.bridatix.asp.dws.handlers;

import android.content.Context;

import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.filetransfer.FileTransferSession;
import com.bridatix.storage.StorageHelper;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public final class SaveFileSession implements FileTransferSession {
	/**
	 * Taken once from the session key, so cache file names stay the same for the whole session.
	 */
	private final int hashCode;
	private final File cacheDir;
	private final String sessionKey;

	private long currentBytesSent;
	private long currentFileSize;
	private long transferredSize;
	private long totalSize;
	private int fileCount;
	private String destination;
	private String savePath;
	private String currentFileName;
	private boolean cancelled;
	private boolean finished;
	private File file;
	/**
	 * Stays at -1 until the owner sets the index of the first file.
	 */
	private int currentFileIndex = -1;
	private final long startTime = System.currentTimeMillis();
	private long lastUpdate;
	private Status status = Status.INIT;
	private Device device;

	public SaveFileSession(final Context context, final String sessionKey) {
		this.cacheDir = new File(StorageHelper.getCacheDir(context), "savefiles_cache");
		this.sessionKey = sessionKey;
		hashCode = sessionKey.hashCode();
		cacheDir.mkdirs();
	}

	public File getFile() {
		return file;
	}

	/**
	 * The previous cache file is deleted before a new one is named, so at most one cache file per
	 * session exists at a time; set the current index first. With a hash of -12345 and index 2,
	 * the file is 12345.2 in the cache folder.
	 */
	public File createFile() {
		FileUtils.deleteQuietly(file);
		file = new File(cacheDir, Math.abs(hashCode) + "." + currentFileIndex);
		return file;
	}

	public void deleteFile() {
		FileUtils.deleteQuietly(file);
		file = null;
	}

	public int getFileCount() {
		return fileCount;
	}

	public void setFileCount(final int fileCount) {
		this.fileCount = fileCount;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(final long totalSize) {
		this.totalSize = totalSize;
	}

	@Override
	public String getDestination() {
		return destination;
	}

	public void setDestination(final String destination) {
		this.destination = destination;
	}

	@Override
	public int getCurrentFileIndex() {
		return currentFileIndex;
	}

	public void setCurrentFileIndex(final int currentFileIndex) {
		this.currentFileIndex = currentFileIndex;
	}

	@Override
	public String getFileName() {
		return currentFileName;
	}

	public void setCurrentFileName(final String currentFileName) {
		this.currentFileName = currentFileName;
	}

	@Override
	public long getCurrentBytesSent() {
		return currentBytesSent;
	}

	public void setCurrentBytesSent(final long currentBytesSent) {
		this.currentBytesSent = currentBytesSent;
	}

	@Override
	public long getCurrentFileBytes() {
		return currentFileSize;
	}

	public void setCurrentFileSize(final long currentFileSize) {
		this.currentFileSize = currentFileSize;
	}

	public long getTransferredSize() {
		return transferredSize;
	}

	public void setTransferredSize(final long transferredSize) {
		this.transferredSize = transferredSize;
	}

	@Override
	public Status getStatus() {
		return status;
	}

	@Override
	public void setStatus(final Status status) {
		// lastUpdate is written only when the new status is STOPPED. getEndTime therefore returns
		// 0 until then, and afterwards the time of the latest STOPPED setting.
		this.status = status;

		if (isStopped()) {
			lastUpdate = System.currentTimeMillis();
		}
	}

	@Override
	public String getSessionId() {
		return sessionKey;
	}

	@Override
	public String getLabel() {
		return savePath;
	}

	public void setSavePath(final String saveFolder) {
		this.savePath = saveFolder;
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public int getPercent() {

		// A total of zero or less gives 0, which also avoids dividing by zero.
		if (totalSize <= 0) {
			return 0;
		}

		if (transferredSize > totalSize) {
			return 100;
		}

		// Multiplying before dividing keeps integer precision: 512 of 2048 bytes gives 51200 /
		// 2048 = 25. Values above the total are already capped at 100 above.
		return (int) (transferredSize * 100 / totalSize);
	}

	@Override
	public boolean isAborted() {
		return cancelled;
	}

	public void cancel() {
		this.cancelled = true;
	}

	@Override
	public boolean isStopped() {
		return FileTransferSession.Status.STOPPED.equals(status);
	}

	@Override
	public int getTotalCount() {
		return fileCount;
	}

	@Override
	public int getSkippedCount() {
		return 0;
	}

	@Override
	public Set<Device> getDevices() {
		// Reports the remote device set by setDevice, while getDevice below returns the local
		// device from DeviceDataModel.
		return device == null ? Collections.<Device>emptySet() : Collections.singleton(device);
	}

	public Device getRemoteDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	@Override
	public Device getDevice() {
		return DeviceDataModel.getInstance().getLocalDevice();
	}

	@Override
	public long getEndTime() {
		return lastUpdate;
	}

	@Override
	public long getTotalBytes() {
		return totalSize;
	}

	@Override
	public long getTotalBytesSent() {
		return transferredSize;
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public boolean isRunning() {
		// Both the starting INIT state and SENDING count as running; no other status does.
		return Status.INIT.equals(status) || Status.SENDING.equals(status);
	}

	@Override
	public boolean isDownload() {
		return true;
	}

	@Override
	public boolean isAutoUpload() {
		return false;
	}

	/**
	 * The finished flag is independent of status, and setStatus does not change it.
	 */
	public void setFinished(final boolean finished) {
		this.finished = finished;
	}

	public boolean isFinished() {
		return finished;
	}

	@Override
	public boolean isPaused() {
		return false;
	}

	@Override
	public boolean isThemeEnabled() {
		return false;
	}
}
