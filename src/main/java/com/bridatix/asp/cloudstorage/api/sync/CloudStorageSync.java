package com.bridatix.asp.cloudstorage.api.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPFileProvider;
import com.bridatix.asp.common.datamodel.CloudDataModel;
import com.bridatix.asp.common.datamodel.CloudDevice;
import com.bridatix.asp.common.io.util.StreamProgressListener;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Contract every cloud plugin implements. DynamicCloudStorageLoader creates instances with
 * newInstance, so an implementation needs an accessible no-argument constructor and must not be
 * abstract.
 */
public interface CloudStorageSync extends ASPFileProvider {

	/**
	 * The Cloud Interface version for this release.
	 */
	public static final int CLOUD_INTERFACE_VERSION = 43;

	/**
	 * Keyword sent by oauth1 callback to indicate success.
	 */
	public static final String ASP_OAUTH_CALLBACK_KEYWORD = "aspoauth";
	
	/**
	 * Logs into the cloud, and starts any sync tasks.
	 */
	public void sync();

	public int getVersion();

	public boolean supportSignUp();

	public void init();

	public void reset();

	public void setDataModel(CloudDataModel dataModel);

	public void setCloudDevice(CloudDevice cloudDevice);

	public void setContentProvider(final ContentResolver resolver);

	public IntentFilter[] getIntentFilters();

	public void onReceive(Context context, Intent intent);

	/**
	 * Returns the stream information of the file.
	 */
	public CloudStreamInfo getFile(String mediaId) throws FileNotFoundException;

	/**
	 * Returns the stream information of the file.
	 * @param requestParams optional, provided by the client, to support range downloads
	 */
	public CloudStreamInfo getFile(String mediaId, String requestParams) throws FileNotFoundException;

	/**
	 * Returns the stream information of the file.
	 */
	public CloudStreamInfo getFile(int type, String id, String mimeType) throws FileNotFoundException;

	/**
	 * Returns the stream information of the file.
	 * @param requestParams optional, provided by the client, to support range downloads
	 */
	public CloudStreamInfo getFile(int type, String id, String mimeType, String requestParams) throws FileNotFoundException;

	/**
	 * Returns the storage gateway's id of the file.
	 */
	public String getStorageGatewayFileId(int type, String id, String mimeType) throws FileNotFoundException;

	/**
	 * Returns the stream information of the file.
	 */
	public CloudStreamInfo getFile(ASPFile aspFile) throws FileNotFoundException;

	/**
	 * Returns the stream information of the file.
	 * @param requestParams optional, provided by the client, to support range downloads
	 */
	public CloudStreamInfo getFile(ASPFile aspFile, String requestParams) throws FileNotFoundException;

	public boolean deleteFile(int type, String id, String mimeType);

	public AuthType getAuthType();

	/**
	 * The delegate lets the implementation ask the app to sync and send broadcasts.
	 */
	public void setStorageAppDelegate(CloudStorageAppDelegate storageAppDelegate);

	public boolean finishedDeleteGroup();

	public void setStorageGatewayHelper(StorageGatewayHelper helper);
	
	public StorageGatewayHelper.SignupResults signup(String email, String password);
	
    public InputStream getThumbnail(ImageInfo imageInfo) throws FileNotFoundException;

    /**
     * The requestParams overloads of getFile exist to carry range download requests.
     */
    boolean isRangeDownloadSupported();

    public void setPreferredThumbnailSize(int width, int height);

    /**
     * @return the cloud's file size limit in bytes
     */
    public long getMaximumFileSize();

	/**
	 * DynamicCloudStorageLoader calls this with the application context right after creating the
	 * instance, before handing it to anyone.
	 */
	public void setApplicationContext(Context applicationContext);
	
	/**
	 * The wildcard lets each implementation choose its own browser type.
	 */
	public ASPFileBrowser<?> getCloudStorageFileBrowser();

	/**
	 * Notifies the implementation that a batch of items are about to be uploaded.
	 * 
	 * This will be paired with a subsequent call to {@link #endUploadBatch()}
	 */
	public void startUploadBatch();

	/**
	 * Notifies the implementation that a batch of items have have now been uploaded.
	 * 
	 * See {@link #startUploadBatch()}
	 */
	public void endUploadBatch();
	
