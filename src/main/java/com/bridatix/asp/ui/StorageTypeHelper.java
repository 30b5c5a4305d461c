/*
 * Process-wide helper for web-storage providers. It answers questions about providers and devices
 * from the provider database and the device data model, and it fetches provider icons. An icon is
 * looked up first in a cache file. If the file is missing, or a download is forced, the icon URL
 * is taken from the provider record, and the downloaded bitmap is written back to a file.
 * setStorageIcon runs that lookup on a thread pool and puts the result into an ImageView, using
 * the view's tag as a busy marker. getWebStorageIcon is synchronized on the singleton, so
 * concurrent icon loads run one at a time.
 */
package com.bridatix.asp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.services.StorageProviderDatabase;
import com.bridatix.asp.services.StorageProviderInfo;
import com.samsung.android.sdk.samsunglink.R;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.sec.pcw.util.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class StorageTypeHelper {
    /**
     * Created lazily under the class lock in getInstance and never replaced.
     */
    private static StorageTypeHelper instance;
    private final Context context;
    /**
     * Package-visible so the nested load task can gate its own logging on it.
     */
    static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

    /**
     * A null context is rejected even when the instance already exists. After the first call, the
     * context argument is only checked and never stored.
     */
    public static synchronized StorageTypeHelper getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        if (instance == null) {
            instance = new StorageTypeHelper(context);
        }

        return instance;
    }

    private StorageTypeHelper(Context context) {
        super();
        // The application context is kept, so the singleton holds no reference to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Requires a provider record for the device's storage type, because the lookup result is
     * dereferenced directly.
     */
    protected final boolean isJapanDevice(Device device) {
        String webStorageType = device.getWebStorageType();
        String deviceCountry = StorageProviderDatabase.getInstance(context).findBySpName(webStorageType).getCountry();
        // A null country compares false, so it counts as not Japan.
        return "JP".equals(deviceCountry);
    }

    public final int getNdriveAgreeStringRes(Device device) {
        return (isJapanDevice(device)) ? R.string.storage_ndrive_agree_jp : R.string.storage_ndrive_agree;
    }

    /**
     * Indicates whether there is a web storage type that can be associated
     * with the device.  We can associate a web storage type if:
     *    1. A web storage type provider has been added to the device
     *    2. The provider does not yet have a device associated with it in
     *       the data model.
     *
     * @return Indicator as described above.
     */
    protected final boolean hasUnassociatedProvider() {

        // A logged-out provider counts only if its on-device version is non-empty and no
        // WEB_STORAGE device uses its name as storage type. Example: with providers A (version
        // "1.0") and B (empty version), and one web-storage device of type A, A is skipped for
        // having a device and B for its empty version, so the result is false.
        List<StorageProviderInfo> storgeProvidersInfos = StorageProviderDatabase.getInstance(context).findLoggedOutProviders();
        if (storgeProvidersInfos != null && storgeProvidersInfos.size() > 0) {
            for (StorageProviderInfo spi : storgeProvidersInfos) {
                String versionOnDevice = spi.getVersionOnDevice();
                if (!StringUtils.isEmpty(versionOnDevice)) {
                    String spName = spi.getSpName();
                    Device webStorageDevice = null;

                    final DeviceDataModel deviceDataModel = DeviceDataModel.getInstance();
                    // Rebuilt for every provider; it holds only the web-storage devices from the
                    // data model.
                    final List<Device> webStorageDevices = new ArrayList<Device>();
                    webStorageDevices.clear();
                    for (Device device : deviceDataModel.getDevices()) {
                        if (device.getTransportType() == SlinkDeviceTransportType.WEB_STORAGE) {
                            webStorageDevices.add(device);
                        }
                    }
                    for (Device device : webStorageDevices) {
                        if (device.getWebStorageType().equals(spName)) {
                            webStorageDevice = device;
                            break;
                        }
                    }

                    if (webStorageDevice == null) {
                        return true;
                    }

                }
            }
        }
        // Also reached when the provider list is null or empty.
        return false;
    }

    /**
     * Stops at the first WEB_STORAGE device; an empty data model gives false.
     */
    protected static boolean hasWebStorageDevice() {
        boolean isFound = false;

        DeviceDataModel ddm = DeviceDataModel.getInstance();

        for (Device device : ddm.getDevices()) {
            if (device.getTransportType() == SlinkDeviceTransportType.WEB_STORAGE) {
                isFound = true;
                break;
            }
        }
        return isFound;
    }

    /**
     * Always reads from the application cache directory, not from a directory chosen by the
     * caller. It returns null when the file is missing, when decoding fails or runs out of memory.
     */
    private static Bitmap loadCachedIcon(ImgType imageType, String webStorageType) {
        // try loading it from the cache first
        ASPApplication application = com.bridatix.asp.ServiceRegistry.getService(ASPApplication.class);
        File archivedIconFile = getIconFile(application.getCacheDir(), imageType, webStorageType);
        try {
            FileInputStream stream = new FileInputStream(archivedIconFile);
            try {
                // The stream is closed even when decoding throws; errors from close are ignored.
                return BitmapFactory.decodeStream(stream);
            } finally {
                try {
                    stream.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        } catch (FileNotFoundException e) {
            if (logLevel.value() <= Log.VERBOSE) {
                DebugLog.logVerbose("mfl_StorageTypeHelper", "::getImageFromCache:" + e.getMessage() + ". Storage icon image not in the cache; will next attempt to retrieve from web.");
            }
            return null;
        } catch (OutOfMemoryError e) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logError("mfl_StorageTypeHelper", "::getImageFromCache:out of memory.");
            }
            return null;
        }
    }

    /**
     * The view's tag acts as an in-flight marker. A view that already has a tag returns here
     * without starting a load. The tag is cleared only when a bitmap is shown, so after a failed
     * load later calls for that view also return here. A null view still triggers the load and the
     * caching.
     */
    public final void setStorageIcon(ImgType imgType, final String storageType, ImageView imageView) {
        if (imageView != null) {
            if (imageView.getTag() == null) {
                imageView.setTag(new Object());
            } else {
                return;
            }
        }

        ASPApplication application = com.bridatix.asp.ServiceRegistry.getService(ASPApplication.class);
        File cacheDir = application.getCacheDir();
        // The thread-pool executor lets several tasks start at once, but they still wait on each
        // other in the synchronized getWebStorageIcon.
        new StorageIconLoadTask(this, storageType, imageView, cacheDir, imgType).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
    }

    /**
     * The constant's name becomes part of the cache file name.
     */
    public enum ImgType {ICON_SMALL, ICON_MED, ICON_LARGE, LOGO, ICON_SMALL_WHITE_THEME, ICON_SMALL_BLACK_THEME};

    /**
     * The cache file is always read first. With forceDownload true, a failed download replaces the
     * cached bitmap with null. But if the provider has no URL for this type, the cached bitmap is
     * kept and written out again.
     */
    public final synchronized Bitmap getWebStorageIcon(final File dataDir, final ImgType imageType, final String webStorageType, boolean forceDownload) {
        Bitmap bitmap = loadCachedIcon(imageType, webStorageType);
        if (forceDownload || bitmap == null) {
            if (logLevel.value() <= Log.DEBUG) {
                DebugLog.logDebug("mfl_StorageTypeHelper", "::getWebStorageIcon:get icon: " + dataDir + "imageType: " + imageType + " storage type:" + webStorageType);
            }
            StorageProviderInfo spi = StorageProviderDatabase.getInstance(context).findBySpName(webStorageType);

            // A missing provider record returns null, even when a cached bitmap was already
            // loaded.
            if (spi == null) {
                DebugLog.logError("mfl_StorageTypeHelper", "::getWebStorageIcon: StorageProviderInfo is null! imageType: " + imageType + " storage type:" + webStorageType);
                return null;
            }
            String webIconUrl;
            if (imageType == ImgType.ICON_SMALL) {
                webIconUrl = spi.getSmallIcon();
            } else if (imageType == ImgType.ICON_SMALL_WHITE_THEME) {
                webIconUrl = spi.getSmallIconWhiteTheme();
            } else if (imageType == ImgType.ICON_SMALL_BLACK_THEME) {
                webIconUrl = spi.getSmallIconBlackTheme();
            } else if (imageType == ImgType.ICON_MED) {
                webIconUrl = spi.getMiddleIcon();
            } else if (imageType == ImgType.ICON_LARGE) {
                webIconUrl = spi.getLargeIcon();
            } else if (imageType == ImgType.LOGO) {
                webIconUrl = spi.getLogoIcon();
            } else {
                // Every current ImgType constant has a branch, so this is reached only for a
                // constant added without one.
                throw new IllegalArgumentException("Unknown icon type: " + imageType);
            }

            if (webIconUrl != null) {
                bitmap = downloadIcon(webIconUrl);
            } else {
                if (logLevel.value() <= Log.INFO) {
                    DebugLog.logInfo("mfl_StorageTypeHelper", "::getWebStorageIcon: Storage catalog does not define an icon for storage type:" + webStorageType + " and imageType: " + imageType);
                }
            }

            if (bitmap != null) {
                // store the downloaded icon in the cache
                File file = getIconFile(dataDir, imageType, webStorageType);
                FileOutputStream outputStream;
                try {
                    outputStream = new FileOutputStream(file);
                    // Written as PNG data, where the quality value 100 has no effect.
                    // BitmapFactory decodes by content, so the ".bmp" file name does not stop the
                    // cache read.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.flush();
                    outputStream.close();
                } catch (FileNotFoundException e) {
                    if (logLevel.value() <= Log.ERROR) {
                        DebugLog.logError("mfl_StorageTypeHelper", "::getWebStorageIcon:" + e.getMessage());
                    }
                } catch (IOException e) {
                    if (logLevel.value() <= Log.ERROR) {
                        DebugLog.logError("mfl_StorageTypeHelper", "::getWebStorageIcon:" + e.getMessage());
                    }
                }
            }
        }
        return bitmap;
    }

    private static File getIconFile(File dataDir, ImgType imageType, String webStorageType) {
        // For ICON_SMALL and storage type "X" this gives "storage_ICON_SMALL_X.bmp" inside
        // dataDir.
        return new File(dataDir, "storage_" + imageType + "_" + webStorageType + ".bmp");
    }

    /**
     * Returns null for a malformed URL, for any IOException, or when the response cannot be
     * decoded as an image.
     */
    private static Bitmap downloadIcon(String urlString) {
        Bitmap bitmap = null;
        URL url = null;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logErrorWithThrowable("mfl_StorageTypeHelper", "::getIconResourceFromWeb: MalformedURLException[" + urlString + "]" + e.getMessage(), e);
            }
            return null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logError("mfl_StorageTypeHelper", "::getIconResourceFromWeb: IOException: " + e.getMessage());
            }
        }

        return bitmap;
    }

    public final boolean isProviderListInitialized() {
        // The flag is stored as a string. A missing value defaults to "false", and only "true" in
        // any letter case parses as true.
        return Boolean.parseBoolean(StorageProviderDatabase.getInstance(context).getMeta("ProviderListInitialized", Boolean.FALSE.toString()));
    }

    /**
     * Static so it holds no implicit reference to the helper; the helper it needs is passed in
     * explicitly.
     */
    private static final class StorageIconLoadTask extends AsyncTask<Void, Integer, Bitmap> {
        final StorageTypeHelper helper;
        final String storageType;
        final ImageView imageView;
        final File cacheDir;
        final StorageTypeHelper.ImgType imgType;
        final Map cache;

        StorageIconLoadTask(StorageTypeHelper helper, String storageType, ImageView imageView, File cacheDir, StorageTypeHelper.ImgType imgType) {
            this.helper = helper;
            this.storageType = storageType;
            this.imageView = imageView;
            this.cacheDir = cacheDir;
            this.imgType = imgType;
            this.cache = null;
        }

        @Override
        protected Bitmap doInBackground(Void[] params) {
            if (StorageTypeHelper.logLevel.value() <= Log.VERBOSE) {
                DebugLog.logVerbose("mfl_StorageTypeHelper", "::setStorageImg:doInBackground webtype: " + this.storageType + " imageView=" + this.imageView);
            }
            // Not forced, so a cache file is used when one exists.
            return this.helper.getWebStorageIcon(this.cacheDir, this.imgType, this.storageType, false);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the UI thread. A null bitmap leaves the view unchanged and leaves its tag
            // set.
            if ((this.imageView != null) && (bitmap != null)) {
                if (StorageTypeHelper.logLevel.value() <= Log.VERBOSE) {
                    DebugLog.logVerbose("mfl_StorageTypeHelper", "::setStorageImg:onPostExecute webtype: " + this.storageType + " imageView=" + this.imageView);
                }
                this.imageView.setImageBitmap(bitmap);
                this.imageView.setTag(null);
                if (cache != null) {
                    cache.put(this.storageType, bitmap);
                }
            }
        }
    }
}
