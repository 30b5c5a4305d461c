/*
 * Static forwarder: the carrier code is OperatorInfo's CSC sales code, "" when it is unset.
 */
package com.sec.pcw.hybrid.update;

/**
 * The carrier the device was sold for, as OperatorInfo gives it.
 */
public final class CarrierInfo {
    private CarrierInfo() {
    }

    public static String getCarrierCode() {
        return OperatorInfo.getCarrierCode();
    }
}
