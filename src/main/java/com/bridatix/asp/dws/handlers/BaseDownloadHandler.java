/*
 * Serves a download over HTTP from a source that a subclass opens, optionally re-encoding images
 * and honouring a single byte range. handle asks openSource for a DownloadSource and lets
 * transformImage replace it with a scaled or rotated JPEG held in memory. It then resolves the
 * Range header with parseRange, skips the stream to the range start and hands the rest to a
 * StreamEntity, adding content-features, caption and source-specific headers. Failures are turned
 * into status codes by exception type instead of being thrown to the server. FileSource reads a
 * file on disk; BitmapSource holds re-encoded image bytes.
 */
package com.bridatix.asp.dws.handlers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.FileTypeHelper;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.util.StreamEntity;
import com.bridatix.asp.util.stream.ExposedByteArrayOutputStream;
import com.sec.pcw.service.media.VideoListBuilder;
import com.sec.pcw.util.DebugLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.SocketHttpServerConnection;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.json.JSONObject;

public abstract class BaseDownloadHandler extends DlnaHeaderUtil implements HttpRequestHandler {

    /**
     * Debug output in this class is written only when this level is at or below Log.DEBUG.
     */
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_HTTPSERVER;

    /**
     * Scratch buffer given to the bitmap decoder as inTempStorage; it belongs to the instance,
     * which is why transformImage is synchronized.
     */
    private final byte[] tempBuffer = new byte[16384];
    /**
     * Accepts one range with optional digits on each side, such as "bytes=0-99", "bytes=500-" or
     * "bytes=-200"; a list like "bytes=0-1,5-6" does not match.
     */
    private static final Pattern rangePattern = Pattern.compile("bytes=(\\d*)-(\\d*)");

