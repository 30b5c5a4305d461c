/*
 * Lazily created singleton documents media table; its one override names the
 * CROSS_DEVICE_DOCUMENTS table, and the nested holder class defers construction until first
 * access.
 */
package com.bridatix.asp.datamodel;

public final class CrossDeviceDocuments extends DocumentsMediaTable {
    private static final class Holder {
        private static CrossDeviceDocuments INSTANCE = new CrossDeviceDocuments();
    }

    public static CrossDeviceDocuments getCrossDeviceDocumentsInstance() {
        return Holder.INSTANCE;
    }

    private CrossDeviceDocuments() {
    }

    @Override
    protected final String getTableName() {
        return "CROSS_DEVICE_DOCUMENTS";
    }
}
