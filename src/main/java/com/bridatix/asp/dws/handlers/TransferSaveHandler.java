/*
 * Handles one multipart upload post per call: it checks the request, finds or creates the
 * SaveFileSession for the sessionId and registers a TransferState, so only one post per session
 * runs at a time. The body goes to a mime4j parser on a pool thread while the request thread waits
 * for it to finish. TransferState writes each part to the session's cache file, checks resume
 * offsets, then saves the file into the target folder. A parse that reaches the end of the
 * multipart marks the session COMPLETED, and the manager then moves it to its completed sessions.
 * Any failure leaves the session STOPPED with the manager, its byte counters set to what is on
 * disk.
 */
package com.bridatix.asp.dws.handlers;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.dws.MediaDirectoryResolver;
import com.bridatix.asp.filetransfer.FileTransferManager;
import com.bridatix.asp.filetransfer.FileTransferManagerProvider;
import com.bridatix.asp.filetransfer.FileTransferSession;
import com.bridatix.asp.util.JsonEntity;
import com.sec.android.safe.SecSecureFileTransferClientUnitJNI;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.parser.AbstractContentHandler;
import org.apache.james.mime4j.parser.MimeStreamParser;
import org.apache.james.mime4j.stream.BodyDescriptor;
import org.apache.james.mime4j.stream.Field;
import org.apache.james.mime4j.stream.MimeConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the files another device sends with POST /api/pCloud/transfer/save?sessionId=..&files=..
 * &currentTab=..: a multipart body whose "file" parts carry File-Index and Content-Length fields,
 * and Content-Range when a file is resumed. Each part is written to the session's cache file and
 * then moved into the folder for the tab (or baseTargetPath). The session is held by the
 * FileTransferManager while it runs, so GET /api/pCloud/transfer/save/sessions/<id> reports the
 * file and byte to resume from.
 */
public final class TransferSaveHandler implements HttpRequestHandler {
    private static final Logger LOG = LoggerFactory.getLogger(TransferSaveHandler.class);

    /**
     * Captures the quoted file name in a Content-Disposition value: form-data; name="file";
     * filename="dir/a.jpg" yields dir/a.jpg, which is later cut to a.jpg.
     */
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    /**
     * Takes the first byte offset of a Content-Range value: "bytes 1000-1999/5000" gives 1000.
     */
    private static final Pattern RANGE_START = Pattern.compile("bytes\\s+(\\d+)-");

    private final Context context;
    /**
     * A cached pool, so each post gets its own parse thread and idle threads are reused.
     */
    private final ExecutorService parseExecutor = Executors.newCachedThreadPool();
    /**
     * Sessions being received. A second post for a session that is still receiving is refused.
     */
    private final ConcurrentMap<String, TransferState> states = new ConcurrentHashMap<String, TransferState>();

