package com.samsung.android.hostmanager.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One clock face of the wearable; updateClocks sends the list back to the host manager. Wire
 * layout: packageName, className, clockName, selected, written and read in this one order.
 * Booleans travel as int 1/0.
 */
public class ClocksSetup implements Parcelable {

    private String packageName;
    private String className;
    private String clockName;
    private boolean selected;

    public static final Creator<ClocksSetup> CREATOR = new Creator() {
        public final Object createFromParcel(Parcel parcel) {
            return new ClocksSetup(parcel);
        }

        public final Object[] newArray(int size) {
            return new ClocksSetup[size];
        }
    };

    protected ClocksSetup(Parcel parcel) {
        this.packageName = parcel.readString();
        this.className = parcel.readString();
        this.clockName = parcel.readString();
        this.selected = parcel.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.packageName);
        parcel.writeString(this.className);
        parcel.writeString(this.clockName);
        parcel.writeInt(this.selected ? 1 : 0);
    }
}