    /**
     * Each expected failure is caught below and mapped to a status code, so the response always
     * gets a status even when no body is sent.
     */
    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
        DownloadSource source = null;
        InputStream in = null;
        try {
            // The device stored on the context is passed through to openSource unchanged.
            final Device device = (Device) context.getAttribute("MFL_ATTR_DEVICE");

            source = openSource(request, device);
            // On OutOfMemoryError the assignment never happens, so the untransformed source is
            // served instead of failing the request.
            try {
                source = transformImage(request, source);
            } catch (OutOfMemoryError e) {
                DebugLog.logErrorWithThrowable(getLogTag(), "Out of memory trying to scale/rotate image.", e);
            }

            Header rangeHeader = request.getFirstHeader("Range");
            // For a FileSource this throws FileNotFoundException when the file is gone, which
            // becomes 404.
            long sourceLength = source.getLength();

            Pair<Long, Long> range;
            if (rangeHeader == null) {
                // With no Range header the whole source is sent: a 1000-byte file gives 0-999, and
                // an empty one gives 0 to -1, so contentLength below is 0.
                range = new Pair<Long, Long>(0L, sourceLength - 1);
            } else {
                range = parseRange(rangeHeader, sourceLength);
                if (range == null) {
                    // An unusable range is signalled with this exception so the catch below
                    // answers 416.
                    throw new ArrayIndexOutOfBoundsException();
                }
                // we will set 206 return status code only when Range Request was there like : "bytes=0-20"
                response.setHeader("Content-Range", "bytes " + range.first + "-" + range.second + "/" + sourceLength);
            }
            
            in = new BufferedInputStream(source.openStream());

            // Moves the stream to the range start; skip may move fewer bytes than asked, so it is
            // repeated until nothing remains.
            long skipCount = range.first;
            while (skipCount > 0) {
                long skipped = in.skip(skipCount);
                if (skipped > 0) {
                    skipCount -= skipped;
                } else if (skipped < 0) {
                    throw new IOException(); // I/O error
                }
            }
            // Both ends are inclusive, so "bytes=100-199" gives 100 bytes.
            final long contentLength = range.second - range.first + 1;

            if (logLevel.value() <= Log.DEBUG) DebugLog.logDebug(getLogTag(), "::handle:Serving " + source.getPath() + ". " + "Sending bytes " + range.first + "-" + range.second + " (" + contentLength + ")");

            // Uses the mime type of the final source, which is image/jpeg after any image
            // transformation.
            addContentFeaturesHeader(request, response, source.getMimeType());

            // Caption lookup applies only to files on disk and only when the client sends
            // getCaptionInfo.sec with the value 1.
            if ((source instanceof FileSource)) {
                String filePath = ((FileSource)source).getFile().getAbsolutePath();
                final Header captionHeader = request.getFirstHeader("getCaptionInfo.sec");
                if(captionHeader != null && "1".equals(captionHeader.getValue())){
                    // Any exception in the lookup is swallowed, so a caption problem never affects
                    // the download itself.
                    try {
                        final JSONObject captionObj = VideoListBuilder.getCaptionInfo(filePath);
                        String captionPath = captionObj != null ? captionObj.optString("captionURL") : null;
                        if (StringUtils.isNotEmpty(captionPath)) {
                            String serverAddress = null;
                            // The caption URL is made absolute with the Host header if present,
                            // otherwise with the local address and port of the socket connection.
                            Header hostHeader = request.getFirstHeader("Host");
                            if (hostHeader != null) {
                                serverAddress = hostHeader.getValue();
                            } else if(context.getAttribute("MFL_ATTR_CONN") instanceof SocketHttpServerConnection){
                                SocketHttpServerConnection conn = (SocketHttpServerConnection) context.getAttribute("MFL_ATTR_CONN");
                                serverAddress = conn.getLocalAddress().getHostAddress() + ":" + conn.getLocalPort();    
                            }
                            if (StringUtils.isNotEmpty(serverAddress)) {
                                captionPath.charAt(0);
                                captionPath = "/" + captionPath;
                                response.setHeader("CaptionInfo.sec", "http://" + serverAddress + captionPath);
                            }
                        }
                    } catch (Exception e) {}
                }
            }
            
            // FileSource and BitmapSource both return null here, so only other DownloadSource
            // implementations add headers.
            Iterable<Pair<String, String>> extraHeaders = source.getExtraHeaders();
            if (extraHeaders != null) {
                try {
                    for (Pair<String, String> extraHeader : extraHeaders) {
                        response.setHeader(extraHeader.first, extraHeader.second);
                    }
                } catch (IllegalArgumentException e) {
                    // Rewrapped so a bad header from the source answers 500 instead of reaching
                    // the IllegalArgumentException catch and answering 400.
                    throw new InvalidHeaderException();
                }
            }

            // The entity reads contentLength bytes from the stream already positioned at the range
            // start.
            final StreamEntity entity = new StreamEntity(in, contentLength);
            entity.setContentType(source.getMimeType());
            response.setEntity(entity);

            // 206 is sent whenever a Range header was accepted, even if it covers the whole
            // source.
            response.setStatusCode(rangeHeader == null ? HttpStatus.SC_OK : HttpStatus.SC_PARTIAL_CONTENT);
            // the entity owns the stream from here on, so it must stay open
            in = null;

        } catch (ArrayIndexOutOfBoundsException e) {
            response.setStatusCode(HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
        } catch (IllegalArgumentException e) {
            // Also catches NumberFormatException from bad resize or orientation values in
            // transformImage, since it extends IllegalArgumentException.
            response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
        } catch (FileNotFoundException e) {
            // This catch must stay before the IOException one, or a missing file would answer 500
            // instead of 404.
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
        } catch (IOException e) {
            response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
        } catch (OutOfMemoryError e) {
            response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
        } catch (InvalidHeaderException e) {
            response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
        } catch (ServiceUnavailableException e) {
            response.setStatusCode(HttpStatus.SC_SERVICE_UNAVAILABLE);
        } finally {
            // in is null here once the entity owns it, so the stream is closed only on failure;
            // the source is closed in every case.
            IOUtils.closeQuietly(in);
            if (source != null) {
                source.close();
            }
        }
    }

