/*
 * Serves a paged JSON listing of one local directory, named by a URL-safe Base64 path in the fifth
 * path segment. handle only gathers query parameters and wraps the string that buildFileList
 * returns. buildFileList validates the request and loads the directory through LocalFileBrowser.
 * It then collects entries with collectFiles, cuts out one page and converts each entry with
 * fileToJson, putting a ".." entry from getReturnFolderInfo in front. Failures come back as a
 * "result" code inside an ordinary JSON body, not as an HTTP status.
 */
package com.bridatix.asp.dws.handlers;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.bridatix.asp.SortOrderMapper;
import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.filebrowser.LocalASPFile;
import com.bridatix.asp.datamodel.filebrowser.LocalFileBrowser;
import com.bridatix.asp.dws.ListRequestParams;
import com.bridatix.asp.dws.MediaUrls;
import com.bridatix.asp.util.JsonEntity;
import com.sec.pcw.util.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns a list of files in a given directory.
 *
 */
public final class FileListHandler implements HttpRequestHandler {
    /**
     * Shared log threshold; error messages are written only while its value is at or below
     * Log.ERROR.
     */
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
        ListRequestParams listParams = new ListRequestParams(request);
        Uri uri = Uri.parse(request.getRequestLine().getUri());

        String id = null;
        // Without exactly five path segments the id stays null, which buildFileList treats as no
        // directory given.
        if (uri.getPathSegments().size() == 5) {
            id = uri.getLastPathSegment();
        }

        String infoJson = null;
        try {
            //  Get file-specific query params
            String sort = uri.getQueryParameter("sort");
            String view = uri.getQueryParameter("view");
            int maxItems = listParams.getMaxItems();
            String name = listParams.getFileName();
            String filter = listParams.getSearch();
            String dir = uri.getQueryParameter("dir");
            String revision = uri.getQueryParameter("revision");

            // buildFileList turns its own failures into JSON result codes; only exceptions
            // escaping it reach the catch below and become an HttpException.
            infoJson = buildFileList(id, sort, view, maxItems, name, filter, revision);
        } catch (Exception e) {
            throw new HttpException("Trouble building json response", e);
        }