    public TransferSaveHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws HttpException, IOException {
        // The query is read from the request line's URI, so parameters sent in the body are not
        // seen.
        final Uri uri = Uri.parse(request.getRequestLine().getUri());
        final String sessionId = uri.getQueryParameter("sessionId");
        final HttpEntity entity = (request instanceof HttpEntityEnclosingRequest) ? ((HttpEntityEnclosingRequest) request).getEntity() : null;
        final Header contentType = (entity == null) ? null : entity.getContentType();
        // Rejects with 400 before any session is touched: a missing or empty sessionId, a request
        // without a body, or a content type that is not multipart.
        if (StringUtils.isEmpty(sessionId) || contentType == null || !StringUtils.startsWithIgnoreCase(contentType.getValue(), "multipart/")) {
            LOG.warn("Expected a multipart post with a sessionId, got {}", request.getRequestLine());
            response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
            return;
        }

        final FileTransferManager fileTransferManager = FileTransferManagerProvider.getInstance(context);
        // A session still held by the manager from an earlier broken post is reused, so its file
        // index and byte counters carry over into the resume.
        SaveFileSession session = fileTransferManager.getHandler(sessionId);
        final boolean isNew = (session == null);
        if (isNew) {
            session = new SaveFileSession(context, sessionId);
            // Query parameters are applied only to a new session, and a resuming post keeps the
            // values of the first one; a missing files count becomes 0, and a non-numeric one
            // throws NumberFormatException out of handle.
            session.setFileCount(Integer.parseInt(StringUtils.defaultIfEmpty(uri.getQueryParameter("files"), "0")));
            session.setDestination(uri.getQueryParameter("currentTab"));
            // The sending device comes from the HTTP context attribute and may be null; save
            // passes a null peer id in that case.
            session.setDevice((Device) httpContext.getAttribute("MFL_ATTR_DEVICE"));
            session.setSavePath(targetDirectory(uri).getAbsolutePath());
        }

        // The folder is built from the session label, while the secure flag is read from each
        // post, so a resuming post must repeat isDigitalSecure.
        final TransferState state = new TransferState(session, new File(session.getLabel()),
                "TRUE".equalsIgnoreCase(uri.getQueryParameter("isDigitalSecure")));
        // Comes before any status change, so a refused duplicate post leaves the running one
        // untouched and is answered with 409.
        if (!state.setActive(true)) {
            LOG.warn("Session {} is already receiving", sessionId);
            response.setStatusCode(HttpStatus.SC_CONFLICT);
            return;
        }
        session.setStatus(FileTransferSession.Status.SENDING);
        if (entity.getContentLength() > 0) {
            // Expected total = bytes already counted plus this body's length: 4000 received
            // earlier and a 6000-byte body give 10000. An unknown length (-1) leaves the total as
            // it was, and the body length also covers multipart boundaries and part headers.
            session.setTotalSize(session.getTransferredSize() + entity.getContentLength());
        }
        if (isNew) {
            // Registered with the manager only once, on the first post; the flag is true unless
            // deviceProgress is VISIBLE.
            fileTransferManager.addAutoUpload(session, !"VISIBLE".equalsIgnoreCase(uri.getQueryParameter("deviceProgress")));
        }

        // The body comes without the message header mime4j expects, so the request's content type
        // is put in front of it.
        final InputStream stream = new SequenceInputStream(
                new ByteArrayInputStream(("Content-Type: " + contentType.getValue() + "\r\n\r\n").getBytes("US-ASCII")),
                entity.getContent());
        // The -1 values lift mime4j's line and header length limits.
        final MimeStreamParser parser = new MimeStreamParser(new MimeConfig.Builder().setMaxLineLen(-1).setMaxHeaderLen(-1).build());
        // TransferState receives the parser's callbacks in stream order: startBodyPart, field for
        // each part header, body, then endMultipart.
        parser.setContentHandler(state);
        // A final copy so the anonymous Callable can reach it.
        final SaveFileSession saveFileSession = session;

        // Parsing runs on the pool while this thread blocks in future.get, so an interrupt of the
        // request thread can stop the parse through future.cancel.
        final Future<?> future = parseExecutor.submit(new Callable() {
            @Override
            public final Object call() throws Exception {
                return this.parseStream();
            }

            private Void parseStream() throws Exception {
                try {
                    parser.parse(stream);
                } catch (Exception e) {
                    // A failure after endMultipart has set COMPLETED keeps the session complete;
                    // an earlier one records the on-disk offset and stops the session.
                    if (state.transferSession.getStatus() != FileTransferSession.Status.COMPLETED) {
                        state.abort();

                        saveFileSession.setStatus(FileTransferSession.Status.STOPPED);
                    }
                    // Rethrown so that future.get reports it as an ExecutionException, which
                    // handle only logs.
                    throw e;
                } finally {
                    // Always runs, also on success: it closes any stream left open and frees the
                    // session's slot so a later post can resume.
                    state.cleanUp();
                    state.setActive(false);
                }
                return null;
            }
        });

        try {
            future.get();
        } catch (InterruptedException e) {
            // cancel(true) interrupts the parse thread; body then sees the flag and throws, which
            // takes the abort path, and the interrupt flag is restored on this thread.
            future.cancel(true);
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            LOG.warn("Trouble receiving session {}", sessionId, e.getCause());
        }

        // COMPLETED is set only by endMultipart in this code; every other outcome is answered with
        // 500.
        if (session.getStatus() == FileTransferSession.Status.COMPLETED) {
            fileTransferManager.moveToCompleted(session);
            // The reply carries the session as JSON, built by TransferSessionJson.
            response.setEntity(new JsonEntity(TransferSessionJson.toJson(session)));
        } else {
            // The session stays with the manager, so the sender can ask where to resume.
            response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * baseTargetPath when the sender names one, else the folder for the tab's media type; an auto
     * archive goes into a sub folder named by its date path.
     */
    private static File targetDirectory(Uri uri) {
        final String baseTargetPath = uri.getQueryParameter("baseTargetPath");
        // An empty baseTargetPath counts as absent.
        File dir = StringUtils.isNotEmpty(baseTargetPath) ? new File(baseTargetPath)
                : MediaDirectoryResolver.getDirectoryForType(uri.getQueryParameter("currentTab"));
        if ("true".equalsIgnoreCase(uri.getQueryParameter("isAutoArchive")) && StringUtils.isNotEmpty(uri.getQueryParameter("path"))) {
            // Only the last path segment names the sub folder: path=archive/set1 gives dir/set1.
            dir = new File(dir, FilenameUtils.getName(uri.getQueryParameter("path")));
        }
        return dir;
    }

    /**
     * One post of a session: mime4j calls it back for each part. It writes the part to the
     * session's cache file, appending when the part resumes the file that was cut short, and
     * keeps the session's counters current.
     */
    final class TransferState extends AbstractContentHandler {
        /**
         * The same object as session, kept without private so the parse Callable can read its
         * status.
         */
        final FileTransferSession transferSession;
        private final SaveFileSession session;
        /**
         * Where saved files go; it is created on the first save.
         */
        private final File targetDir;
        private final boolean secure;

        /**
         * Per-part values: startBodyPart resets them and field fills them before body runs.
         */
        private String partFileName;
        private int partIndex;
        /**
         * Offset taken from Content-Range; 0 means a fresh file.
         */
        private long partStart;
        /**
         * Stays -1 when the part announces no Content-Length, and then completeness is not
         * checked.
         */
        private long partLength;
        /**
         * Stream of the part currently being written, kept in a field so abort and cleanUp can
         * close it after a failure.
         */
        private OutputStream out;

        TransferState(SaveFileSession session, File targetDir, boolean secure) {
            this.transferSession = session;
            this.session = session;
            this.targetDir = targetDir;
            this.secure = secure;
        }

        /**
         * Registers this post as the one receiving its session; false when another already is.
         * Inactive, it gives the session up again.
         */
        boolean setActive(boolean active) {
            if (active) {
                // putIfAbsent checks and registers in one atomic step, so two posts racing for one
                // session cannot both win.
                return states.putIfAbsent(session.getSessionId(), this) == null;
            }
            // The two-argument remove drops the entry only if it is this state, so it never
            // unregisters another post's state.
            return states.remove(session.getSessionId(), this);
        }

        @Override
        public void startBodyPart() {
            partFileName = null;
            // Default index when the part carries no File-Index: the session's current file, or 0
            // while that index is still negative.
            partIndex = session.getCurrentFileIndex() < 0 ? 0 : session.getCurrentFileIndex();
            partStart = 0;
            // Unknown until a Content-Length field arrives.
            partLength = -1;
        }

        @Override
        public void field(Field field) {
            final String name = field.getName();
            final String body = StringUtils.trimToEmpty(field.getBody());
            if ("Content-Disposition".equalsIgnoreCase(name)) {
                final Matcher m = FILENAME.matcher(body);
                if (m.find()) {
                    // Only the last path segment of the sender's name is kept: dir/a.jpg gives
                    // a.jpg.
                    partFileName = FilenameUtils.getName(m.group(1));
                }
            } else if ("File-Index".equalsIgnoreCase(name)) {
                // A non-numeric value throws NumberFormatException, which ends the parse through
                // the failure path.
                partIndex = Integer.parseInt(body);
            } else if ("Content-Range".equalsIgnoreCase(name)) {
                final Matcher m = RANGE_START.matcher(body);
                if (m.find()) {
                    partStart = Long.parseLong(m.group(1));
                }
            } else if ("Content-Length".equalsIgnoreCase(name)) {
                partLength = Long.parseLong(body);
            }
        }

        @Override
        public void body(BodyDescriptor bd, InputStream in) throws MimeException, IOException {
            // Every part is treated as a file, and one without a quoted filename fails the whole
            // post.
            if (partFileName == null) {
                throw new MimeException("Part without a file name in session " + session.getSessionId());
            }
            final File file;
            if (partStart > 0) {
                file = session.getFile();
                // A resume may only continue the file in progress and needs exactly partStart
                // bytes on disk: a 1000-byte cache file accepts Content-Range bytes 1000- for the
                // same index and rejects bytes 800-.
                if (partIndex != session.getCurrentFileIndex() || file == null || file.length() != partStart) {
                    throw new IOException("Cannot resume " + partFileName + " at " + partStart + "; "
                            + (file == null ? 0 : file.length()) + " bytes were received");
                }
            } else {
                // For a fresh file the index is recorded before the cache file is created.
                session.setCurrentFileIndex(partIndex);
                file = session.createFile();
            }
            session.setCurrentFileName(partFileName);
            // Full size of the file: partStart 1000 and Content-Length 500 give 1500; without a
            // length it is just partStart.
            session.setCurrentFileSize(partStart + Math.max(partLength, 0));
            // Progress starts at the resume point, so a resumed file is not counted from zero.
            session.setCurrentBytesSent(partStart);

            // Appends only when resuming; otherwise any old cache content is overwritten.
            out = new FileOutputStream(file, partStart > 0);
            final byte[] buffer = new byte[8 * 1024];
            long received = partStart;
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Checked between reads, so a cancel through the session or an interrupt stops the
                // copy within one 8 KiB buffer, and the exception takes the abort path.
                if (session.isAborted() || Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("Session " + session.getSessionId() + " was cancelled");
                }
                out.write(buffer, 0, n);
                received += n;
                session.setCurrentBytesSent(received);
                // The session total grows only by bytes read in this post, since bytes from
                // earlier posts were already counted.
                session.setTransferredSize(session.getTransferredSize() + n);
            }
            // Closed and cleared before the length check, so a short part leaves a closed cache
            // file for abort to measure.
            out.close();
            out = null;
            // A part that ends before the length its sender announced was cut off, so it stays
            // in the cache to be resumed instead of being saved.
            if (partLength >= 0 && received - partStart != partLength) {
                throw new IOException("Only " + (received - partStart) + " of " + partLength + " bytes of " + partFileName + " arrived");
            }

            // Saved only once the length check has passed.
            final File saved = save(file);
            LOG.debug("Received {} ({} bytes) into {}", partFileName, received, saved);
            // Tells the media scanner about the new file so it is indexed like other media.
            MediaScannerConnection.scanFile(context, new String[]{saved.getAbsolutePath()}, null, null);
            // Moves on to the next index and zeroes the byte count, so a resume after this point
            // starts a new file.
            session.setCurrentFileIndex(partIndex + 1);
            session.setCurrentBytesSent(0);
        }

        @Override
        public void endMultipart() {
            // The only place in this code that sets COMPLETED, and handle reads it to choose
            // between the JSON reply and 500.
            session.setFinished(true);
            session.setStatus(FileTransferSession.Status.COMPLETED);
        }

        /**
         * Moves (or, for a secure transfer, decrypts) the received file into the target folder
         * under a name not yet taken there.
         */
        private File save(File received) throws IOException {
            // Creates any missing parent folders, and throws an IOException if a plain file is in
            // the way.
            FileUtils.forceMkdir(targetDir);
            final String base = FilenameUtils.getBaseName(partFileName);
            final String ext = FilenameUtils.getExtension(partFileName);
            File target = new File(targetDir, partFileName);
            // Clashing names are numbered: a.jpg, then a (1).jpg, a (2).jpg; a name without an
            // extension gets no trailing dot, so notes becomes notes (1).
            for (int i = 1; target.exists(); i++) {
                target = new File(targetDir, base + " (" + i + ")" + (ext.isEmpty() ? "" : "." + ext));
            }
            if (secure) {
                final Device sender = session.getRemoteDevice();
                // Decrypts from the cache file into the target, keyed to the sender's peer id; a
                // null sender passes null.
                final int rc = SecSecureFileTransferClientUnitJNI.getInstance().DecryptSecureData(received.getAbsolutePath(),
                        target.getAbsolutePath(), sender == null ? null : sender.getPeerId());
                // Any non-zero code counts as failure, and the cache file is kept in that case.
                if (rc != 0) {
                    throw new IOException("Got failure code " + rc + " when trying to decrypt " + partFileName);
                }
                // The encrypted cache copy is deleted only after a successful decrypt.
                session.deleteFile();
            } else {
                // A move, so the cache file is gone once it succeeds.
                FileUtils.moveFile(received, target);
            }
            return target;
        }

        /**
         * Called when the post broke off: what reached the cache file is what the sender resumes
         * from, so the session reports exactly that.
         */
        void abort() {
            IOUtils.closeQuietly(out);
            out = null;
            final File file = session.getFile();
            // The reported progress is the cache file's real length, so 3000 bytes on disk give
            // 3000 whatever the counters said; with no file it is 0.
            session.setCurrentBytesSent(file != null && file.exists() ? file.length() : 0);
        }

        /**
         * Closes any stream left open without touching the session's counters, and runs after
         * every parse.
         */
        void cleanUp() {
            IOUtils.closeQuietly(out);
            out = null;
        }
    }
}
