/*
 * Moves twelve settings values across Binder and encodes each boolean as the string "true" or
 * "false" rather than as a byte. The constructor reads and writeToParcel writes in the same order:
 * five strings, an int, three strings, an int, then two strings. The two methods must therefore
 * change together. The no-argument constructor leaves booleans false, strings null and ints zero.
 */
package com.samsung.android.hostmanager.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class SettingsSetup implements Parcelable {

    private boolean value1;
    private String value2;
    private boolean value3;
    private boolean value4;
    private String value5;
    private int value6;
    private boolean value7;
    private boolean value8;
    private boolean value9;
    private int value10;
    private String value11;
    private String value12;

    protected SettingsSetup(Parcel parcel) {
        // Boolean.valueOf on the string read gives true only for "true" in any case; null or any
        // other text gives false, so a malformed value becomes false.
        this.value1 = Boolean.valueOf(parcel.readString()).booleanValue();
        this.value2 = parcel.readString();
        this.value3 = Boolean.valueOf(parcel.readString()).booleanValue();
        this.value4 = Boolean.valueOf(parcel.readString()).booleanValue();
        this.value5 = parcel.readString();
        this.value6 = parcel.readInt();
        this.value7 = Boolean.valueOf(parcel.readString()).booleanValue();
        this.value8 = Boolean.valueOf(parcel.readString()).booleanValue();
        this.value9 = Boolean.valueOf(parcel.readString()).booleanValue();
        this.value10 = parcel.readInt();
        this.value11 = parcel.readString();
        this.value12 = parcel.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // Boolean.toString always yields "true" or "false", which the constructor's
        // Boolean.valueOf turns back into the same value.
        String flagText = Boolean.valueOf(this.value1).toString();
        parcel.writeString(flagText);
        // The strings are written as they are, so null stays null.
        String text = this.value2;
        parcel.writeString(text);
        flagText = Boolean.valueOf(this.value3).toString();
        parcel.writeString(flagText);
        flagText = Boolean.valueOf(this.value4).toString();
        parcel.writeString(flagText);
        text = this.value5;
        parcel.writeString(text);
        // The flags argument is overwritten here and serves only to hold each of the two int
        // fields before it is written.
        flags = this.value6;
        parcel.writeInt(flags);
        flagText = Boolean.valueOf(this.value7).toString();
        parcel.writeString(flagText);
        flagText = Boolean.valueOf(this.value8).toString();
        parcel.writeString(flagText);
        flagText = Boolean.valueOf(this.value9).toString();
        parcel.writeString(flagText);
        flags = this.value10;
        parcel.writeInt(flags);
        text = this.value11;
        parcel.writeString(text);
        text = this.value12;
        parcel.writeString(text);
    }

    public static final Creator<SettingsSetup> CREATOR = new Creator() {
        public final Object createFromParcel(Parcel parcel) {
            return new SettingsSetup(parcel);
        }

        public final Object[] newArray(int size) {
            return new SettingsSetup[size];
        }
    };

    public SettingsSetup() {
    }
}
