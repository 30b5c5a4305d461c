/*
 * Lazily created singleton image table; its one override names the CROSS_DEVICE_IMAGES table, and
 * the holder class defers construction until first access.
 */
package com.bridatix.asp.datamodel;

public final class CrossDeviceImages extends ImageTable {
    private static final class Holder {
        private static CrossDeviceImages INSTANCE = new CrossDeviceImages();
    }

    public static CrossDeviceImages getCrossDeviceImagesInstance() {
        return Holder.INSTANCE;
    }

    private CrossDeviceImages() {
    }

    @Override
    protected final String getTableName() {
        return "CROSS_DEVICE_IMAGES";
    }
}
