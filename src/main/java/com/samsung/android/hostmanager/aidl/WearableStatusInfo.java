/*
 * Parcelable value describing one device's status: address, version, battery and memory text,
 * connection and transport codes, and device, model, package and platform names. The Parcel
 * constructor and readFromParcel share one reader, so a newly received instance and one refilled
 * in place follow the same layout, and writeToParcel mirrors that reader field by field. Values
 * come only from the all-fields constructor or from reading a parcel; there are no setters.
 */
package com.samsung.android.hostmanager.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Status of one wearable as the host manager reports it. Battery and memory figures travel as
 * text, and the callers parse them. The two ints sit fourth and fifth; reader and writer keep the
 * order of the fields below.
 */
public class WearableStatusInfo implements Parcelable {

    private String address;
    private String batteryLevel;
    private String binaryVersion;
    private int connectStatus;
    private int transportType;
    private String deviceType;
    private String externalMemoryRemain;
    private String externalMemoryTotal;
    private String memoryRemain;
    private String memoryTotal;
    private String modelName;
    private String packageName;
    private String platformName;

    public static final Creator<WearableStatusInfo> CREATOR = new Creator() {
        public final Object createFromParcel(Parcel parcel) {
            return new WearableStatusInfo(parcel);
        }

        public final Object[] newArray(int size) {
            // Yields an array of nulls, sized for the framework to fill while reading.
            return new WearableStatusInfo[size];
        }
    };

    /**
     * Copies all thirteen arguments unchecked, so nulls pass through and writeToParcel writes them
     * as null strings.
     */
    public WearableStatusInfo(String address, String batteryLevel, String binaryVersion, int connectStatus,
            int transportType, String deviceType, String externalMemoryRemain, String externalMemoryTotal,
            String memoryRemain, String memoryTotal, String modelName, String packageName, String platformName) {
        this.address = address;
        this.batteryLevel = batteryLevel;
        this.binaryVersion = binaryVersion;
        this.connectStatus = connectStatus;
        this.transportType = transportType;
        this.deviceType = deviceType;
        this.externalMemoryRemain = externalMemoryRemain;
        this.externalMemoryTotal = externalMemoryTotal;
        this.memoryRemain = memoryRemain;
        this.memoryTotal = memoryTotal;
        this.modelName = modelName;
        this.packageName = packageName;
        this.platformName = platformName;
    }

    protected WearableStatusInfo(Parcel parcel) {
        // Delegating keeps the read order in one place: a new field needs one read in
        // readFromParcel and one write in writeToParcel, at the same position.
        readFromParcel(parcel);
    }

    /**
     * Fills this instance again; the AIDL inout argument copies the service's changes back this way.
     */
    public final void readFromParcel(Parcel parcel) {
        // Overwrites every field, so nothing from the previous contents survives a refill; it
        // starts at the parcel's current position, and the caller must have placed that position
        // at this object's data.
        this.address = parcel.readString();
        this.batteryLevel = parcel.readString();
        this.binaryVersion = parcel.readString();
        // Reads must match writeToParcel exactly: if an int were read where a string was written,
        // this field and every one after it would come back wrong, with no error at that point.
        this.connectStatus = parcel.readInt();
        this.transportType = parcel.readInt();
        this.deviceType = parcel.readString();
        this.externalMemoryRemain = parcel.readString();
        this.externalMemoryTotal = parcel.readString();
        this.memoryRemain = parcel.readString();
        this.memoryTotal = parcel.readString();
        this.modelName = parcel.readString();
        this.packageName = parcel.readString();
        this.platformName = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Mirrors readFromParcel one for one; reordering here without changing the reader garbles
        // every field after the first difference on the receiving side.
        parcel.writeString(this.address);
        parcel.writeString(this.batteryLevel);
        parcel.writeString(this.binaryVersion);
        parcel.writeInt(this.connectStatus);
        parcel.writeInt(this.transportType);
        parcel.writeString(this.deviceType);
        parcel.writeString(this.externalMemoryRemain);
        parcel.writeString(this.externalMemoryTotal);
        parcel.writeString(this.memoryRemain);
        parcel.writeString(this.memoryTotal);
        parcel.writeString(this.modelName);
        parcel.writeString(this.packageName);
        parcel.writeString(this.platformName);
    }

    public final String getAddress() {
        return this.address;
    }

    public final String getBatteryLevel() {
        return this.batteryLevel;
    }

    public final String getBinaryVersion() {
        return this.binaryVersion;
    }

    public final int getConnectStatus() {
        return this.connectStatus;
    }

    /**
     * 1, 2 and 16 are the codes the callers tell apart.
     */
    public final int getTransportType() {
        return this.transportType;
    }

    public final String getDeviceType() {
        return this.deviceType;
    }

    public final String getExternalMemoryRemain() {
        return this.externalMemoryRemain;
    }

    public final String getExternalMemoryTotal() {
        return this.externalMemoryTotal;
    }

    public final String getMemoryRemain() {
        return this.memoryRemain;
    }

    public final String getMemoryTotal() {
        return this.memoryTotal;
    }

    public final String getModelName() {
        return this.modelName;
    }

    public final String getPackageName() {
        return this.packageName;
    }

    public final String getPlatformName() {
        return this.platformName;
    }
}
