/*
 * Describes a cloud storage device: its id, total and used capacity in bytes, web storage sign-in
 * state and credentials, plus calls to build an IntentFilter for a broadcast action and to delete
 * its metadata through a ContentResolver. It also holds shared int codes, where
 * REFRESH_FROM_UNKNOWN is -1 and the rest run from 1 to 9, and string keys for extras and
 * broadcasts.
 */
package com.bridatix.asp.common.datamodel;

import android.content.ContentResolver;
import android.content.IntentFilter;

public interface CloudDevice {
	/**
	 * 1048576 is 1024 × 1024, for converting the byte capacities below to megabytes.
	 */
	public static final long BYTES_PER_MEGABYTE = 1048576;

	int REFRESH_FROM_UNKNOWN = -1;
	int REFRESH_FROM_PHOTOS = 1;
	int REFRESH_FROM_MUSIC = 2;
	int REFRESH_FROM_VIDEOS = 3;
	int REFRESH_FROM_FILES = 4;
	int REFRESH_FROM_HOME = 5;
	int REFRESH_FROM_RECENT = 6;
	int REFRESH_FROM_LAUNCH = 7;
	int REFRESH_NEW_ACCOUNT = 8;
	int REFRESH_FROM_DOCUMENTS = 9;
	String REFRESH_FROM_KEY = "REFRESH_FROM_KEY";
	String DEVICE_ID_EXTRA_KEY = "DEVICE_ID_EXTRA_KEY";

	/**
	 * These action strings use the com.bridatix.asp.datamodel.Device prefix, not this interface's
	 * package, so match them exactly as written.
	 */
	String BROADCAST_DEVICE_REFRESH = "com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_REFRESH";
	String BROADCAST_DEVICE_STATE_CHANGE = "com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE";
	String BROADCAST_DEVICE_STATE_CHANGE_WITH_DATA = "com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE_WITH_DATA";
	String BROADCAST_DEVICE_NOW_ONLINE = "com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_NOW_ONLINE";

	int getId();

	long getCapacityInBytes();

	void setCapacityInBytes(long capacity);

	long getUsedCapacityInBytes();

	void setUsedCapacityInBytes(long used);

	String getWebStorageUserId();

	void setWebStorageUserId(String userId);

	String getWebStoragePw();

	boolean isWebStorageSignedIn();

	void setWebStorageSignedIn(boolean signedIn);

	IntentFilter buildDeviceIntentFilterForAction(String action);

	void deleteAllMetaData(ContentResolver contentResolver);
}
