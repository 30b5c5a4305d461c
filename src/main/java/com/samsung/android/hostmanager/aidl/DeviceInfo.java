package com.samsung.android.hostmanager.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device the host manager knows, as getDeviceInfo, getLocalDevice and getDeviceList return it.
 * Wire layout: deviceName, address, deviceType, connectStatus, written and read in this one order.
 */
public class DeviceInfo implements Parcelable {

    private String deviceName;
    private String address;
    private String deviceType;
    private int connectStatus;

    public static final Creator<DeviceInfo> CREATOR = new Creator() {
        public final Object createFromParcel(Parcel parcel) {
            return new DeviceInfo(parcel);
        }

        public final Object[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    protected DeviceInfo(Parcel parcel) {
        this.deviceName = parcel.readString();
        this.address = parcel.readString();
        this.deviceType = parcel.readString();
        this.connectStatus = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.deviceName);
        parcel.writeString(this.address);
        parcel.writeString(this.deviceType);
        parcel.writeInt(this.connectStatus);
    }
}
