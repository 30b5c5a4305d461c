/*
 * Immutable Parcelable value holding one device's Bluetooth name, id, package, connection status
 * and a support flag; the fields are set once, either by the public constructor or from a parcel,
 * and are only read through getters. CREATOR rebuilds an instance through the protected Parcel
 * constructor, which must read values in exactly the order writeToParcel writes them.
 */
package com.samsung.android.hostmanager.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One wearable known to the host manager. Wire layout: btName, deviceId, packageName, then the
 * int connectStatus and the support flag as int 1/0.
 */
public class WearableConnectInfo implements Parcelable {

    private String btName;
    private String deviceId;
    private String packageName;
    /**
     * 0 unpaired, 1 disconnected, 2 connected.
     */
    private int connectStatus;
    private boolean supportWearableStatus;

    public static final Creator<WearableConnectInfo> CREATOR = new Creator() {
        public final Object createFromParcel(Parcel parcel) {
            return new WearableConnectInfo(parcel);
        }

        public final Object[] newArray(int size) {
            return new WearableConnectInfo[size];
        }
    };

    /**
     * Stores the arguments as given without checks; null strings are allowed and are written to
     * the parcel as null.
     */
    public WearableConnectInfo(String btName, String deviceId, String packageName, int connectStatus,
            boolean supportWearableStatus) {
        this.btName = btName;
        this.deviceId = deviceId;
        this.packageName = packageName;
        this.connectStatus = connectStatus;
        this.supportWearableStatus = supportWearableStatus;
    }

    protected WearableConnectInfo(Parcel parcel) {
        // Strings carry no tags, so swapping two reads would still parse but would silently
        // exchange those fields.
        this.btName = parcel.readString();
        this.deviceId = parcel.readString();
        this.packageName = parcel.readString();
        this.connectStatus = parcel.readInt();
        // Any nonzero int reads as true, so the 1/0 written below round-trips; exactly five values
        // are consumed, and reading more or fewer would shift whatever follows in the parcel.
        this.supportWearableStatus = parcel.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.btName);
        parcel.writeString(this.deviceId);
        parcel.writeString(this.packageName);
        parcel.writeInt(this.connectStatus);
        // The boolean goes out as an int so that the reader above can turn it back with a nonzero
        // test.
        parcel.writeInt(this.supportWearableStatus ? 1 : 0);
    }

    public final String getBtName() {
        return this.btName;
    }

    public final String getDeviceId() {
        return this.deviceId;
    }

    public final String getPackageName() {
        return this.packageName;
    }

    public final int getConnectStatus() {
        return this.connectStatus;
    }

    public final boolean isSupportWearableStatus() {
        return this.supportWearableStatus;
    }
}
