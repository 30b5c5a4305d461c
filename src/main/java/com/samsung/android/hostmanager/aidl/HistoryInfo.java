/*
 * Sends five strings across Binder as one string array. The fourth slot holds a flag that is
 * turned into "true" or "false" when written.
 */
package com.samsung.android.hostmanager.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class HistoryInfo implements Parcelable {

    private String value1;
    private String value2;
    private String value3;
    private String flag;

    private String value5;

    public static final Creator<HistoryInfo> CREATOR = new Creator() {
        public final Object createFromParcel(Parcel parcel) {
            return new HistoryInfo(parcel);
        }

        public final Object[] newArray(int size) {
            return new HistoryInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    protected HistoryInfo(Parcel parcel) {
        // Slots are positional, and the array length must match the five entries written, or
        // Parcel rejects the read.
        String[] values = new String[5];
        parcel.readStringArray(values);
        this.value1 = values[0];
        this.value2 = values[1];
        this.value3 = values[2];
        this.flag = values[3];
        this.value5 = values[4];
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // Boolean.valueOf(String) is true only for "true" in any case, so "TRUE" is sent as
        // "true", while null or "yes" is sent as "false".
        String flag = Boolean.valueOf(this.flag).toString();
        parcel.writeStringArray(new String[]{this.value1, this.value2, this.value3, flag, this.value5});
    }
}
