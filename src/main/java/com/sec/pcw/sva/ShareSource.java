/*
 * Holds the device id, name, size, content Uri, path and MIME type of one share source and moves
 * them between components as a Parcelable. writeToParcel and the Parcel constructor handle the six
 * fields in the same order, and CREATOR rebuilds instances through that constructor.
 */
package com.sec.pcw.sva;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.bridatix.asp.common.util.AspLogLevels;

public class ShareSource implements Parcelable {
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_DWS;

    /**
     * Reads fields in exactly the order writeToParcel writes them; swapping any two reads shifts
     * every later value.
     */
    public ShareSource(Parcel parcel) {
        ClassLoader classLoader = ShareSource.class.getClassLoader();
        deviceId = parcel.readString(); 
        name = parcel.readString(); 
        size = parcel.readLong();
        uri = parcel.readParcelable(classLoader);
        path = parcel.readString();
        mimeType = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel parcel, int ignored) {
    	parcel.writeString(deviceId);
    	parcel.writeString(name);
    	parcel.writeLong(size);
    	parcel.writeParcelable(uri, 0);
    	parcel.writeString(path);
    	parcel.writeString(mimeType);
    }

    public static final Parcelable.Creator<ShareSource> CREATOR = new Parcelable.Creator() {
		@Override
		public final Object createFromParcel(Parcel parcel) {
			return new ShareSource(parcel);
		}

		@Override
		public final Object[] newArray(int size) {
			return new ShareSource[size];
		}
	};    
   
    public final String deviceId;
    public final String name;
    public final long size;
    public final Uri uri;
    public final String path;
    public final String mimeType;

}