    /**
     * Resolves the header against the source length into inclusive start and end, or null when it
     * cannot be served. With length 1000: "bytes=-200" gives 800-999, "bytes=500-" gives 500-999,
     * "bytes=0-5000" is clamped to 0-999, "bytes=1200-1300" clamps end to 999 so start exceeds end
     * and yields null, and "bytes=-" yields null.
     */
    private Pair<Long, Long> parseRange(Header rangeHeader, long contentLength) {
        String rangeStr = rangeHeader.getValue();

        if (logLevel.value() <= Log.DEBUG) DebugLog.logDebug(getLogTag(), "::getContentRange:Range Header: " + rangeStr);

        Matcher matcher = rangePattern.matcher(rangeStr);
        if (!matcher.matches()) {
            if (logLevel.value() <= Log.DEBUG) DebugLog.logDebug(getLogTag(), "::getContentRange: Failed to parse range header");
            return null;
        }

        Long start, end;
        try {
            String startStr = matcher.group(1);
            String endStr = matcher.group(2);
            // Digit runs too long for a long throw NumberFormatException, which also gives null.
            start = StringUtils.isEmpty(startStr) ? null : Long.parseLong(startStr);
            end = StringUtils.isEmpty(endStr) ? null : Long.parseLong(endStr);
        } catch (NumberFormatException e) {
            if (logLevel.value() <= Log.DEBUG) DebugLog.logDebug(getLogTag(), "::getContentRange: Invalid byte position in range: " + rangeStr);
            return null;
        }

        if ((start == null) && (end != null)) {
            // Suffix form asks for the last end bytes, capped at the whole source when end exceeds
            // the length.
            start = Math.max(0L, contentLength - end);
            end = contentLength - 1;
        } else if ((start != null) && (end == null)) {
            end = contentLength - 1;
        } else if ((end != null) && (end >= contentLength)) {
            end = contentLength - 1;
        }

        if ((start == null) || (end == null) || (start > end)) {
            return null;
        } else {
            return new Pair<Long, Long>(start, end);
        }
    }

