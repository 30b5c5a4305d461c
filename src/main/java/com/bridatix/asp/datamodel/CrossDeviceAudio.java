/*
 * Lazily created singleton audio table; its one override names the CROSS_DEVICE_AUDIO table, and
 * the holder class defers construction until first access.
 */
package com.bridatix.asp.datamodel;

public final class CrossDeviceAudio extends AudioTable {
    private static final class Holder {
        private static CrossDeviceAudio INSTANCE = new CrossDeviceAudio();
    }

    public static CrossDeviceAudio getCrossDeviceAudioInstance() {
        return Holder.INSTANCE;
    }

    private CrossDeviceAudio() {
    }

    @Override
    protected final String getTableName() {
        return "CROSS_DEVICE_AUDIO";
    }
}
