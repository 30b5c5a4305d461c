/*
 * Builds two static tables once, in the class initializer: a map from extension to MIME type, and
 * a flat list of every document extension in DocumentType order. getMimeTypeForFile lower-cases
 * the extension with Locale.US and looks it up in the map, then in the platform MimeTypeMap, then
 * falls back to the given default. The document checks test membership in the list.
 */
package com.bridatix.asp.common.util;

import android.database.Cursor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * MIME types by file name extension, and the document types the app catalogues as documents.
 * Extensions are lower case and compared without regard to case.
 */
public class FileTypeHelper {

    /**
     * The document types, in the order in which a sort by file type ranks them. Each carries its
     * extensions.
     */
    public static enum DocumentType {
        /**
         * An extension listed here but given no put below gets its MIME type from MimeTypeMap or
         * the default instead.
         */
        PDF("pdf"),
        WORD("doc", "docx"),
        EXCEL("xls", "xlsx"),
        POWERPOINT("ppt", "pptx", "pps", "ppsx"),
        HWP("hwp"),
        TEXT("txt");

        /**
         * Unmodifiable, so getExtensionsForAspDocumentType can return it as it is.
         */
        private final List<String> extensions;

        private DocumentType(String... extensions) {
            this.extensions = Collections.unmodifiableList(Arrays.asList(extensions));
        }
    }

    /**
     * Filled only during class initialization and only read afterwards; a later put of the same
     * extension would replace the earlier type.
     */
    private static final Map<String, String> mimeTypeByExtension = new HashMap<String, String>();
    /**
     * Holds pdf first, then doc, docx, xls and so on, following the constant order and each type's
     * own order.
     */
    private static final List<String> documentExtensions = new ArrayList<String>();

    static {
        put("application/pdf", "pdf");
        put("application/msword", "doc");
        put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
        put("application/vnd.ms-excel", "xls");
        put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
        put("application/vnd.ms-powerpoint", "ppt", "pps");
        put("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
        put("application/vnd.openxmlformats-officedocument.presentationml.slideshow", "ppsx");
        put("application/x-hwp", "hwp");
        put("text/plain", "txt");
        put("text/html", "htm", "html");
        put("text/xml", "xml");

        put("image/jpeg", "jpg", "jpeg", "jpe");
        put("image/png", "png");
        put("image/gif", "gif");
        put("image/bmp", "bmp");
        put("image/vnd.wap.wbmp", "wbmp");
        put("image/webp", "webp");
        put("image/heic", "heic");

        put("audio/mpeg", "mp3");
        put("audio/mp4", "m4a");
        put("audio/aac", "aac");
        put("audio/x-wav", "wav");
        put("audio/ogg", "ogg", "oga");
        put("audio/flac", "flac");
        put("audio/x-ms-wma", "wma");
        put("audio/amr", "amr");
        put("audio/midi", "mid", "midi");
        put("audio/3gpp", "3ga");

        put("video/mp4", "mp4", "m4v");
        put("video/3gpp", "3gp", "3gpp");
        put("video/3gpp2", "3g2", "3gpp2");
        put("video/avi", "avi");
        put("video/x-matroska", "mkv");
        put("video/x-ms-wmv", "wmv");
        put("video/x-ms-asf", "asf");
        put("video/x-flv", "flv");
        put("video/webm", "webm");
        put("video/quicktime", "mov");
        put("video/mpeg", "mpg", "mpeg");
        put("video/mp2ts", "ts");

        put("application/smil", "smi");
        put("application/x-subrip", "srt");

        // Runs after the puts, in DocumentType.values() order, which is declaration order.
        for (final DocumentType type : DocumentType.values()) {
            documentExtensions.addAll(type.extensions);
        }
    }

    private static void put(String mimeType, String... extensions) {
        for (final String extension : extensions) {
            mimeTypeByExtension.put(extension, mimeType);
        }
    }

    /**
     * Not instantiable; every member is static.
     */
    private FileTypeHelper() {
    }

    public static Collection<String> getExtensionsForAspDocumentType(DocumentType type) {
        return type.extensions;
    }

    /**
     * The extensions of all document types.
     */
    public static Collection<String> getAspDocumentExtensions() {
        // A read-only view of the shared list, not a copy.
        return Collections.unmodifiableList(documentExtensions);
    }

    public static boolean isAspDocument(String fileName) {
        // Example: Report.PDF gives pdf and is a document, while a name without a dot gives an
        // empty extension and is not. archive.tar.txt goes by its last extension, txt.
        return documentExtensions.contains(getExtension(fileName));
    }

    /**
     * Never null: a file of unknown type is application/octet-stream.
     */
    public static String getMimeTypeForFile(File file) {
        // Only the name counts, never the path or the content.
        return getMimeTypeForFile(file.getName(), "application/octet-stream");
    }

    /**
     * The MIME type for the name's extension, or defaultMimeType when the name has no extension or
     * the extension is unknown.
     */
    public static String getMimeTypeForFile(String fileName, String defaultMimeType) {
        // Example: clip.MKV gives mkv and video/x-matroska from the map. An extension in neither
        // the map nor MimeTypeMap, or a null or extensionless name, gives defaultMimeType.
        final String extension = getExtension(fileName);
        if (StringUtils.isEmpty(extension)) {
            return defaultMimeType;
        }
        String result = mimeTypeByExtension.get(extension);
        if (result == null) {
            result = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return result != null ? result : defaultMimeType;
    }

    /**
     * The row's mime_type column, or when that is empty the type of its _data file name.
     */
    public static String getMimeTypeForMedia(Cursor cursor) {
        // A non-empty mime_type wins even when it disagrees with the file name.
        final String mimeType = CursorUtils.getString(cursor, "mime_type");
        if (StringUtils.isNotEmpty(mimeType)) {
            return mimeType;
        }
        // A null _data becomes an empty name, which gives application/octet-stream.
        return getMimeTypeForFile(StringUtils.defaultString(CursorUtils.getString(cursor, "_data")), "application/octet-stream");
    }

    private static String getExtension(String fileName) {
        // FilenameUtils.getExtension takes the text after the last dot of the last path part.
        return fileName == null ? "" : FilenameUtils.getExtension(fileName).toLowerCase(Locale.US);
    }
}
