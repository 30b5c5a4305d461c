package com.samsung.android.hostmanager.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One app installed on the wearable and whether it is shown. Wire layout: packageName, className,
 * appName, visible, written and read in this one order. Booleans travel as int 1/0.
 */
public class MyAppsSetup implements Parcelable {

    private String packageName;
    private String className;
    private String appName;
    private boolean visible;

    public static final Creator<MyAppsSetup> CREATOR = new Creator() {
        public final Object createFromParcel(Parcel parcel) {
            return new MyAppsSetup(parcel);
        }

        public final Object[] newArray(int size) {
            return new MyAppsSetup[size];
        }
    };

    protected MyAppsSetup(Parcel parcel) {
        this.packageName = parcel.readString();
        this.className = parcel.readString();
        this.appName = parcel.readString();
        this.visible = parcel.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.packageName);
        parcel.writeString(this.className);
        parcel.writeString(this.appName);
        parcel.writeInt(this.visible ? 1 : 0);
    }
}
