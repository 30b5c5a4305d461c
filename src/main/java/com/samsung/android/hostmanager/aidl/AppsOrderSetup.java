package com.samsung.android.hostmanager.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The place of one app in the wearable's app order. Wire layout: packageName, className, order,
 * written and read in this one order.
 */
public class AppsOrderSetup implements Parcelable {

    private String packageName;
    private String className;
    private int order;

    public static final Creator<AppsOrderSetup> CREATOR = new Creator() {
        public final Object createFromParcel(Parcel parcel) {
            return new AppsOrderSetup(parcel);
        }

        public final Object[] newArray(int size) {
            return new AppsOrderSetup[size];
        }
    };

    protected AppsOrderSetup(Parcel parcel) {
        this.packageName = parcel.readString();
        this.className = parcel.readString();
        this.order = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.packageName);
        parcel.writeString(this.className);
        parcel.writeInt(this.order);
    }
}
