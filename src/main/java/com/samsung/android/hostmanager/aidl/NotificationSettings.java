/*
 * Carries notification settings across Binder as four boolean flags and a volume. On the wire, the
 * enabled byte comes first, then the volume int, then the vibrate, preview and sound bytes. The
 * constructor and writeToParcel must keep that order.
 */
package com.samsung.android.hostmanager.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationSettings implements Parcelable {

    private boolean enabled;
    private int volume;
    private boolean vibrate;
    private boolean preview;
    private boolean sound;

    public static final Creator<NotificationSettings> CREATOR = new Creator() {
        public final Object createFromParcel(Parcel parcel) {
            return new NotificationSettings(parcel);
        }

        public final Object[] newArray(int size) {
            return new NotificationSettings[size];
        }
    };

    protected  NotificationSettings(Parcel parcel) {
        // Each flag is true only when its byte equals 1; any other value, such as 2, reads as
        // false.
        int temp = parcel.readByte();
        this.enabled = temp == 1;
        this.volume = parcel.readInt();
        temp = parcel.readByte();
        this.vibrate = temp == 1;
        temp = parcel.readByte();
        this.preview = temp == 1;
        temp = parcel.readByte();
        this.sound = temp == 1;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        byte temp;
        if (this.enabled) {
            temp = 1;
        } else {
            temp = 0;
        }
        parcel.writeByte(temp);
        // The flags argument is reused to hold the volume and has no effect on what is written.
        flags = this.volume;
        parcel.writeInt(flags);
        if (this.vibrate) {
            temp = 1;
        } else {
            temp = 0;
        }
        parcel.writeByte(temp);
        if (this.preview) {
            temp = 1;
        } else {
            temp = 0;
        }
        parcel.writeByte(temp);
        if (this.sound) {
            temp = 1;
        } else {
            temp = 0;
        }
        parcel.writeByte(temp);
    }
}
