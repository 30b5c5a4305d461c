/*
 * Passes five strings across Binder as a single string array, in a fixed positional order shared
 * by the constructor, readFromParcel and writeToParcel.
 */
package com.samsung.android.hostmanager.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class BackupInfo implements Parcelable {

    private String value1;
    private String value2;
    private String value3;
    private String value4;
    private String value5;

    public static final Creator<BackupInfo> CREATOR = new Creator() {
        public final Object createFromParcel(Parcel parcel) {
            return new BackupInfo(parcel);
        }

        public final Object[] newArray(int size) {
            return new BackupInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public BackupInfo(Parcel parcel) {
        // readStringArray fills an array of the caller's size, and Parcel rejects a count other
        // than five, so the writer must send exactly five entries, as writeToParcel does; null
        // entries stay null.
        String[] values = new String[5];
        parcel.readStringArray(values);
        this.value1 = values[0];
        this.value2 = values[1];
        this.value3 = values[2];
        this.value4 = values[3];
        this.value5 = values[4];
    }

    /**
     * Overwrites all five fields with the same layout the constructor reads, so an existing
     * instance can be refreshed in place.
     */
    public final void readFromParcel(Parcel parcel) {
        String[] values = new String[5];
        parcel.readStringArray(values);
        this.value1 = values[0];
        this.value2 = values[1];
        this.value3 = values[2];
        this.value4 = values[3];
        this.value5 = values[4];
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeStringArray(new String[]{this.value1, this.value2, this.value3, this.value4, this.value5});
    }
}
