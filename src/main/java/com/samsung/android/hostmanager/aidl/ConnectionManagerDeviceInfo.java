package com.samsung.android.hostmanager.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device the host manager's connection manager reports as connected. Wire layout: deviceName,
 * address, connectionType, written and read in this one order.
 */
public class ConnectionManagerDeviceInfo implements Parcelable {

    private String deviceName;
    private String address;
    private int connectionType;

    public static final Creator<ConnectionManagerDeviceInfo> CREATOR = new Creator() {
        public final Object createFromParcel(Parcel parcel) {
            return new ConnectionManagerDeviceInfo(parcel);
        }

        public final Object[] newArray(int size) {
            return new ConnectionManagerDeviceInfo[size];
        }
    };

    protected ConnectionManagerDeviceInfo(Parcel parcel) {
        this.deviceName = parcel.readString();
        this.address = parcel.readString();
        this.connectionType = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.deviceName);
        parcel.writeString(this.address);
        parcel.writeInt(this.connectionType);
    }
}
