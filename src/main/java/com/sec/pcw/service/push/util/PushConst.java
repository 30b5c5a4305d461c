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

    // ------------------------------------------------
    // For the SPP push client
    // ------------------------------------------------
    /**
     * The SPP push client is another app. SppRegistrar binds its IPushClientService to register
     * and unregister; the client answers a registration, and delivers each push message, by
     * broadcast to the registered package. PushMsgReceiver takes both.
     */
    public static final class SppClient {
        /** Bind action of the client's service (its AIDL descriptor), in the client's package. */
        public static final String SERVICE_ACTION = "com.sec.spp.push.IPushClientService";
        public static final String PACKAGE = "com.sec.spp.push";
        /** The id this app registers under; the client names it in each broadcast. */
        public static final String APP_ID = "YOUR_SPP_APP_ID";

        public static final String ACTION_REGISTRATION_CHANGED = "com.sec.spp.action.REGISTRATION_CHANGED";
        public static final String ACTION_PUSH_MESSAGE = "com.sec.spp.action.PUSH_MESSAGE";

        public static final String EXTRA_APP_ID = "appId";
        public static final String EXTRA_REGISTRATION_ID = "registrationId";
        /** An SPPErrorCode value: SUCCESS for a registration that gave an id. */
        public static final String EXTRA_STATUS = "status";
        public static final String EXTRA_MESSAGE = "msg";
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
