/*
 * Carries one app's notification preferences across Binder: two names, a sound type, a badge
 * count, an enabled switch and an alert style. The protected constructor reads the fields in the
 * order writeToParcel writes them (string, string, int, int, byte, int), so any new field must go
 * at the same position in both. The nested AlertType maps the alert style to and from the int used
 * on the wire.
 */
package com.samsung.android.hostmanager.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationApp implements Parcelable {

    private String appName;
    private String packageName;
    private int soundType;
    private int badgeCount;
    private boolean enabled;
    private NotificationApp.AlertType alertType;

    protected NotificationApp(Parcel parcel) {
        this.appName = parcel.readString();
        this.packageName = parcel.readString();
        this.soundType = parcel.readInt();
        this.badgeCount = parcel.readInt();
        // Only a byte of exactly 1 counts as enabled; writeToParcel writes either 1 or 0.
        byte enable = parcel.readByte();
        this.enabled = enable == 1;
        int alert = parcel.readInt();
        // Unknown codes do not fail the read: fromValue turns them into FULL_SCREEN_POPUP.
        this.alertType = NotificationApp.AlertType.fromValue(alert);
    }

    /**
     * Leaves the strings and alertType null and the numbers at zero; writeToParcel copes with the
     * null alertType.
     */
    public NotificationApp() {
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.appName);
        parcel.writeString(this.packageName);
        parcel.writeInt(this.soundType);
        parcel.writeInt(this.badgeCount);
        if (this.enabled) {
            parcel.writeByte((byte)1);
        } else {
            parcel.writeByte((byte)0);
        }

        // A null alertType, as the no-argument constructor leaves it, is written as FULL_SCREEN_POPUP.
        parcel.writeInt(this.alertType != null ? this.alertType.getValue() : NotificationApp.AlertType.FULL_SCREEN_POPUP.getValue());
    }

    public static final Creator<com.samsung.android.hostmanager.aidl.NotificationApp> CREATOR = new Creator() {
        public final Object createFromParcel(Parcel parcel) {
            return new NotificationApp(parcel);
        }

        public final Object[] newArray(int size) {
            return new NotificationApp[size];
        }
    };

    /**
     * Each constant's value is its code on the wire, so renumbering one breaks parcels exchanged
     * with the other side.
     */
    public enum AlertType {
        FULL_SCREEN_POPUP(0),
        MINI_POPUP(1),
        NO_ALERT(2);
        private final int value;

        AlertType(int v) {
            value = v;
        }

        public final int getValue() {
            return value;
        }

        /**
         * Maps 0, 1 and 2 to their constants and any other int, such as 5 or -1, to
         * FULL_SCREEN_POPUP, so it never returns null.
         */
        public static NotificationApp.AlertType fromValue(int i) {
            AlertType alertType;
            switch(i) {
                case 0:
                    alertType = FULL_SCREEN_POPUP;
                    break;
                case 1:
                    alertType = MINI_POPUP;
                    break;
                case 2:
                    alertType = NO_ALERT;
                    break;
                default:
                    alertType = FULL_SCREEN_POPUP;
                    break;
            }
            return alertType;
        }
    }
}