    /**
     * Returns the source unchanged unless it is an image and the query asks for a resize or
     * rotation; then the image is decoded, scaled, rotated and re-encoded into a BitmapSource.
     * Synchronized because every call on this handler shares tempBuffer.
     */
    private synchronized DownloadSource transformImage(HttpRequest request, DownloadSource source) throws IOException, IllegalArgumentException {
        // Image transformations are only applied to image/... mime types
        if (source.getMimeType().startsWith("image")) {
            // Check for query params for rotation and resizing.
            Uri requestUri = Uri.parse(request.getRequestLine().getUri());
            // Target width and height from "resize=WxH"; 0 means that side is not resized.
            long resizeNeitherSide = 0;
            long resizeEitherSide = 0;

            BitmapFactory.Options options = new BitmapFactory.Options();
            String resizeParam = requestUri.getQueryParameter("resize");
            if (StringUtils.isNotEmpty(resizeParam)) {
                // "640X480" splits into 640 and 480; StringUtils.split drops empty tokens, so
                // "640x" gives one token and is rejected.
                String[] dim = StringUtils.split(resizeParam.toLowerCase(Locale.US), 'x');
                if (dim.length != 2) {
                    throw new IllegalArgumentException("Invalid resize parameter.");
                }
                resizeNeitherSide = Integer.parseInt(dim[0]);
                resizeEitherSide = Integer.parseInt(dim[1]);
                // The larger target side drives the sample size.
                long resize = Math.max(resizeNeitherSide, resizeEitherSide);

                InputStream in = null;
                try {
                    // The first pass reads only the dimensions, without allocating pixels.
                    options.inJustDecodeBounds = true;
                    in = source.openStream();
                    BitmapFactory.decodeStream(in, null, options);
                    int source_max_dim = Math.max(options.outWidth, options.outHeight);
                    // A fresh Options clears inJustDecodeBounds for the real decode.
                    options = new BitmapFactory.Options();
                    if (0 < resize && resize < source_max_dim) {
                        // Example: a 4000x3000 image with resize=640x480 gives 4000/640 = 6 by
                        // integer division, so the decoder subsamples before the exact scaling
                        // below.
                        options.inSampleSize = (int)Math.max(1,source_max_dim/resize);
                    } else {
                        // A target not smaller than the image, or not positive, cancels resizing,
                        // so the image is not enlarged.
                        resizeEitherSide = resizeNeitherSide = 0;
                    }
                } finally {
                    IOUtils.closeQuietly(in);
                }

            }

            int rotation = 0;
            String rotationParam = requestUri.getQueryParameter("rotation");
            String orientationParam = requestUri.getQueryParameter("orientation");
            // Rotation needs both rotation=ON and an orientation value.
            if ("ON".equalsIgnoreCase(rotationParam) && StringUtils.isNotEmpty(orientationParam)) {
                int rotateQuery = Integer.parseInt(orientationParam);
                if (rotateQuery % 90 != 0) {
                    throw new IllegalArgumentException("Invalid orientation parameter.");
                }

                int rotateSign = (rotateQuery < 0) ? -1 : 1;
                // Reduces to the remainder of a full turn, made non-negative: 450 gives 90, 360
                // gives 0 (no rotation), and -270 gives 270.
                rotation = rotateSign * (rotateQuery % 360);
            }

            // With no rotation and no remaining resize target, the original source is served as
            // is.
            if ((rotation != 0) || (resizeEitherSide > 0) || (resizeNeitherSide > 0)) {

                Bitmap bm = null;
                InputStream in = null;
                try {
                    options.inTempStorage = tempBuffer;
                    in = source.openStream();
                    if (logLevel.value() <= Log.DEBUG) {
                        DebugLog.logDebug(getLogTag(), "Decoding Bitmap with options: " + "inSampleSize: " + options.inSampleSize + " inScaled:" + options.inScaled + " inDensity: " + options.inDensity + " inTargetDensity: " + options.inTargetDensity);
                    }
                    bm = BitmapFactory.decodeStream(in, null, options);
                    if (logLevel.value() <= Log.DEBUG) DebugLog.logDebug(getLogTag(), "Bitmap size: " + ((bm == null) ? "null" : (bm.getWidth() + "x" + bm.getHeight())));
                } catch (OutOfMemoryError oom) {
                    // The decode ran out of memory, so the original source is served
                    // untransformed.
                    return source;
                } finally {
                    IOUtils.closeQuietly(in);
                }

                if (bm == null) {
                    // A null bitmap means the data could not be decoded; handle answers 404.
                    throw new FileNotFoundException("Bitmap is null");
                }
                // These are the dimensions after subsampling, not those of the original file.
                long widthOld = bm.getWidth();
                long heightOld = bm.getHeight();

                long height = heightOld;
                long width = widthOld;
                // A side with no target keeps its decoded size.
                if (resizeEitherSide > 0) {
                    height = resizeEitherSide;
                }
                if (resizeNeitherSide > 0) {
                    width = resizeNeitherSide;
                }

                // keep the aspect ratio; the area factor preserves precision in integer math
                long area = widthOld * heightOld;
                // Compares heightOld/height with widthOld/width, both scaled by area to keep
                // integer precision; the side that needs more shrinking is kept and the other
                // follows the aspect ratio. Example: decoded 1000x750, target 640x640, area
                // 750000: 878906 is not greater than 1171875, so width stays 640 and height
                // becomes 750*750000/1000*640/750000 = 480.
                if (heightOld * area / height > widthOld * area / width) {
                    width = widthOld * area / heightOld;
                    width *= height;
                    width /= area;
                } else {
                    height = heightOld * area / widthOld;
                    height *= width;
                    height /= area;
                }
                // If the fitted size has more pixels than the decoded bitmap, the decoded size is
                // kept, so nothing is upscaled.
                if (widthOld * heightOld < height * width) {
                    width = widthOld;
                    height = heightOld;
                }

                Bitmap bmScaled = null;

                // When only rotation is requested both targets are 0, the size stays equal to the
                // decoded one and scaling is skipped.
                if (height != heightOld || width != widthOld) {
                    bmScaled = Bitmap.createScaledBitmap(bm, (int)width, (int)height, false);

                    // createScaledBitmap can return the same bitmap, so the input is recycled only
                    // when a new one was made.
                    if (bmScaled != bm) {
                        bm.recycle();
                        bm = null;
                        System.gc();
                    }

                    if (bmScaled == null) {
                        throw new IOException("Error scaling image.");
                    }
                } else {
                    bmScaled = bm;
                }

                if (rotation != 0) {
                    bm = null;
                    Matrix matrix = new Matrix();
                    // Rotates about the centre of the bitmap.
                    matrix.setRotate(rotation, (float)bmScaled.getWidth()/2, (float)bmScaled.getHeight()/2);
                    // createBitmap applies the matrix, so for 90 or 270 degrees the result has
                    // width and height swapped.
                    bm = Bitmap.createBitmap(bmScaled, 0, 0, bmScaled.getWidth(), bmScaled.getHeight(), matrix, false);

                    // As with scaling, the input is recycled only if a new bitmap was returned.
                    if (bm != bmScaled) {
                        bmScaled.recycle();
                        bmScaled = null;
                        System.gc();
                    }

                    if (bm == null) {
                        throw new IOException("Error rotating image.");
                    }
                } else {
                    bm = bmScaled;
                    bmScaled = null;
                }
                // The bitmap is JPEG-encoded in the BitmapSource constructor, so it can be
                // recycled right after; the path gains the size and rotation for the debug log,
                // e.g. " scale:640x480 rotate:90".
                source = new BitmapSource(bm, source.getPath() + " scale:" + width + "x" + height + " rotate:" + rotation);
                bm.recycle();
                bm = null;
                System.gc();
            }
        }
        return source;
    }

