/*
 * Lazily created singleton image table; its one override names the BURST_SHOT_IMAGES table, and
 * the holder class defers construction until first access.
 */
package com.bridatix.asp.datamodel;

public final class BurstShotImages extends ImageTable {
    private static final class Holder {
        private static BurstShotImages INSTANCE = new BurstShotImages();
    }

    public static BurstShotImages getBurstShotImagesInstance() {
        return Holder.INSTANCE;
    }

    private BurstShotImages() {
    }

    @Override
    protected final String getTableName() {
        return "BURST_SHOT_IMAGES";
    }
}