	/**
	 * Uploads a file described by {@code file} to the storage service.
	 * @param file the file to be uploaded.
	 * @param importType a value describing the type of file.
	 */
	public CloudStorageSync.UploadResult upload(CloudDevice cloudDevice, File file, int importType, String folderFileId, String displayAlbumPath, String displayArtistPath, StreamProgressListener listener);


    //////////////////////// Nested Types ////////////////////////

	public enum SignupFailures {
		AccountAlreadyExists,AccountIsNotActivated, InvalidID, InvalidPassword
	}

	public enum AuthType {
		/**
		 * Returned by getAuthType().
		 */
		NONE, USER_PASSWORD, OAUTH10, OAUTH20
	}

	public enum SignInFailure {
		INVALID_USERNAME_OR_PASSWORD, AUTH_LIMIT, ACCOUNT_NOT_ACTIVATED, OTHER_FAILURE
	}


	/**
	 * Returned by upload(). OK is the only value that does not name a failure.
	 */
	public enum UploadResult {
		OK,
		NOT_AUTHORIZED,
		OUT_OF_SPACE,
		TOO_LARGE,
		CANT_CREATE_ARTIST_DIRECTORY,
		CANT_CREATE_ALBUM_DIRECTORY,
		OTHER,
	}

    //////////////////////// Constants ////////////////////////
	// UI State constants
	public static final String UI_STATE = "com.fluent.asp.syn.UI_STATE";
	public static final String UI_STATE_CAN_LAUNCH_OAUTH = "com.fluent.asp.syn.CAN_LAUNCH_OAUTH";

	/**
	 * Broadcast actions and extra keys are compared by their exact string value. Changing one
	 * breaks any sender or receiver still using the old text, including plugins built separately.
	 */
	public static final String CLOUD_SIGNIN = "com.bridatix.asp.sync.CLOUD_SIGNIN";

	// signin failure detail
	public static final String SIGNIN_ERROR_KEY = "com.bridatix.asp.sync.SIGNIN_ERROR_KEY";

	public static final String CLOUD_AUTHENTICATION_SUCCESS = "com.bridatix.asp.sync.CLOUD_AUTHENTICATION_SUCCESS";
	public static final String CLOUD_AUTHENTICATION_UNKNOWN = "com.bridatix.asp.sync.CLOUD_AUTHENTICATION_UNKNOWN";
	public static final String CLOUD_AUTHENTICATION_FAILURE = "com.bridatix.asp.sync.CLOUD_AUTHENTICATION_FAILURE";
	public static final String CLOUD_AUTHENTICATION_FAILURE_ERROR_CODE = "errorCode";
	public static final String CLOUD_AUTHENTICATION_FAILURE_EMAIL_NOT_VERIFIED = "EmailNotVerified";

	// signup failure detail
	public static final String CLOUD_SIGNUP_SUCCESS = "com.bridatix.asp.sync.CLOUD_SIGNUP_SUCCESS";
	public static final String CLOUD_SIGNUP_FAILED = "com.bridatix.asp.sync.CLOUD_SIGNUP_FAILED";
	public static final String SIGNUP_FAILURE_TYPE = "signup_failure_type";

	public static final String CLOUD_LAUNCH_OAUTH1_BROWSER = "com.bridatix.asp.sync.CLOUD_LAUNCH_OAUTH1_BROWSER";
	public static final String OAUTH1_CALLBACK_FILTER = "OAUTH1_CALLBACK_FILTER";
	public static final String OAUTH1_URI = "OAUTH1_URI";
	public static final String OAUTH1_RESPONSE_URI = "OAUTH1_RESPONSE_URI";
	public static final String OAUTH1_CLEAR_CACHE = "OAUTH1_CLEAR_CACHE";

	public static final String CLOUD_OAUTH1_RESPONSE = "com.bridatix.asp.sync.CLOUD_OAUTH1_RESPONSE";

    // Provider configuration information.
    public static final String PROVIDER_CONFIGURATION = "com.bridatix.asp.syn.PROVIDER_CONFIGURATION";

    // String. Country code of the provider in current usage e.g., "JP" for Japan.
    public static final String PROVIDER_CONFIGURATION_COUNTRY_CODE = "countryCode";

    // Value of the PROVIDER_CONFIGURATION_COUNTRY_CODE key for Japan.
    public static final String PROVIDER_CONFIGURATION_COUNTRY_CODE_JAPAN = "JP";

}
