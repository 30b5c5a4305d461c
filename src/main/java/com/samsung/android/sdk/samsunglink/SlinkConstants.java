package com.samsung.android.sdk.samsunglink;

/**
 * The SlinkConstants contains common information for Samsung Link SDK.
 * The information includes Application IDs and Constants.
 */
public class SlinkConstants {

    /**
     * The Manifest.permission.BROADCAST_SAMSUNG_LINK means protected broadcast permission.
     */
    public static final String SAMSUNG_LINK_BROADCAST_PERMISSION = Manifest.permission.BROADCAST_SAMSUNG_LINK;
    /**
     * The Manifest.permission.PRIVATE_ACCESS means protected private access permission.
     */
    public static final String SAMSUNG_LINK_PRIVATE_ACCESS_PERMISSION = Manifest.permission.PRIVATE_ACCESS;

    /**
     * The SLINK_UI_APP_PACKAGE_NAME means the package name of Slink UI client applications
     */
    public static final String SLINK_UI_APP_PACKAGE_NAME = "com.sec.pcw";
    /**
     * The GALLERY_APP_PACKAGE_NAME means the package name of the gallery client application
     */
    public static final String GALLERY_APP_PACKAGE_NAME = "com.sec.android.gallery3d";
    /**
     * The MUSIC_APP_PACKAGE_NAME means the package name of the music client application
     */
    public static final String MUSIC_APP_PACKAGE_NAME = "com.sec.android.app.music";
    /**
     * The VIDEO_APP_PACKAGE_NAME means the package name of the video client application
     */
    public static final String VIDEO_APP_PACKAGE_NAME = "com.samsung.everglades.video";
    /**
     * The VIDEO_PLAYER_APP_PACKAGE_NAME means the package name of the video player client application
     */
    public static final String VIDEO_PLAYER_APP_PACKAGE_NAME = "com.sec.android.app.videoplayer";
    /**
     * The SAMSUNGLINK_EXAMPLE_APP_PACKAGE_NAME means the package name of samsunglink example client application
     */
    public static final String SAMSUNGLINK_EXAMPLE_APP_PACKAGE_NAME = "com.samsung.android.sdk.samsunglink.example";
    /**
     * The RECYCLE_BIN_EXTRA_KEY means the Intent extra key for recycle bin data
     */
    public static final String RECYCLE_BIN_EXTRA_KEY = "com.samsung.android.sdk.samsunglink.RECYCLE_BIN_EXTRA_KEY";
    /**
     * The SAMSUNGLINK_PLATFORM_PACKAGE_NAME means the package name of the Samsung Link platform.
     */
    public static final String SAMSUNGLINK_PLATFORM_PACKAGE_NAME = "com.samsung.android.sdk.samsunglink";
    /**
     * <p>The BROADCAST_LOCAL_MEDIA_INSERTED means the event that the local media(file) is inserted.
     */
    public static final String BROADCAST_LOCAL_MEDIA_INSERTED = "com.samsung.android.sdk.samsunglink.LOCAL_MEDIA_INSERTED";
    /**
     * <p>The EXTRA_APPLICATION_ID contains the Integer type Client Application ID.
     * The EXTRA_APPLICATION_ID is used to route the Intents from the Samsung Link SDK to the specific Client Application.
     */
    public static final String APPLICATION_ID = "com.samsung.android.sdk.samsunglink.APPLICATION_ID";
    /**
     * The Device ID extra key used for various intents to send and retrieve the device ID to act upon.
     */
    public static final String DEVICE_ID_EXTRA_KEY = "com.samsung.android.sdk.samsunglink.DEVICE_ID_EXTRA_KEY";
    /**
     * Change option extra key used for sync options
     */
    public static final String CHANGE_OPTION_EXTRA_KEY = "com.samsung.android.sdk.samsunglink.CHANGE_OPTION_EXTRA_KEY";
    /**
     * Intent extra key used to control whether or not this is a privately defined
     * Samsung Link server
     */
    public static final String SLINK_HOMESYNC_IS_PRIVATE = "com.samsung.android.sdk.samsunglink.SLINK_HOMESYNC_IS_PRIVATE";
    /**
     * The Literal String Containing UI APP Theme Value
     */
    public static final String SLINK_UI_APP_THEME = "com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME";
    /**
     * The Intent action the local sync component uses to wake from sleep and does a local sync job.
     */
    public static final String BROADCAST_WAKE_DO_LOCAL_SYNC = "com.samsung.android.sdk.samsunglink.BROADCAST_WAKE_DO_LOCAL_SYNC";
    /**
     * The Intent action broadcast used to alert listeners that a Cloud provider has
     * incorrect authentication.
     */
    public static final String ACTION_CLOUD_AUTHENTICATION_FAILURE = "com.samsung.android.sdk.samsunglink.SlinkConstants.ACTION_CLOUD_AUTHENTICATION_FAILURE";

    /**
     * Provides class for mapping value between EXTRA_APPLICATION_ID and client application
     */
    public enum ClientApp {

        /**
         * Slink UI client application
         */
        SLINK_UI_APP(200),
        /**
         * Gallery application
         */
        GALLERY_APP(201),
        /**
         * Music application
         */
        MUSIC_APP(202),
        /**
         * Video application
         */
        VIDEO_APP(203),
        /**
         * Samsung Link Example App
         */
        SLINK_PLATFORM_SAMPLE_APP(2050),
        /**
         * Unknown client application
         */
        NONE(-1);

        /**
         * The number sent as the application id extra. Client apps use 200 to 203, the sample app
         * 2050, and -1 marks an unknown caller. Intents are routed by these numbers, so they must
         * stay unique and unchanged.
         */
        private final int value;

        ClientApp(final int i) {
            value = i;
        }

        /**
         * Return Value of Client Application
         * @return value
         */
        public final int getValue() {
            // NONE's -1 is what addAppIdToIntent sends when no known package matched, so receivers
            // of the extra must handle it.
            return value;
        }

    }
}
