/*
 * A Device subclass whose only change is a toString that shows just the local IP address.
 */
package com.bridatix.asp.datamodel;

import android.content.Context;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class AllowedDevice extends Device {

    public AllowedDevice(Context context) {
        super(context);
    }
                    
    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append(getLocalIpAddress())
            .toString();
    }
}
