package com.samsung.android.sdk.samsunglink;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The SlinkFileDeleteUtils provides utility for file/folder delete
 * Currently, it starts the activity for UI part.
 */
public class SlinkFileDeleteUtils {

    /**
     * The Intent action string of deleting file.
     * It is used to start the modal delete activity for the selected files.
     */
    public static final String ACTION_DELETE_MODAL = SlinkConstants.SAMSUNGLINK_PLATFORM_PACKAGE_NAME + ".filedelete.DeleteModal";
    /**
     * Singleton that holds only the application context.
     */
    private static SlinkFileDeleteUtils sInstance;
    private final Context context;

    /**
     * Return SlinkFileDeleteUtils instance
     *
     * @param context The context from the caller of this.
     * @return SlinkFileDeleteUtils instance
     */
    public static synchronized SlinkFileDeleteUtils getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }

        if (sInstance == null) {
            sInstance = new SlinkFileDeleteUtils(context);
        }
        return sInstance;
    }

    private SlinkFileDeleteUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Return the intent of the modal activity that deletes the files.
     * @param collectionToDelete the collection of SlinkMediaSet
     * @return the intent of the delete activity
     */
    public Intent createModalDeleteActivityIntent(SlinkMediaSet collectionToDelete) {
        Intent intent = new Intent(ACTION_DELETE_MODAL);
        // The explicit component picks the delete activity in the platform package directly,
        // rather than leaving the action string to choose it.
        intent.setComponent(new ComponentName(SlinkConstants.SAMSUNGLINK_PLATFORM_PACKAGE_NAME, "com.bridatix.asp.ui.DeleteActivity"));
        // The selection travels in the intent extras, followed by the app id extra that identifies
        // the calling client.
        collectionToDelete.writeToIntent(intent);
        SlinkCommonUtils.getInstance(context).addAppIdToIntent(intent);
        // This only builds the intent; the caller must start it, and nothing here checks that the
        // component exists.
        return intent;
    }

}