        response.setEntity(new JsonEntity(infoJson));
    }

    private static String buildFileList(String encId, String sort, String view, int maxItems, String fileName, String filter, String revision) throws JSONException, IOException {
        try {
            // An empty sort falls back to view, and to "" when both are missing, so either
            // parameter can pick the order handed to SortOrderMapper.
            if (sort == null || sort.isEmpty()) {
                sort = (view == null || view.isEmpty()) ? "" : view;
            }
            JSONObject result = new JSONObject();

            final String RESULT_SUCCESS = "OK";

            String resultCode = RESULT_SUCCESS;
            String path = encId;
            // The "mycomputer" id is replaced by the browser's root directory, encoded the same
            // way as client ids so that the shared decode step below turns it back into a path.
            if (encId != null && encId.equals("mycomputer")) {
                path = LocalFileBrowser.getRootDirectory().getAbsolutePath();
                DebugLog.logInfo("mfl_GetFileListHandler", "converted mycomputer to root path id=" + path);
                path = Base64.encodeToString(path.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
            }

            /** -605341: view and maxItems are Mandatory Parameters */
            if (sort == null || maxItems == 0) {
                if (logLevel.value() <= Log.ERROR) {
                    DebugLog.logError("mfl_GetFileListHandler", "::infoFiles:view and maxItems are mandatory parameter.");
                }
                resultCode = "-605341";
            }

            if (!resultCode.equals(RESULT_SUCCESS)) {
                result = new JSONObject();
                result.put("result", resultCode);
                return result.toString();
            }

            final LocalFileBrowser fileBrowser = new LocalFileBrowser();

            final ASPFileSortType sortType = SortOrderMapper.getInstance().getSortType(sort);
            LocalASPFile initialDirASPFile = null;
            // With no path, nothing is decoded or checked, and initialDirASPFile is passed to
            // loadDirectoryFiltered as null.
            if (StringUtils.isNotEmpty(path)) {
                path = new String(Base64.decode(path, Base64.URL_SAFE | Base64.NO_WRAP));

                /** -605343: Requested resource is not exist */
                File currentDir = new File(path);
                // When the directory is missing but isAccessible allows it, mkdirs creates it, yet
                // this response still reports -605343; a repeat request can then find it.
                if (!currentDir.exists()) {
                    result = new JSONObject();
                    result.put("result", "-605343");
                    if (LocalFileBrowser.isAccessible(currentDir)) {
                        currentDir.mkdirs();
                    }
                    return result.toString();
                }

                /** -405344: Forbidden access to requested resource */
                if (!LocalFileBrowser.isAccessible(currentDir)) {
                    result = new JSONObject();
                    result.put("result", "-405344");
                    return result.toString();
                }

                initialDirASPFile = new LocalASPFile(currentDir);
            }

            try {
                // When the client sends back the dirRevision value it received earlier and the
                // directory's lastModified is unchanged, only dirRevision is returned and the
                // listing is skipped. For example, a revision of 12345 that matches yields
                // {"dirRevision":"12345"}.
                if (revision != null && !revision.isEmpty()) {
                    long save_revision = Long.parseLong(revision);
                    File rootFile = new File(path);
                    long current_revision = rootFile.lastModified();
                    if (save_revision == current_revision) {
                        DebugLog.logInfo("mfl_GetFileListHandler","revision is same skip send filelist rev=" + revision + ", path=" + rootFile.getAbsolutePath());
                        result = new JSONObject();
                        result.put("dirRevision", revision);
                        return result.toString();
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            fileBrowser.loadDirectoryFiltered(initialDirASPFile, sortType, filter, true);
            String dirName = Base64.encodeToString(fileBrowser.getLocalCurrentDirectory().getFile().getAbsolutePath().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);

            if (fileName == null) {
                fileName = "";
            }
            if (filter == null) {
                filter = "";
            }

            /** 배열로 처리할 files 필드 */
            final List<LocalASPFile> filesList = new ArrayList<LocalASPFile>();

            // filesList gets every named entry, files and directories alike, while fileCount
            // counts only non-directories; totalCount is the size of the whole list, not of the
            // page.
            int fileCount = collectFiles(fileBrowser, filesList);
            int totalCount = filesList.size();
            JSONArray filesJson = new JSONArray();
            boolean isLastpage = false;
            boolean isFirstpage = false;
            int fromIndex = 0;
            // The page is the index range [fromIndex, toIndex). By default it starts at the first
            // entry and holds maxItems entries; a zero or negative maxItems with no name gives an
            // empty range.
            int toIndex = (maxItems > 0) ? maxItems : 0;
            int index = 0;

            // A name acts as a cursor: a positive maxItems pages forward from the entry after it,
            // and a negative one pages back to just before it. With the name at index 9, maxItems
            // 20 gives [10, 30), and maxItems -20 gives [-11, 9), which is clamped to [0, 9). A
            // name not in the list keeps the default range.
            if (!fileName.isEmpty()) {
                int fileIndex = findIndexByName(filesList, fileName);
                if (fileIndex >= 0) {
                    if (maxItems > 0) {
                        fromIndex = fileIndex + 1;
                        toIndex = fromIndex + maxItems;
                    } else if (maxItems < 0) {
                        fromIndex = fileIndex + maxItems;
                        toIndex = fileIndex;
                    }
                }
            } else if ((filter == null || filter.isEmpty())) {
                //  Add parent-folder directory if no filter or name specified
                final LocalASPFile parentDir = fileBrowser.getLocalParentDirectory();
                if (parentDir != null) {
                    JSONObject info = getReturnFolderInfo(parentDir);
                    if (info != null) {
                        filesJson.put(info);
                    }
                }
            }

            // Both ends are clamped into the list, so a range past the end shrinks instead of
            // failing in get.
            if (fromIndex < 0) {
                fromIndex = 0;
            }
            if (filesList.size() < toIndex) {
                toIndex = filesList.size();
            }

            isFirstpage = (fromIndex == 0);
            isLastpage = (fromIndex + maxItems >= totalCount);
            boolean isRoot = (fileBrowser.getLocalParentDirectory() == null);

            // Paging past the last entry ends here: with the name at index 49 of 50 and maxItems
            // 20, the range is [50, 50), so an empty page with zero counts and no dirRevision is
            // returned.
            if (!"".equals(fileName) && fromIndex == toIndex) {
                result.put("files", new JSONArray());
                result.put("totalCount", 0);
                result.put("fileCount", 0);
                result.put("isFirstpage", isFirstpage);
                result.put("isLastpage", isLastpage);
                result.put("path", dirName);
                result.put("isRoot", isRoot);
                return result.toString();
            }


            //  on an unfiltered first page that is not the last, return one file less
            if (isFirstpage && !isLastpage && filter.isEmpty()) {
                toIndex--;
            }

            for (int i = fromIndex; i < toIndex; i++) {
                // index counts only emitted entries, so the numbering stays contiguous when
                // fileToJson drops a hidden or vanished file; the ".." entry carries no index.
                JSONObject info = fileToJson(filesList.get(i), index);
                if (info != null) {
                    filesJson.put(info);
                    index++;
                } else {
                    // A dropped entry lowers both counts by one, never below zero.
                    fileCount = (fileCount > 0) ? fileCount - 1 : fileCount;
                    totalCount = (totalCount > 0) ? totalCount - 1 : totalCount;
                }
            }

            // An unfiltered request that produced no entries at all, not even "..", is answered
            // with -705340 instead of an empty list.
            if (filter == null || filter.isEmpty()) {
                if(filesJson.length() == 0) {
                    result = new JSONObject();
                    result.put("result", "-705340");
                    return result.toString();
                }
            }

            // In a non-root directory without a filter, totalCount counts one extra for the ".."
            // entry.
            if (!isRoot && (filter == null || filter.isEmpty())) {
                result.put("totalCount", totalCount + 1);
            } else {
                result.put("totalCount", totalCount);
            }
            result.put("fileCount", fileCount);
            result.put("isFirstpage", isFirstpage);
            result.put("isLastpage", isLastpage);
            result.put("path", dirName);
            result.put("isRoot", isRoot);
            result.put("files", filesJson);
            // dirRevision is the directory's lastModified value, which the client can send back as
            // revision to skip an unchanged listing.
            result.put("dirRevision", fileBrowser.getLocalCurrentDirectory().getFile().lastModified());
            if (fileBrowser.getLocalCurrentDirectory().getSpecialType() != null) {
                result.put("special", fileBrowser.getLocalCurrentDirectory().getSpecialType().toString());
            }

            return result.toString();

        } catch (Exception e1) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logErrorWithThrowable("mfl_GetFileListHandler", "::infoFiles:Trouble building files list", e1);
            }
            JSONObject err;
            // Any failure becomes a result code: -705341 when the exception message is exactly
            // "ManyFileList", and -705340 otherwise.
            if (e1.getMessage().equals("ManyFileList")) {
                err = new JSONObject();
                err.put("result", "-705341");
            } else {
                err = new JSONObject();
                err.put("result", "-705340");
            }
            return err.toString();
        }
    }

    /**
     * Builds the ".." entry for the parent directory. Its times and size are 0, and its uri is the
     * parent path as URL-safe Base64 of its UTF-8 bytes. It returns null on any failure, so the
     * caller just leaves the entry out.
     */
    private static JSONObject getReturnFolderInfo(LocalASPFile file) {
        JSONObject info = new JSONObject();
        String path = file.getFile().getAbsolutePath();

        try {
            info.put("isFile", false);
            info.put("isDirectory", true);
            info.put("created", 0);
            info.put("modified", 0);
            info.put("name", "..");
            String id = null;
            id = Base64.encodeToString(path.getBytes("utf-8"), Base64.URL_SAFE | Base64.NO_WRAP);
            info.put("uri", id);
            info.put("fileSize", 0);
            info.put("mtime", 0);
            if (file.getSpecialType() != null) {
                info.put("special", file.getSpecialType().toString());
            }
        } catch (Exception e) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logErrorWithThrowable("mfl_GetFileListHandler", "::getReturnFolderInfo:Trouble", e);
            }
            info = null;
        }

        return info;
    }

    /**
     * Returns the index of the first entry whose name equals name exactly, case included, or -1
     * when none does.
     */
    private static int findIndexByName(final List<LocalASPFile> filesList, final String name) {
        for (int i = 0; i < filesList.size(); i++) {
            if (name.equals(filesList.get(i).getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null for an entry whose file no longer exists, is hidden, has a null name or fails
     * while being read, so the caller can drop it and adjust its counts.
     */
    private static JSONObject fileToJson(LocalASPFile f, int index) throws JSONException {
        JSONObject info = new JSONObject();

        try {
            File file = f.getFile();
            if (!file.exists() || file.isHidden()) {
                info = null;
                return info;
            }
            info.put("index", index);
            info.put("isFile", file.isFile()); // 파일이면 TRUE, 폴더면 FALSE
            info.put("isDirectory", f.isDirectory()); // 파일이면 FALSE, 폴더면 TRUE
            info.put("created", f.lastModified() / 1000);
            info.put("modified", f.lastModified() / 1000);
            info.put("name", f.getName());

            String id;
            // Files get a download path from MediaUrls; directories get their Base64 path, which a
            // client can send back as an id to list them.
            if (file.isFile()) {
                id = MediaUrls.toDownloadPath(file.getAbsolutePath());
            } else {
                id = Base64.encodeToString(file.getAbsolutePath().getBytes("utf-8"), Base64.URL_SAFE | Base64.NO_WRAP);
                if (f.getSpecialType() != null) {
                    info.put("special", f.getSpecialType().toString());
                }
            }
            info.put("uri", id);
            info.put("fileSize", f.length());
            info.put("mtime", f.lastModified() / 1000);

            if (f.getName() == null)
                info = null;

        } catch (Exception e1) {
            info = null;
        }
        return info;
    }

    /**
     * Loads each entry the browser reports and skips null or unnamed ones; directories go into the
     * list, but only other entries add to the returned count.
     */
    private static int collectFiles(final LocalFileBrowser fileBrowser, List<LocalASPFile> filesList) throws InterruptedException {
        int count = 0;
        for (int i = 0; i < fileBrowser.getCount(); i++) {
            LocalASPFile file = fileBrowser.loadFile(i);
            if (file != null && file.getName() != null && !file.getName().isEmpty()) {
                filesList.add(file);
                if (!file.isDirectory()) {
                    count++;
                }
            }
        }
        return count;
    }
}
