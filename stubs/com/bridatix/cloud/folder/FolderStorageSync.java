/*
 * STAND-IN for a cloud storage plug-in (outside code: the real plug-ins are jars the storage
 * services publish, which the app downloads from its plug-in catalog). This one serves a folder of
 * this machine as a storage: <app files>/folderstorage/<user id>. It signs in any user that gives a
 * non-empty id and password (the folder is created then), lists the folder's files into the
 * provider as the storage device's media, serves their bytes (with ranges), takes uploads and
 * deletes files. Sign-up creates an account (its folder, its password in folderstorage/.accounts;
 * an id that exists is refused), which then signs in only with that password. The app finds it
 * by class name on its own class path (DynamicCloudStorageLoader), named as the provider's
 * mainClass in the catalog, e.g. with SpName "folderstorage".
 */
package com.bridatix.cloud.folder;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageAppDelegate;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.cloudstorage.api.sync.CloudStreamInfo;
import com.bridatix.asp.cloudstorage.api.sync.StorageGatewayHelper;
import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.datamodel.CloudDataModel;
import com.bridatix.asp.common.datamodel.CloudDevice;
import com.bridatix.asp.common.io.util.StreamProgressListener;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.datamodel.filebrowser.LocalASPFile;
import com.bridatix.asp.datamodel.filebrowser.LocalFileBrowser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Serves a folder named by the device's web-storage user id, below folderstorage in the app's
 * files directory, as a cloud storage. sync() first signs in when the device is not signed in: the
 * id and password must be non-empty, and if the id has an account file under .accounts, the
 * password must equal the one stored there. It then inserts or updates one provider row per file,
 * keyed by the file's path relative to the folder, deletes that device's rows whose path is no
 * longer listed, and records the folder's capacity and used bytes. Reads go through file(), which
 * accepts only an existing regular file whose canonical path lies below the folder, and return it
 * through FileStream, optionally cut to one Range. Before the plug-in is used, the context,
 * device, resolver, data model and delegate must be given through their setters, because sync,
 * upload and the broadcasts use them.
 */
public class FolderStorageSync implements CloudStorageSync {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private Context context;
    private CloudDevice device;
    private CloudDataModel dataModel;
    private ContentResolver resolver;
    private CloudStorageAppDelegate delegate;

    /** The storage's folder: one per signed-in user. */
    final File root() {
        return folder(device.getWebStorageUserId());
    }

    private File folder(String id) {
        return new File(new File(context.getFilesDir(), "folderstorage"), FilenameUtils.getName(id));
    }

    /** Where an account signed up here keeps its password. */
    private File account(String id) {
        return new File(folder(".accounts"), FilenameUtils.getName(id));
    }

