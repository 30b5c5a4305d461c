package com.samsung.android.sdk.samsunglink;

/**
 * Provides class for Manifest information of Samsung Link
 */
public final class Manifest {

    /**
     * Provides class for the permissions the Samsung Link allows.
     */
    public static final class permission    {

        /**
         * Protected, used for cloud-to-device messages.
         */
        public static final String C2D_MESSAGE = "com.samsung.android.sdk.samsunglink.permission.C2D_MESSAGE";

        /**
         * Protected, Decides who can send broadcasts related to Samsung Link.
         */
        public static final String BROADCAST_SAMSUNG_LINK = "com.samsung.android.sdk.samsunglink.permission.BROADCAST_SAMSUNG_LINK";

        /**
         * Protected, Decides who can use private Samsung Link functionality.
         */
        public static final String PRIVATE_ACCESS = "com.samsung.android.sdk.samsunglink.permission.PRIVATE_ACCESS";

        /**
         * Public, Decides who can use functionality in samsung link that one has permission to use. Used for all normal usage permissions.
         */
        public static final String PUBLIC_ACCESS = "com.samsung.android.sdk.samsunglink.permission.PUBLIC_ACCESS";
    }
}