    protected abstract String getLogTag();

    /**
     * handle answers 404 for FileNotFoundException, 400 for IllegalArgumentException, 503 for
     * ServiceUnavailableException and 500 for other IOException thrown here.
     */
    protected abstract DownloadSource openSource(HttpRequest request, Device device) throws IllegalArgumentException, IOException;

    /**
     * Unchecked, so openSource can throw it without declaring it; handle answers 503.
     */
    protected static class ServiceUnavailableException extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Checked exception used only inside handle to turn a rejected extra header into 500.
     */
    private static class InvalidHeaderException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * A response body; transformImage may open the stream twice and handle opens it again, so each
     * openStream call has to start from the first byte.
     */
    protected interface DownloadSource {
        String getMimeType();

        long getLength() throws IOException;

        InputStream openStream() throws IOException;

        String getPath();

        /**
         * Close any resources held by this download source.
         */
        void close();

        Iterable<Pair<String, String>> getExtraHeaders();
    }

    /**
     * Checks that the file exists on every length or open call, so a file that vanished turns into
     * 404.
     */
    protected static class FileSource implements DownloadSource {
        private final File file;

        public FileSource(String filePath) {
            this.file = new File(filePath);
        }

        protected final File getFile() {
            return file;
        }

        @Override
        public String getMimeType() {
            // Mime type from the file name, defaulting to application/octet-stream and lowercased
            // so the "image" prefix test in transformImage matches.
            return FileTypeHelper.getMimeTypeForFile(file.getName(), "application/octet-stream").toLowerCase(Locale.US);
        }

        @Override
        public final long getLength() throws IOException {
            if (!file.exists()) {
                throw new FileNotFoundException();
            }
            return file.length();
        }

        @Override
        public final InputStream openStream() throws IOException {
            if (!file.exists()) {
                throw new FileNotFoundException();
            }
            return new FileInputStream(file);
        }

        @Override
        public final String getPath() {
            return file.getAbsolutePath();
        }

        @Override
        public final void close() {
            // no-op
        }

        @Override
        public final Iterable<Pair<String, String>> getExtraHeaders() {
            return null;
        }
    }

    /**
     * Holds a transformed image as JPEG bytes in memory.
     */
    private static final class BitmapSource implements DownloadSource {
        private final byte[] data;
        private final int length;
        private final String name;

        private BitmapSource(Bitmap bm, String name) {
            final ExposedByteArrayOutputStream baos = new ExposedByteArrayOutputStream();
            // Always JPEG at quality 90, whatever the original format.
            bm.compress(Bitmap.CompressFormat.JPEG, 90, baos);
            IOUtils.closeQuietly(baos);
            // length, not the buffer size, bounds every stream opened from these bytes.
            this.data = baos.getBuffer();
            this.length = baos.size();
            this.name = name;
        }

        @Override
        public final String getMimeType() {
            return "image/jpeg";
        }

        @Override
        public final long getLength() throws IOException {
            return length;
        }

        @Override
        public final InputStream openStream() throws IOException {
            return new ByteArrayInputStream(data, 0, length);
        }

        @Override
        public final String getPath() {
            return name;
        }

        @Override
        public final void close() {
            // no-op
        }

        @Override
        public final Iterable<Pair<String, String>> getExtraHeaders() {
            return null;
        }
    }
}