    /** The file behind a source id, which is its path below the folder; nothing outside it. */
    private File file(String id) throws FileNotFoundException {
        final File root = root();
        final File f = new File(root, StringUtils.defaultString(id));
        try {
            if (id == null || !f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) || !f.isFile()) {
                throw new FileNotFoundException(id);
            }
        } catch (IOException e) {
            throw new FileNotFoundException(id);
        }
        return f;
    }

    private String idOf(File f) {
        return root().toURI().relativize(f.toURI()).getPath();
    }

    /** 1 image, 2 audio, 3 video, 15 document, as the provider's media types. */
    static int mediaType(String mimeType) {
        return mimeType.startsWith("image/") ? 1 : mimeType.startsWith("audio/") ? 2 : mimeType.startsWith("video/") ? 3 : 15;
    }

    static String mimeType(String name) {
        final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FilenameUtils.getExtension(name).toLowerCase());
        return type != null ? type : "application/octet-stream";
    }

    private static Uri tableFor(int mediaType) {
        switch (mediaType) {
            case 1:
                return ASPMediaStore.Images.Media.CONTENT_URI;
            case 2:
                return ASPMediaStore.Audio.Media.CONTENT_URI;
            case 3:
                return ASPMediaStore.Video.Media.CONTENT_URI;
            default:
                return ASPMediaStore.Documents.Media.CONTENT_URI;
        }
    }

    private void broadcast(String action) {
        final Intent intent = new Intent(action);
        intent.putExtra(CloudDevice.DEVICE_ID_EXTRA_KEY, device.getId());
        if (CLOUD_AUTHENTICATION_FAILURE.equals(action)) {
            intent.putExtra(SIGNIN_ERROR_KEY, SignInFailure.INVALID_USERNAME_OR_PASSWORD);
        }
        delegate.sendBroadcastMessage(intent);
    }

    /**
     * Signs in when the device is not yet, then lists the folder into the provider: new and
     * changed files are written, rows of files gone are deleted.
     */
    @Override
    public void sync() {
        if (!device.isWebStorageSignedIn()) {
            if (StringUtils.isEmpty(device.getWebStorageUserId()) || StringUtils.isEmpty(device.getWebStoragePw())
                    || account(device.getWebStorageUserId()).isFile() && !device.getWebStoragePw().equals(password(device.getWebStorageUserId()))) {
                broadcast(CLOUD_AUTHENTICATION_FAILURE);
                return;
            }
            root().mkdirs();
            device.setWebStorageSignedIn(true);
            dataModel.updateDevice(device);
            broadcast(CLOUD_AUTHENTICATION_SUCCESS);
        }
        final File root = root();
        final Collection<File> files = root.isDirectory() ? FileUtils.listFiles(root, null, true) : new ArrayList<File>();
        final Set<String> ids = new HashSet<String>();
        long used = 0;
        for (final File f : files) {
            final String id = idOf(f);
            final String mime = mimeType(f.getName());
            ids.add(id);
            used += f.length();
            final ContentValues values = new ContentValues();
            values.put("device_id", device.getId());
            values.put("source_media_id", id);
            values.put("full_uri", id);
            values.put("_display_name", f.getName());
            values.put("title", FilenameUtils.getBaseName(f.getName()));
            values.put("mime_type", mime);
            values.put("_size", f.length());
            values.put("date_modified", f.lastModified() / 1000);
            resolver.insert(tableFor(mediaType(mime)).buildUpon().appendQueryParameter("insert_or_update", "true").build(), values);
        }
        for (final int type : new int[] { 1, 2, 3, 15 }) {
            final Cursor c = resolver.query(tableFor(type), new String[] { "source_media_id" }, "device_id=?",
                    new String[] { String.valueOf(device.getId()) }, null);
            if (c != null) {
                while (c.moveToNext()) {
                    if (!ids.contains(c.getString(0))) {
                        resolver.delete(tableFor(type), "source_media_id=? AND device_id=?", new String[] { c.getString(0), String.valueOf(device.getId()) });
                    }
                }
                c.close();
            }
        }
        device.setCapacityInBytes(root.getTotalSpace());
        device.setUsedCapacityInBytes(used);
        dataModel.updateDevice(device);
    }

    @Override
    public int getVersion() {
        return CLOUD_INTERFACE_VERSION;
    }

    @Override
    public boolean supportSignUp() {
        return true;
    }

    @Override
    public void init() {
    }

    /** Forgets the sign-in and the listed media; the folder itself stays. */
    @Override
    public void reset() {
        if (device != null) {
            device.setWebStorageSignedIn(false);
            device.deleteAllMetaData(resolver);
        }
    }

    @Override
    public void setDataModel(CloudDataModel dataModel) {
        this.dataModel = dataModel;
    }

    @Override
    public void setCloudDevice(CloudDevice cloudDevice) {
        this.device = cloudDevice;
    }

    @Override
    public void setContentProvider(ContentResolver resolver) {
        this.resolver = resolver;
    }

    /** A sign-in request for this device reaches onReceive, and the sync that follows signs in. */
    @Override
    public IntentFilter[] getIntentFilters() {
        return new IntentFilter[] { new IntentFilter(CLOUD_SIGNIN) };
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (CLOUD_SIGNIN.equals(intent.getAction())) {
            device.setWebStorageSignedIn(false);
        }
    }

    @Override
    public CloudStreamInfo getFile(String mediaId) throws FileNotFoundException {
        return getFile(mediaId, null);
    }

    /** requestParams is a Range header value, e.g. "bytes=100-199". */
    @Override
    public CloudStreamInfo getFile(String mediaId, String requestParams) throws FileNotFoundException {
        return new FileStream(file(mediaId), requestParams);
    }

    @Override
    public CloudStreamInfo getFile(int type, String id, String mimeType) throws FileNotFoundException {
        return getFile(id, null);
    }

    @Override
    public CloudStreamInfo getFile(int type, String id, String mimeType, String requestParams) throws FileNotFoundException {
        return getFile(id, requestParams);
    }

    @Override
    public String getStorageGatewayFileId(int type, String id, String mimeType) throws FileNotFoundException {
        return idOf(file(id));
    }

    @Override
    public CloudStreamInfo getFile(ASPFile aspFile) throws FileNotFoundException {
        return getFile(aspFile, null);
    }

    @Override
    public CloudStreamInfo getFile(ASPFile aspFile, String requestParams) throws FileNotFoundException {
        return getFile(getStorageGatewayFileId(aspFile), requestParams);
    }

    @Override
    public boolean deleteFile(int type, String id, String mimeType) {
        try {
            final File f = file(id);
            if (!f.delete()) {
                return false;
            }
            resolver.delete(tableFor(mediaType(mimeType(f.getName()))), "source_media_id=? AND device_id=?", new String[] { id, String.valueOf(device.getId()) });
            return true;
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    @Override
    public AuthType getAuthType() {
        return AuthType.USER_PASSWORD;
    }

    @Override
    public void setStorageAppDelegate(CloudStorageAppDelegate storageAppDelegate) {
        this.delegate = storageAppDelegate;
    }

    @Override
    public boolean finishedDeleteGroup() {
        return true;
    }

    @Override
    public void setStorageGatewayHelper(StorageGatewayHelper helper) {
    }

    /** Creates the account (its folder and password) unless the id exists, and tells the sign-up screen. */
    @Override
    public StorageGatewayHelper.SignupResults signup(String email, String password) {
        StorageGatewayHelper.SignupResults result = StorageGatewayHelper.SignupResults.RESULT_DUPLICATE_ID;
        if (!account(email).exists() && !folder(email).exists()) {
            try {
                FileUtils.writeStringToFile(account(email), password, "UTF-8");
                folder(email).mkdirs();
                result = StorageGatewayHelper.SignupResults.RESULT_SUCCESS;
            } catch (IOException e) {
                result = StorageGatewayHelper.SignupResults.RESULT_OTHER_FAILURE;
            }
        }
        final Intent intent = new Intent(result == StorageGatewayHelper.SignupResults.RESULT_SUCCESS ? CLOUD_SIGNUP_SUCCESS : CLOUD_SIGNUP_FAILED);
        intent.putExtra("SIGNUP_RESULT_KEY", result);
        delegate.sendBroadcastMessage(intent);
        return result;
    }

    /** The password an account signed up here was created with, or null. */
    private String password(String id) {
        try {
            return FileUtils.readFileToString(account(id), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /** The folder keeps no thumbnails. */
    @Override
    public InputStream getThumbnail(ImageInfo imageInfo) throws FileNotFoundException {
        throw new FileNotFoundException("no thumbnails");
    }

    @Override
    public boolean isRangeDownloadSupported() {
        return true;
    }

    @Override
    public void setPreferredThumbnailSize(int width, int height) {
    }

    @Override
    public long getMaximumFileSize() {
        return Long.MAX_VALUE;
    }

    @Override
    public void setApplicationContext(Context applicationContext) {
        this.context = applicationContext;
    }

    @Override
    public ASPFileBrowser<?> getCloudStorageFileBrowser() {
        return null;
    }

    @Override
    public void startUploadBatch() {
    }

    @Override
    public void endUploadBatch() {
        delegate.requestSync();
    }

    /**
     * Copies the file into the folder (or its existing sub folder folderFileId) under a free name;
     * the app's FileUploader passes the file's MIME type in that slot, which names no folder.
     */
    @Override
    public UploadResult upload(CloudDevice cloudDevice, File file, int importType, String folderFileId, String displayAlbumPath,
            String displayArtistPath, StreamProgressListener listener) {
        final File sub = new File(root(), StringUtils.defaultString(folderFileId));
        final File dir = StringUtils.isEmpty(folderFileId) || !sub.isDirectory() ? root() : sub;
        if (file.length() > root().getUsableSpace()) {
            return UploadResult.OUT_OF_SPACE;
        }
        File target = new File(dir, file.getName());
        for (int i = 1; target.exists(); i++) {
            target = new File(dir, FilenameUtils.getBaseName(file.getName()) + "(" + i + ")."
                    + FilenameUtils.getExtension(file.getName()));
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            dir.mkdirs();
            in = new FileInputStream(file);
            out = new FileOutputStream(target);
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                if (listener != null) {
                    listener.bytesTransferred(n);
                }
            }
            return UploadResult.OK;
        } catch (IOException e) {
            return UploadResult.OTHER;
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    @Override
    public Context getApplicationContext() {
        return context;
    }

    @Override
    public CloudDevice getCloudDevice() {
        return device;
    }

    @Override
    public ASPFileBrowser<?> getCloudStorageFileBrowser(String folder, ASPFileSortType sortType, String filter, boolean processHiddenFiles)
            throws InterruptedException, IOException {
        final LocalFileBrowser browser = new LocalFileBrowser();
        browser.loadDirectory(new LocalASPFile(StringUtils.isEmpty(folder) ? root() : new File(root(), folder)), sortType, filter);
        return browser;
    }

    @Override
    public String getStorageGatewayFileId(ASPFile file) throws FileNotFoundException {
        if (!(file instanceof LocalASPFile)) {
            throw new FileNotFoundException(String.valueOf(file));
        }
        return idOf(((LocalASPFile) file).getFile());
    }

    @Override
    public int deleteFiles(String sdfileid, ASPFileSortType sortType, String... fileIDs) throws InterruptedException, IOException {
        int deleted = 0;
        for (final String id : fileIDs) {
            if (deleteFile(0, id, null)) {
                deleted++;
            }
        }
        return deleted;
    }

    /** A file's bytes, all or one range of them. */
    private static final class FileStream implements CloudStreamInfo {
        private final InputStream in;
        private final long length;
        private final String contentType;
        private final List<Header> headers = new ArrayList<Header>();
        private final int code;

        FileStream(File f, String range) throws FileNotFoundException {
            final long size = f.length();
            long first = 0;
            long last = size - 1;
            final Matcher m = RANGE.matcher(StringUtils.defaultString(range));
            final boolean partial = m.find();
            if (partial) {
                if (m.group(1).isEmpty()) {
                    first = Math.max(0, size - Long.parseLong(m.group(2)));
                } else {
                    first = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty()) {
                        last = Math.min(last, Long.parseLong(m.group(2)));
                    }
                }
                headers.add(new BasicHeader("Content-Range", "bytes " + first + "-" + last + "/" + size));
            }
            final InputStream stream = new FileInputStream(f);
            try {
                IOUtils.skipFully(stream, first);
            } catch (IOException e) {
                IOUtils.closeQuietly(stream);
                throw new FileNotFoundException(e.getMessage());
            }
            this.length = Math.max(0, last - first + 1);
            this.in = new BoundedInputStream(stream, length);
            this.contentType = mimeType(f.getName());
            this.code = partial ? 206 : 0;
        }

        @Override
        public InputStream getInputStream() {
            return in;
        }

        @Override
        public long getContentLength() {
            return length;
        }

        @Override
        public String getContentType() {
            return contentType;
        }

        @Override
        public List<Header> getExtraHeaders() {
            return headers;
        }

        @Override
        public int getResponseCode() {
            return code;
        }

        @Override
        public String getResponseMessage() {
            return code == 206 ? "Partial Content" : null;
        }
    }
}
