package com.sec.pcw.service.push.util;

import java.util.TreeMap;

public final class PushConst {
    // ------------------------------------------------
    // For PushTypes
    // ------------------------------------------------
    /**
     * This class lists supported push types
     */
    public static final class PushTypes {
        /**
         * getPushTypeList walks this array in this order and keeps the order in its result, so
         * reordering here changes the order callers see.
         */
        public static final String[] types = new String[] {
            "SPP",
            "GCM"
        };
    }

    /**
     * Each constant carries a fixed integer. Values must stay distinct, because the lookup map
     * keeps only the last constant put for a repeated value.
     */
    public enum SPPErrorCode {
        UNDEFINED (0),
        TIMEOUT (-1),
        NETWORK_NOT_AVAILABLE (-2),

        PROVISIONING_DATA_EXISTS (-100),
        INITIALIZATION_ALREADY_COMPLETED (-102),
        PROVISIONING_FAIL (-103),
        INITIALIZATION_FAIL (-104),
        APPLICATION_ALREADY_DEREGISTRATION (-105),

        /* INIT Codes */
        SUCCESS (1000),

        /* Common Codes */
        UNKOWN_MESSAGE_TYPE (2000),
        UNEXPECTED_MESSAGE (2001),
        INTERNAL_SERVER_ERROR (2002),
        INTERRUPTED (2003),

        /* Provision Codes */
        BAD_REQUEST_FOR_PROVISION (3000),
        FAIL_TO_AUTHENTICATE (3001),
        INVALID_DEVICE_TOKEN_TO_REPROVISION (3002),
        PROVISION_EXCEPTION (3003),

        /* VALIDATION Codes */
        CONNECTION_MAX_EXCEEDED (4000),
        INVALID_STATE (4001),
        INVALID_DEVICE_TOKEN (4002),
        INVALID_APP_ID (4003),
        INVALID_REG_ID (4004),
        RESET_BY_NEW_INITIALIZATION (4005),
        REPROVISIONING_REQUIRED (4006),

        REGISTRATION_FAILED (4007),
        DEREGISTRATION_FAILED (4008),

        WRONG_DEVICE_TOKEN (4009),
        WRONG_APP_ID (4010),
        WRONG_REG_ID (4011),
        UNSUPPORTED_PING_SPECIFICATION (4012);

        private final int mValue;

        private static TreeMap<Integer, SPPErrorCode> codesByValue;

        static {
            // Enum constants are built before this block runs, so values() is complete here. The
            // integer lookup is built once.
            codesByValue = new TreeMap<Integer, SPPErrorCode>();
            for (SPPErrorCode code: values()) {
                codesByValue.put (code.getValue(), code);
            }
        }

        SPPErrorCode(final int value) {
            this.mValue = value;
        }

        public final int getValue() {
            return mValue;
        }

        /**
         * Any integer with no matching constant maps to UNDEFINED rather than null.
         */
        public static SPPErrorCode fromValue (final int value) {
            final SPPErrorCode code = codesByValue.get(value);
            return code == null ? UNDEFINED : code;
        }
    }

}
