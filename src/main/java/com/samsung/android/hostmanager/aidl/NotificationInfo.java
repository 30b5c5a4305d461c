package com.samsung.android.hostmanager.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One notification the host manager forwarded to the wearable. Wire layout: packageName, title,
 * text, time, written and read in this one order.
 */
public class NotificationInfo implements Parcelable {

    private String packageName;
    private String title;
    private String text;
    private long time;

    public static final Creator<NotificationInfo> CREATOR = new Creator() {
        public final Object createFromParcel(Parcel parcel) {
            return new NotificationInfo(parcel);
        }

        public final Object[] newArray(int size) {
            return new NotificationInfo[size];
        }
    };

    protected NotificationInfo(Parcel parcel) {
        this.packageName = parcel.readString();
        this.title = parcel.readString();
        this.text = parcel.readString();
        this.time = parcel.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.packageName);
        parcel.writeString(this.title);
        parcel.writeString(this.text);
        parcel.writeLong(this.time);
    }
}
