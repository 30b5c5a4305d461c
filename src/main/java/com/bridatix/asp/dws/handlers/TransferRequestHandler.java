/*
 * Handles an HTTP request that asks for local files or media items to be sent to another device,
 * and answers with the new transfer's session. handle reads the JSON body and the query flags,
 * finds the target device, then picks a path by the current tab. transferFiles selects entries of
 * one directory listing by name. transferMedia builds a SQL selection for the media providers from
 * include/exclude lists and wraps the result in MediaTypeCursor. Both paths hand their selection,
 * the local device and the transfer options to FileTransferManager, and the task's session id and
 * total count are returned as JSON.
 */
package com.bridatix.asp.dws.handlers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.datamodel.filebrowser.LocalASPFile;
import com.bridatix.asp.datamodel.filebrowser.LocalFileBrowser;
import com.bridatix.asp.filetransfer.FileTransferManager;
import com.bridatix.asp.filetransfer.FileTransferManagerProvider;
import com.bridatix.asp.filetransfer.FileTransferTask;
import com.bridatix.asp.util.JsonEntity;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.sec.pcw.util.Common;
import com.sec.pcw.util.LikePatternEscaper;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransferRequestHandler implements HttpRequestHandler {

    private static final Logger LOG = LoggerFactory.getLogger(TransferRequestHandler.class);

    private final Context context;
    /**
     * When true, the target and tab come from the body (SPName, CurrentTab) and the selections sit
     * under Files or Contents; when false, they come from the targetId and currentTab query
     * parameters and the selection is the top-level body object.
     */
    private final boolean nestedJson;
    private final ContentResolver contentResolver;

    /**
     * Defaults to the flat layout, where the target and tab are read from query parameters.
     */
    public TransferRequestHandler(Context context) {
        this(context, false);
    }

    public TransferRequestHandler(Context context, boolean nestedJson) {
        this.context = context;
        this.nestedJson = nestedJson;
        // Kept for all media, genre and member queries made by the builders below.
        this.contentResolver = context.getContentResolver();
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
        // Only requests with an entity carry the JSON selection, so a GET, for example, ends here
        // with 400 and nothing else is read.
        if (!(request instanceof HttpEntityEnclosingRequest)) {
            LOG.warn("Expected some payload in the request but got none");
            response.setReasonPhrase("No payload in the request");
            response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
            return;
        }

        Uri requestUri = Uri.parse(request.getRequestLine().getUri());
        // The body is read whole as UTF-8 outside the try, so an IOException here goes to the
        // caller, while a malformed body fails in the JSONObject constructor and becomes a 400.
        String jsonString = EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity(), "UTF-8");
        // Optional; when it is absent or empty, the transfer options keep their default target
        // directory.
        String baseTargetPath = requestUri.getQueryParameter("baseTargetPath");

        try {
            JSONObject json = new JSONObject(jsonString);
            String targetDeviceId;
            Device targetDevice;
            // The two layouts look devices up differently: by address from SPName, or by uuid from
            // targetId.
            if (this.nestedJson) {
                targetDeviceId = json.getString("SPName");
                targetDevice = DeviceDataModel.getInstance().getDeviceByAddress(targetDeviceId);
            } else {
                targetDeviceId = requestUri.getQueryParameter("targetId");
                targetDevice = DeviceDataModel.getInstance().getDeviceByUuid(targetDeviceId);
            }


            // Only the literal "true", in any case, sets the flag; a missing parameter gives
            // false.
            boolean isPersonal = "true".equalsIgnoreCase(requestUri.getQueryParameter("isPersonal"));
            if (isPersonal) {
                LOG.debug("isPersonal is set");
            }

            boolean isSecureTransfer = "true".equalsIgnoreCase(requestUri.getQueryParameter("isDigitalSecure"));
            if (isSecureTransfer) {
                LOG.debug("isSecureTransfer is set");
            }

            // This flag is compared to "YES", not "true", so deleteAfterUpload=true leaves it
            // false.
            boolean deleteFilesWhenTransferred = "YES".equalsIgnoreCase(requestUri.getQueryParameter("deleteAfterUpload"));
            if (deleteFilesWhenTransferred) {
                LOG.debug("deleteAfterUpload is set");
            }

            // An unknown device is answered with 400 and the id in the reason phrase, and no
            // transfer is created.
            if (targetDevice == null) {
                String errorMessage = "Invalid target device " + targetDeviceId;
                LOG.warn(errorMessage);

                response.setReasonPhrase(errorMessage);
                response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
            } else {

                FileTransferTask transferTask;
                FileTransferManager fileTransferManager = FileTransferManagerProvider.getInstance(this.context);
                // Only the tab "FILE" (any case) takes the file-browser path; any other value,
                // including a missing currentTab in the flat layout, goes to transferMedia, which
                // then checks the view.
                if ("FILE".equalsIgnoreCase(this.nestedJson ? json.getString("CurrentTab") :
                                                     requestUri.getQueryParameter("currentTab"))) {
                    transferTask = transferFiles(json, targetDevice, fileTransferManager, isPersonal, isSecureTransfer, deleteFilesWhenTransferred,
                                                 baseTargetPath);
                } else {
                    transferTask = transferMedia(json, targetDevice, fileTransferManager, isPersonal, isSecureTransfer, deleteFilesWhenTransferred,
                                                 baseTargetPath);
                }

                // For example {"sessionId": ..., "noOfTotalFiles": 3}; the status code is left as
                // the response already has it.
                JSONObject responseJson = new JSONObject();
                responseJson.put("sessionId", transferTask.getSessionId());
                responseJson.put("noOfTotalFiles", transferTask.getTotalCount());

                response.setEntity(new JsonEntity(responseJson));
            }
        } catch (Exception e) {
            // Catches JSON errors, the IllegalArgumentExceptions from transferMedia such as "No
            // results" or "Invalid type", and whatever the transfer manager throws; each is
            // reported as 400 with the exception's localized message.
            LOG.warn("Trouble parsing request body", e);
            response.setReasonPhrase(e.getLocalizedMessage());
            response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
        }
    }

    /**
     * Builds a listing of one directory, marks entries by name, and creates a transfer from the
     * marked entries.
     */
    private FileTransferTask transferFiles(JSONObject json, Device targetDevice, FileTransferManager fileTransferManager, boolean homesyncPersonalTransfer, boolean homesyncSecureTransfer,
                                           boolean deleteSourceFilesWhenTransferIsComplete, String targetDirectoryPath) throws Exception {
        if (this.nestedJson) {
            // In the nested layout the selection sits under Files, optionally one level deeper
            // under depth1; if depth1 is missing, the Files object itself is used.
            json = json.getJSONObject("Files");
            json = json.optJSONObject("depth1") != null ? json.optJSONObject("depth1") : json;
        }

        // The path arrives as URL-safe Base64 without line wraps; the decoded bytes become a
        // String in the platform default charset.
        String path = new String(Base64.decode(json.getString("path"), Base64.URL_SAFE | Base64.NO_WRAP));
        String search = json.optString("search");
        // Any status other than EXCLUDE, including a missing one, means items names the entries to
        // include.
        boolean excluded = "EXCLUDE".equalsIgnoreCase(json.optString("status"));
        LocalFileBrowser browser = new LocalFileBrowser();
        // The listing is sorted by name and filtered by the search text, so the selection below
        // only sees entries that pass the search.
        browser.loadDirectory(new LocalASPFile(new File(path)), ASPFileSortType.NAME_ASC, search);

        // A set gives constant-time lookups in the loop below and merges duplicate names in items.
        Set<String> nameSet = new HashSet<String>();
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            nameSet.add(array.getString(i));
        }

        // getFileAt and setSelected use the same index into the loaded listing. With items
        // ["a.txt"], EXCLUDE selects every entry except a.txt, while INCLUDE selects only a.txt;
        // names are matched exactly and case-sensitively.
        for (int i = 0; i < browser.getCount(); i++) {
            LocalASPFile file = browser.getFileAt(i);
            if (excluded) {
                if (!nameSet.contains(file.getName())) {
                    browser.setSelected(i, true);
                }
            } else {
                if (nameSet.contains(file.getName())) {
                    browser.setSelected(i, true);
                }
            }
        }

        LOG.debug("isPersonal: ", homesyncPersonalTransfer);

        SlinkFileTransferUtils.TransferOptions transferOptions = new SlinkFileTransferUtils.TransferOptions();
        transferOptions.deleteSourceFilesWhenTransferIsComplete = deleteSourceFilesWhenTransferIsComplete;
        transferOptions.homesyncPersonalTransfer = homesyncPersonalTransfer;
        transferOptions.homesyncSecureTransfer = homesyncSecureTransfer;
        // A null or empty base target path leaves targetDirectory unset.
        if (!StringUtils.isEmpty(targetDirectoryPath)) {
            transferOptions.targetDirectory = new File(targetDirectoryPath);
        }

        // The selected entries of the browser are what get transferred; the source is always the
        // local device.
        return fileTransferManager.createTransferFromBrowser(browser, DeviceDataModel.getInstance().getLocalDevice(), targetDevice, transferOptions);
    }

    /**
     * Chooses a provider, a selection and a media-type tag by the view name, queries once, and
     * hands the tagged cursor to the transfer manager.
     */
    private FileTransferTask transferMedia(JSONObject json, Device targetDevice, FileTransferManager fileTransferManager, boolean homesyncPersonalTransfer, boolean homesyncSecureTransfer,
                                           boolean deleteSourceFilesWhenTransferIsComplete, String targetDirectoryPath) throws Exception {
        Cursor cursor = null;

        // Parse the request
        if (this.nestedJson) {
            // In the nested layout the media selection sits under Contents.
            json = json.getJSONObject("Contents");
        }
        String type = json.getString("view");
        // depth1 and depth2 hold JSON text inside string fields and are parsed again below;
        // optString gives "" for a missing key, which counts as absent.
        String depth1 = json.optString("depth1");
        String depth2 = json.optString("depth2");
        String search = json.optString("search");

        // At least one selection level is required; otherwise an IllegalArgumentException ends the
        // request with 400.
        if (TextUtils.isEmpty(depth1) && TextUtils.isEmpty(depth2)) {
            throw new IllegalArgumentException("no depth1 or depth2");
        }
        // depth1 is one include/exclude object over top-level ids. depth2 is an array of per-group
        // objects, each with id, status and items, where the items are track ids inside that
        // group.
        JSONObject depth1Json = TextUtils.isEmpty(depth1) ? null : new JSONObject(depth1);
        JSONArray depth2Array = TextUtils.isEmpty(depth2) ? null : new JSONArray(depth2);

        // Build the query for the requested view
        if ("SONG".equalsIgnoreCase(type)) {
            String sortOrder = Common.trackSortOrder(-1);
            if (depth1Json == null) {
                // nothing to do
            } else {

                // The SONG view reads only depth1; depth2 has no effect here.
                String baseClause = "is_music = 1";
                // buildIdClause returns null for an empty exclude list; then only is_music and the
                // search text restrict the rows.
                String idClause = buildIdClause(depth1Json, MediaStore.Audio.Media._ID);
                String searchClause = buildSearchClause(search, MediaStore.Audio.Media.TITLE);
                String whereClause = baseClause;
                if (null != idClause) {
                    whereClause += " AND " + idClause;
                }
                if (null != searchClause) {
                    whereClause += " AND " + searchClause;
                }

                // Every row gets 2 as its virtual media_type value.
                cursor = new MediaTypeCursor(
                        contentResolver.query(Common.audioUri, Common.audioColumns, whereClause, null, sortOrder),
                        2);
            }
        } else if ("ALBUM".equalsIgnoreCase(type)) {
            String sortOrder = Common.trackSortOrder(-1);
            String baseClause = "is_music = 1";
            String idClause = null;
            String searchClause = null;
            if (depth1Json == null) {
                // nothing to do
            } else {
                // Here the depth1 ids are album ids, and the search text matches the album name.
                idClause = buildIdClause(depth1Json, MediaStore.Audio.Media.ALBUM_ID);
                searchClause = buildSearchClause(search, MediaStore.Audio.Media.ALBUM);
                if (null != idClause) {
                    baseClause += " AND " + idClause;
                }
                if (null != searchClause) {
                    baseClause += " AND " + searchClause;
                }
            }

            String idArrayClause = null;
            if (depth2Array != null) {
                idArrayClause = buildIdArrayClause(depth2Array, MediaStore.Audio.Media.ALBUM_ID);
                // With depth2 the two levels are joined by OR. depth1
                // {"status":"INCLUDE","items":[5]} with depth2
                // [{"id":7,"status":"EXCLUDE","items":[42]}] gives "is_music = 1 AND ((is_music =
                // 1 AND (album_id = 5)) OR ((album_id = 7 AND _id <> 42)))".
                baseClause = "is_music = 1 AND (" + (depth1Json == null ? "" : "(" + baseClause + ") OR ") + idArrayClause + ")";
            }
            cursor = new MediaTypeCursor(
                    contentResolver.query(Common.audioUri, Common.audioColumns, baseClause, null, sortOrder),
                    2);
        } else if ("ARTIST".equalsIgnoreCase(type)) {
            String sortOrder = Common.trackSortOrder(-1);
            String baseClause = "is_music = 1";
            String idClause = null;
            String searchClause = null;
            if (depth1Json == null) {
                // nothing to do
            } else {
                // Same scheme as ALBUM, with artist ids and the artist name used for the search.
                idClause = buildIdClause(depth1Json, MediaStore.Audio.Media.ARTIST_ID);
                searchClause = buildSearchClause(search, MediaStore.Audio.Media.ARTIST);
                if (null != idClause) {
                    baseClause += " AND " + idClause;
                }
                if (null != searchClause) {
                    baseClause += " AND " + searchClause;
                }
            }

            String idArrayClause = null;
            if (depth2Array != null) {
                idArrayClause = buildIdArrayClause(depth2Array, MediaStore.Audio.Media.ARTIST_ID);
                // Joins depth1 and depth2 by OR exactly as in the ALBUM view.
                baseClause = "is_music = 1 AND (" + (depth1Json == null ? "" : "(" + baseClause + ") OR ") + idArrayClause + ")";
            }

            cursor = new MediaTypeCursor(
                    contentResolver.query(Common.audioUri, Common.audioColumns, baseClause, null, sortOrder),
                    2);
        } else if ("GENRE".equalsIgnoreCase(type)) {
            String sortOrder = Common.trackSortOrder(-1);
            String baseClause = "is_music = 1";
            String idClause = null;
            if (depth1Json == null) {
                // nothing to do
            } else {
                // Track rows are filtered by id here: buildGenreClause turns the chosen genres
                // into an OR of their member track ids, and the search text matches genre names,
                // not track titles.
                idClause = buildGenreClause(depth1Json, search);
                if (null != idClause) {
                    baseClause += " AND " + idClause;
                }
            }

            String idArrayClause = null;
            if (depth2Array != null) {
                // Each depth2 group is resolved through its genre's members into track ids.
                idArrayClause = buildGenreArrayClause(depth2Array);
                baseClause = "is_music = 1 AND (" + (depth1Json == null ? "" : "(" + baseClause + ") OR ") + idArrayClause + ")";
            }

            cursor = new MediaTypeCursor(
                    contentResolver.query(Common.audioUri, Common.audioColumns, baseClause, null, sortOrder),
                    2);
        } else if ("IMAGE".equalsIgnoreCase(type)) {
            String sortOrder = Common.photoSortOrder(-1);
            if (depth1Json == null) {
                // nothing to do
            } else {
                // The IMAGE view filters by image id and title; is_music plays no part here.
                String baseClause = buildIdClause(depth1Json, MediaStore.Images.Media._ID);
                String searchClause = buildSearchClause(search, MediaStore.Images.Media.TITLE);
                if (null != baseClause) {
                    if (null != searchClause) {
                        baseClause += " AND " + searchClause;
                    }
                } else {
                    baseClause = searchClause;
                }
                if (null != baseClause) {
                    // Display names ending in DCF, in any case, are always left out, whether or
                    // not other clauses exist; every row is tagged 1.
                    baseClause += " AND UPPER(" + MediaStore.Images.Media.DISPLAY_NAME + ") NOT LIKE '%DCF'";
                } else {
                    baseClause = "UPPER(" + MediaStore.Images.Media.DISPLAY_NAME + ") NOT LIKE '%DCF'";
                }
                cursor = new MediaTypeCursor(
                        contentResolver.query(Common.imagesUri, Common.imageColumns, baseClause, null, sortOrder),
                        1);
            }
        } else if ("CLIP".equalsIgnoreCase(type)) {
            String sortOrder = Common.videoSortOrder(-1);
            if (depth1Json == null) {
                // nothing to do
            } else {
                // CLIP and DOC query the application's own providers with a null projection, so
                // all columns come back. Ids are matched against source_media_id and the search
                // against _display_name; when both clauses are null the selection is null and
                // every row matches.
                String baseClause = buildIdClause(depth1Json, "source_media_id");
                String searchClause = buildSearchClause(search, "_display_name");
                if (null != baseClause) {
                    if (null != searchClause) {
                        baseClause += " AND " + searchClause;
                    }
                } else {
                    baseClause = searchClause;
                }
                // Every clip row is tagged 3.
                cursor = new MediaTypeCursor(
                        contentResolver.query(ASPMediaStore.Video.Media.CONTENT_URI, null, baseClause, null, sortOrder),
                        3);
            }
        } else if ("DOC".equalsIgnoreCase(type)) {
            String sortOrder = Common.fileSortOrder(-1);
            if (depth1Json == null) {
                // nothing to do
            } else {
                String baseClause = buildIdClause(depth1Json, "source_media_id");
                String searchClause = buildSearchClause(search, "_display_name");
                if (null != baseClause) {
                    if (null != searchClause) {
                        baseClause += " AND " + searchClause;
                    }
                } else {
                    baseClause = searchClause;
                }

                // Every document row is tagged 15.
                cursor = new MediaTypeCursor(
                        contentResolver.query(ASPMediaStore.Documents.Media.CONTENT_URI, null, baseClause, null, sortOrder),
                        15);
            }
        } else {
            // An unknown view ends with IllegalArgumentException, which handle reports as 400.
            throw new IllegalArgumentException("Invalid type " + type);
        }

        // Send results
        try {
            // An empty result is treated as an error rather than an empty transfer; handle answers
            // 400 with "No results".
            if (cursor.getCount() == 0) {
                throw new IllegalArgumentException("No results");
            }

            SlinkFileTransferUtils.TransferOptions options = new SlinkFileTransferUtils.TransferOptions();
            options.deleteSourceFilesWhenTransferIsComplete = deleteSourceFilesWhenTransferIsComplete;
            options.homesyncPersonalTransfer = homesyncPersonalTransfer;
            options.homesyncSecureTransfer = homesyncSecureTransfer;

            if (!StringUtils.isEmpty(targetDirectoryPath)) {
                options.targetDirectory = new File(targetDirectoryPath);
            }

            // The cursor is closed in the finally as soon as this call returns or throws, so
            // anything the manager needs from it, including the virtual media_type column, must be
            // read within the call.
            return fileTransferManager.createTransferFromCursor(cursor, DeviceDataModel.getInstance().getLocalDevice(), targetDevice, options);
        } finally {
            cursor.close();
        }
    }

    /**
     * Builds a parenthesised id filter. INCLUDE [3,9] on _id gives "(_id = 3 OR _id = 9)"; EXCLUDE
     * [3,9] gives "(_id <> 3 AND _id <> 9)". An empty INCLUDE gives "(col = -1)", which matches no
     * row; an empty EXCLUDE gives null, which callers treat as no restriction. Items are read with
     * getInt, so they are written into the SQL unquoted, and non-numeric items throw.
     */
    private static String buildIdClause(JSONObject json, String columnName) throws Exception {
        StringBuilder sb = new StringBuilder();
        JSONArray array = json.getJSONArray("items");
        String status = json.getString("status");

        sb.append("(");
        if ("INCLUDE".equalsIgnoreCase(status)) {
            if (array.length() <= 0) {
                return sb.append(columnName).append(" = -1)").toString();
            } else {
                for (int i = 0; i < array.length(); ++i) {
                    int id = array.getInt(i);
                    // The builder already holds "(", so a length above 1 means a term has been
                    // written and a separator is needed.
                    if (sb.length() > 1) {
                        sb.append(" OR ");
                    }
                    sb.append(columnName).append(" = ").append(id);
                }
            }
        } else if ("EXCLUDE".equalsIgnoreCase(status)) {
            if (array.length() <= 0) {
                // nothing is excluded, so there is no restriction
                return null;
            } else {
                for (int i = 0; i < array.length(); ++i) {
                    int id = array.getInt(i);
                    if (sb.length() > 1) {
                        sb.append(" AND ");
                    }
                    sb.append(columnName).append(" <> ").append(id);
                }
            }
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Each depth2 entry becomes one parenthesised group, and the groups are joined by OR. INCLUDE
     * pairs the group id with each item: "((album_id = 7 AND _id = 1) OR (album_id = 7 AND _id =
     * 2))". EXCLUDE with items gives "((album_id = 7 AND _id <> 1) AND (album_id = 7 AND _id <>
     * 2))", and EXCLUDE without items selects the whole group as "(album_id = 7)". An empty array
     * gives "col = -1". Item ids are always compared against the audio _id column, whatever group
     * column is passed in.
     */
    private static String buildIdArrayClause(JSONArray array, String depth1Column) throws Exception {
        StringBuilder sb = new StringBuilder();

        if (array.length() <= 0) {
            sb.append(depth1Column).append(" = -1");
        } else {
            for (int i = 0; i < array.length(); ++i) {
                JSONObject depth2Object = array.getJSONObject(i);
                int id = depth2Object.getInt("id");
                String status = depth2Object.getString("status");
                JSONArray items = depth2Object.getJSONArray("items");

                if (sb.length() > 0) {
                    sb.append(" OR ");
                }
                sb.append("(");
                if ("INCLUDE".equalsIgnoreCase(status)) {
                    if (items.length() <= 0) {
                        return sb.append(depth1Column).append(" = -1)").toString();
                    } else {
                        boolean needOr = false;

                        for (int j = 0; j < items.length(); ++j) {
                            int itemId = items.getInt(j);
                            if (needOr) {
                                sb.append(" OR ");
                            }
                            sb.append("(");
                            sb.append(depth1Column).append(" = ").append(id);
                            sb.append(" AND ");
                            sb.append(MediaStore.Audio.Media._ID).append(" = ").append(itemId);
                            sb.append(")");
                            needOr = true;
                        }
                    }
                } else if ("EXCLUDE".equalsIgnoreCase(status)) {
                    if (items.length() <= 0) {
                        sb.append(depth1Column).append(" = ").append(id);
                    } else {
                        boolean needAnd = false;

                        for (int j = 0; j < items.length(); ++j) {
                            int itemId = items.getInt(j);
                            if (needAnd) {
                                sb.append(" AND ");
                            }
                            sb.append("(");
                            sb.append(depth1Column).append(" = ").append(id);
                            sb.append(" AND ");
                            sb.append(MediaStore.Audio.Media._ID).append(" <> ").append(itemId);
                            sb.append(")");
                            needAnd = true;
                        }
                    }

                }
                sb.append(")");
            }
        }

        return sb.toString();
    }

    /**
     * Finds matching genres in the genres table, then queries each genre's members and collects
     * their track ids as "(_id = a OR _id = b ...)". If no genre matches, the result is "_id =
     * -1". If genres match but have no members, it is "(_id = -1)"; either way no row matches.
     */
    private String buildGenreClause(JSONObject genreJson, String search) throws Exception {
        StringBuilder sb = new StringBuilder();
        Cursor genreCursor = null;
        Cursor membersCursor = null;
        try {
            String idClause = buildIdClause(genreJson, MediaStore.Audio.Genres._ID);
            String searchClause = buildSearchClause(search, MediaStore.Audio.Genres.NAME);
            // A null where clause, which happens with an empty EXCLUDE list and no search text,
            // selects every genre.
            String whereClause = searchClause;
            if (null != idClause) {
                if (null != searchClause) {
                    whereClause = idClause + " AND " + searchClause;
                } else {
                    whereClause = idClause;
                }
            }
            genreCursor = contentResolver.query(Common.genresUri, Common.playlistColumns, whereClause, null, null);
            if (genreCursor == null || !genreCursor.moveToFirst()) {
                sb.append(MediaStore.Audio.Genres._ID).append(" = -1");
            } else {
                sb.append("(");
                while (!genreCursor.isAfterLast()) {
                    // Membership is looked up per genre through its own members URI on the
                    // external volume, using the id from the current genre row.
                    Uri genreMembersUri = MediaStore.Audio.Genres.Members.getContentUri("external",
                            genreCursor.getInt(genreCursor.getColumnIndex(MediaStore.Audio.Genres._ID)));
                    membersCursor = contentResolver.query(genreMembersUri, new String[] {MediaStore.Audio.Media._ID}, null,
                            null, null);
                    if (membersCursor != null && membersCursor.moveToFirst()) {
                        while (!membersCursor.isAfterLast()) {
                            // The builder starts with "(", so a length above 1 means an earlier id
                            // is already present.
                            if (sb.length() > 1) {
                                sb.append(" OR ");
                            }
                            String val = membersCursor.getString(membersCursor
                                    .getColumnIndex(MediaStore.Audio.Media._ID));
                            sb.append(MediaStore.Audio.Media._ID).append(" = ").append(val);
                            membersCursor.moveToNext();
                        }
                        // Each genre's members cursor is closed before the next genre; the finally
                        // covers a failure partway through.
                        membersCursor.close();
                    }
                    genreCursor.moveToNext();
                }
                // Genres with no members add nothing, so this keeps the parentheses from closing
                // around an empty clause.
                if (sb.length() <= 1) {
                    sb.append(MediaStore.Audio.Media._ID).append(" = -1");
                }
                sb.append(")");
            }
        } finally {
            if (genreCursor != null) {
                genreCursor.close();
            }
            if (membersCursor != null) {
                membersCursor.close();
            }
        }
        return sb.toString();
    }

    /**
     * For each genre entry it builds a filter over that genre's members (INCLUDE items joined by
     * OR, EXCLUDE items joined by AND, an empty EXCLUDE meaning all members), queries the members
     * with it, and appends the returned ids as "(_id = x OR _id = y)". Groups are joined by OR.
     */
    private String buildGenreArrayClause(JSONArray array) throws Exception {
        Cursor genreMembers = null;
        StringBuilder sb = new StringBuilder();
        StringBuilder idList = new StringBuilder();

        try {
            if (array.length() <= 0) {
                sb.append(MediaStore.Audio.Media._ID).append(" = -1");
            } else {
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject genre = array.getJSONObject(i);
                    String status = genre.getString("status");
                    JSONArray items = genre.getJSONArray("items");

                    Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", genre.getInt("id"));

                    if ("INCLUDE".equalsIgnoreCase(status)) {
                        if (items.length() <= 0) {
                            return sb.append(sb.length() > 0 ? " OR " : "").append(MediaStore.Audio.Media._ID).append(" = -1").toString();
                        } else {
                            boolean needOr = false;

                            for (int j = 0; j < items.length(); ++j) {
                                // Items are read as strings and escaped, so they appear as quoted
                                // literals, for example _id = '12'.
                                String itemId = DatabaseUtils.sqlEscapeString(items.getString(j));
                                if (needOr) {
                                    idList.append(" OR ");
                                }
                                idList.append(MediaStore.Audio.Media._ID).append(" = ").append(itemId);
                                needOr = true;
                            }
                        }
                    } else if ("EXCLUDE".equalsIgnoreCase(status)) {
                        if (items.length() <= 0) {
                            // nothing is excluded, so all members of the genre are selected
                        } else {
                            boolean needAnd = false;

                            for (int j = 0; j < items.length(); ++j) {
                                String itemId = DatabaseUtils.sqlEscapeString(items.getString(j));
                                if (needAnd) {
                                    idList.append(" AND ");
                                }
                                idList.append(MediaStore.Audio.Media._ID).append(" <> ").append(itemId);
                                needAnd = true;
                            }
                        }
                    }

                    // Only one members cursor is open at a time: the previous genre's cursor is
                    // closed before the variable is reused, and the finally closes the last one.
                    if (genreMembers != null) {
                        genreMembers.close();
                    }
                    genreMembers = contentResolver.query(uri, new String[] {MediaStore.Audio.Media._ID}, idList.length() > 0 ? idList.toString() : null, null, null);
                    // Cleared so that the next genre's filter starts empty and does not carry over
                    // this genre's terms.
                    idList.delete(0, idList.length());
                    // A genre whose filtered query returns no rows adds no group.
                    if (genreMembers != null && genreMembers.moveToFirst()) {
                        if (sb.length() > 0) {
                            sb.append(" OR ");
                        }

                        boolean needOr = false;
                        sb.append("(");
                        while (!genreMembers.isAfterLast()) {
                            if (needOr) {
                                sb.append(" OR ");
                            }
                            String val = genreMembers.getString(genreMembers
                                    .getColumnIndex(MediaStore.Audio.Media._ID));
                            sb.append(MediaStore.Audio.Media._ID).append(" = ").append(val);
                            genreMembers.moveToNext();
                            needOr = true;
                        }
                        sb.append(")");
                    }
                }
            }
        } finally {
            if (genreMembers != null) {
                genreMembers.close();
            }
        }
        // If no genre yielded members, the result is the never-matching "_id = -1", so the
        // enclosing "is_music = 1 AND (...)" still has a term inside.
        return sb.length() > 0 ? sb.toString() : MediaStore.Audio.Media._ID + " = -1";
    }

    /**
     * Returns null for empty search text, so callers leave the clause out. Each escaped value
     * becomes a "LIKE '%v%' ESCAPE '\'" term, and the terms are ORed inside parentheses; a single
     * value abc on title gives "(title LIKE '%abc%' ESCAPE '\')".
     */
    private static String buildSearchClause(String search, String column) {
        StringBuilder sb = new StringBuilder();
        if (TextUtils.isEmpty(search)) {
            sb = null;
        } else {
            LikePatternEscaper escaper = new LikePatternEscaper(search, true);
            String[] escapedValues = escaper.getEscapedValues();
            for (int i = 0; i < escapedValues.length; i++) {
                if (sb.length() > 0) {
                    sb.append(" OR ");
                } else {
                    sb.append("(");
                }
                sb.append(column).append(" LIKE '%").append(escapedValues[i]).append("%' ESCAPE '\\'");
            }
            sb.append(")");
        }
        return sb != null ? sb.toString() : null;
    }

    /**
     * Adds a virtual "media_type" column, as the last column, that always returns the given media type.
     */
    private final class MediaTypeCursor extends CursorWrapper {

        private final int mediaType;

        public MediaTypeCursor(Cursor cursor, int mediaType) {
            super(cursor);
            this.mediaType = mediaType;
        }

        @Override
        public final int getColumnCount() {
            // The reported count is one higher, so the last index, count − 1, is the virtual
            // column.
            return super.getColumnCount() + 1;
        }

        @Override
        public final int getColumnIndex(String columnName) {
            // A lookup of "media_type" always resolves to the virtual index, even if the wrapped
            // cursor has its own column of that name.
            return "media_type".equals(columnName) ? getColumnCount() - 1 : super.getColumnIndex(columnName);
        }

        @Override
        public final int getInt(int columnIndex) {
            // Only getInt returns the tag; other getters called on the virtual index fall through
            // to the wrapped cursor.
            return (columnIndex == getColumnCount() - 1) ? mediaType : super.getInt(columnIndex);
        }

    }

}
