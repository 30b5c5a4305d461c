package com.samsung.android.sdk.samsunglink.network;

import android.os.Parcel;
import android.os.ParcelFormatException;
import android.os.Parcelable;

/**
 * Parcelable configuration holding the group ID, peer ID and instance ID used by the Samsung Link SCS core.
 */
public class SlinkScsCoreConfig implements Parcelable {
    private String mGroupId;
    private String mPeerId;
    private String  mInstanceId;
    
    /**
     * Compared through longValue() when reading, so the boxed Long never takes part in an identity
     * check.
     */
    private static final Long PARCEL_VERSION = 1L;
    
    /**
     * Creates the object for the SCS core configuration.
     * @param groupId ID of the Samsung Link group.
     * @param peerId ID of Samsung Link secure peer.
     * @param instanceId Instance ID
     */
    public SlinkScsCoreConfig(String groupId, String peerId, String instanceId) {
    	mGroupId = groupId;
    	mPeerId = peerId;
    	mInstanceId = instanceId;
    }

	/**
	 * This API is to return Group ID informaiton stored in this configuration.
	 *
	 * @return Group ID
	 */
	
	public String getGroupId() {
		return mGroupId;
	}
	
	/**
	 * This API is for setting GroupID information into this configuration.
	 * 
	 * @param groupId Group ID
	 */
	
	public void setGroupId(String groupId) {
		mGroupId = groupId;
	}
	
	/**
	 * This API is for returning PeerId information stored in this configuration.
	 * 
	 * @return Peer ID
	 */
	
	public String getPeerId() {
		return mPeerId;
	}
	
	/**
	 * This API is for setting PeerId  into this configuration.
	 * 
	 * @param peerId Peer ID
	 */
	
	public void setPeerId(String peerId) {
		mPeerId = peerId;
	}
	

	/**
	 * This API is for returning InstanceId information from this configuration.
	 *
	 * @return Instance ID
	 */
	
	public String getInstanceId() {
		return mInstanceId;
	}
	
	/**
	 * This API is for setting the InstanceId information into this configuration.
	 * 
	 * @param instanceId Instance ID
	 */
	
	public void setInstanceId(String instanceId) {
		mInstanceId = instanceId;	
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The version goes first, then group, peer and instance IDs; the private Parcel
		// constructor reads them back in exactly this order.
		parcel.writeLong(PARCEL_VERSION);
		parcel.writeString(getGroupId());
		parcel.writeString(getPeerId());
		parcel.writeString(getInstanceId());
	}

    private SlinkScsCoreConfig(Parcel parcel) {
    	long version = parcel.readLong();
    	// Any other version makes createFromParcel throw, so changing PARCEL_VERSION breaks
    	// reading parcels written with the old value.
    	if (version != PARCEL_VERSION.longValue()) {
    		throw new ParcelFormatException("Unexpected parcel version. "
    				+ "Got version " + version + ". Expected version " + PARCEL_VERSION);
    	}
    	
    	// Reads must mirror the write order in writeToParcel; any of the three IDs may come back
    	// null if null was written.
    	setGroupId(parcel.readString());
    	setPeerId(parcel.readString());
    	setInstanceId(parcel.readString());
	}

	public static final Parcelable.Creator<SlinkScsCoreConfig> CREATOR =
		new Parcelable.Creator<SlinkScsCoreConfig>() {
			@Override
			public final SlinkScsCoreConfig createFromParcel(Parcel parcel) {
				return new SlinkScsCoreConfig(parcel);
			}
		
			@Override
			public final SlinkScsCoreConfig[] newArray(int size) {
				return new SlinkScsCoreConfig[size];
			}
		};
	}
