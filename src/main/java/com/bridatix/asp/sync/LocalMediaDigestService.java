/*
 * Runs as a batch service that hashes local media files into their rows, skipping files whose
 * recorded digest size and time still match. processBatch maps the first item's media type to
 * media and journal URIs kept in fields, and queryAndApplyBatches then passes each row's cursor to
 * buildOperations. buildOperations reads the file, computes the hex digest, and adds an entry
 * update plus a journal update only when the digest differs. The digest, read buffer and
 * ContentValues are shared fields reused for every row, so calls must not overlap; onDestroy
 * notifies the lock to end any pause.
 */
package com.bridatix.asp.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.JournalHelper;
import com.bridatix.asp.util.DigestFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes a SHA-1 digest for each media row and writes it back, with a journal update, when it
 * changes. processBatch picks the URIs of the batch's media type; the work happens per row in
 * buildOperations.
 */
public class LocalMediaDigestService extends BatchMediaProcessingService {
    private static final Logger LOG = LoggerFactory.getLogger(LocalMediaDigestService.class);

    /**
     * Static and shared by all instances. When true, at most the first 524288 bytes (512 KiB) are
     * read and a size trailer is always appended, so toggling it changes the digest of every file,
     * not only large ones.
     */
    public static boolean partialDigest = true;

    private final Object lock;
    /**
     * Set to 0 in the constructor; a positive value would make buildOperations wait that long on
     * lock before each row, and onDestroy's notify would cut the wait short.
     */
    private final long waitTimeoutMs;

    private final MessageDigest digest;
    /**
     * 262144 bytes (256 KiB) per read; it is also reused to hold the 512-byte size trailer.
     */
    private final byte[] buffer;

    private final ContentValues values;
    /**
     * Reset for each batch and set once any row gets an update operation; it is only logged.
     */
    private boolean updated;

    /**
     * These accumulate for the life of the service and are not reset between batches.
     */
    private int digestedCount;
    private long totalDigestedBytes;

    /**
     * Set by processBatch and read by buildOperations to build entry URIs and journal operations.
     */
    private ASPMediaStore.UriProvider uriProvider;
    private ASPMediaStore.JournalColumns journalColumns;

    /** The row columns buildOperations reads and writes back. */
    private static final String[] MEDIA_COLUMNS = {
            "_id",
            "_data",
            "_size",
            "source_media_id",
            "file_digest",
            "file_digest_size",
            "file_digest_time",
    };

    public LocalMediaDigestService() {
        super("LocalMediaDigestService");

        this.lock = new Object();
        this.waitTimeoutMs = 0L;
        this.updated = false;

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e) {
        }
        this.digest = md;
        this.buffer = new byte[262144];
        this.values = new ContentValues();
    }

    @Override
    public void onDestroy() {
        synchronized (this.lock) {
            this.lock.notify();
        }
        super.onDestroy();
    }

    @Override
    protected final void processBatch(ArrayList<BatchItem> items) {
        if (items.size() == 0) {
            return;
        }

        // Cleared so that an unknown media type leaves them null and skips the batch instead of
        // reusing the previous batch's URIs.
        uriProvider = null;
        journalColumns = null;

        // The first item's media type selects the URIs for the whole batch.
        switch (items.get(0).mediaType) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                uriProvider = new ASPMediaStore.Images.Media();
                journalColumns = new ASPMediaStore.Images.Journal();
                break;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
                uriProvider = new ASPMediaStore.Audio.Media();
                journalColumns = new ASPMediaStore.Audio.Journal();
                break;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                uriProvider = new ASPMediaStore.Video.Media();
                journalColumns = new ASPMediaStore.Video.Journal();
                break;
            case ASPMediaStore.MediaTypes.DOCUMENT:
                uriProvider = new ASPMediaStore.Documents.Media();
                journalColumns = new ASPMediaStore.Documents.Journal();
                break;
            default:
                break;
        }

        if (uriProvider == null) {
            return;
        }

        this.updated = false;
        try {
            // Rows come from the type's content URI, ordered by _id, and each row reaches
            // buildOperations.
            queryAndApplyBatches(items, uriProvider.instanceGetContentUri(), MEDIA_COLUMNS, null, null, "_id");
            LOG.debug("Digested {} files, {} bytes in all, rows updated: {}", this.digestedCount, this.totalDigestedBytes, this.updated);
        } catch (Exception e) {
            LOG.error("Failed to process media batch.", e);
        }
    }

    @Override
    @SuppressWarnings("resource")
    protected final void buildOperations(ArrayList<ContentProviderOperation> ops, Cursor c) {
        // Kill some time in order to pause between file reads
        if (this.waitTimeoutMs > 0) {
            try {
                synchronized (this.lock) {
                    this.lock.wait(this.waitTimeoutMs);
                }
            }
            catch (InterruptedException e) {
            }

            // A stop that arrives during the wait skips this row entirely.
            if (isStopped()) {
                return;
            }
        }

        // Both are shared fields, so they must be cleared for each row before use.
        this.values.clear();
        this.digest.reset();
        int id = CursorUtils.getInt(c, "_id");

        FileInputStream fis = null;
        try {
            // The whole row is copied and _id is then removed, so the update values never write
            // the key column.
            DatabaseUtils.cursorRowToContentValues(c, this.values);
            this.values.remove("_id");
            final String path = this.values.getAsString("_data");
            // Unboxing a null _size throws here; the generic catch logs it as an error and the row
            // is skipped.
            final long size = this.values.getAsLong("_size");
            final String oldDigest = this.values.getAsString("file_digest");

            if (StringUtils.isNotEmpty(path)) {
                File f = new File(path);

                long start = SystemClock.elapsedRealtime();

                // Optimization to make sure the file is of proper size
                if (!f.exists()) {
                    // ShortCircuitException marks an expected skip: it is logged as a warning and
                    // no operations are added.
                    throw new ShortCircuitException("File does not exist: " + path);
                }

                if (f.length() <= 0) {
                    throw new ShortCircuitException("File length is 0: " + path);
                }

                // A stored _size of 0 counts as unknown and is backfilled later; for example, a
                // row with _size 1000 and a 1200-byte file is skipped, while a row with _size 0
                // goes on.
                if (size != f.length() && size != 0L) {
                    // Size does not match expectations. leave the file alone
                    throw new ShortCircuitException("Filesize does not match! Expected: " + size + " actual: " + f.length() + " path:" + path);
                }

                boolean probablyDigested = true;

                // If size matches, lets see if its been digested before
                long modified = f.lastModified();
                long len = f.length();
                Long digestedModified = this.values.getAsLong("file_digest_time");
                Long digestedLength = this.values.getAsLong("file_digest_size");
                // Both the recorded time and the recorded size must equal the file's current
                // values; if either is null or differs, for example a file touched after the last
                // digest, the file is hashed again.
                if ((null == digestedModified || modified != digestedModified) || (null == digestedLength || digestedLength != len)) {
                    probablyDigested = false;
                }

                if (probablyDigested) {
                    throw new ShortCircuitException("No need to re-calculate digest. Skipping file: " + path);
                }

                // We now know that we're dealing with a file that has a known size > 0
                fis = new FileInputStream(path);
                long remaining = 0;
                long bytesSinceYield = 0;
                int read = 0;
                // A partial digest only reads the start of the file
                long limit = (partialDigest && len > 524288L) ? 524288L : len;
                // Ends at the limit, at end of stream (read of -1), or on a stop.
                while (remaining < limit && read >= 0 && !isStopped()) {
                    read = fis.read(this.buffer, 0, (int) Math.min(limit - remaining, this.buffer.length));

                    if (read > 0) {
                        this.digest.update(this.buffer, 0, read);

                        remaining += read;
                        bytesSinceYield += read;
                        // Yields the thread after every 256 KiB read.
                        if (bytesSinceYield >= 262144L) {
                            Thread.yield();
                            bytesSinceYield = 0;
                        }
                    }
                }

                // A stop during reading returns without adding operations, so the row keeps its
                // old digest.
                if (isStopped()) {
                    LOG.trace("Service is destroyed. Bailing out.");
                    return;
                }

                if (partialDigest) {
                    // Mix the file size into the digest as a zero-padded trailer
                    byte[] trailer = Long.toString(len, 10).getBytes();
                    for (int i = 0; i < 512; i++) {
                        if (i < trailer.length) {
                            this.buffer[i] = trailer[i];
                        }
                        else {
                            this.buffer[i] = 0;
                        }
                    }
                    this.digest.update(this.buffer, 0, 512);
                }
                else if (remaining < len) {
                    throw new IOException("Failed to digest in entire file! Expected:" + size + " read:" + remaining);
                }

                // In partial mode the file length is counted, not the bytes actually read.
                if (partialDigest) {
                    this.totalDigestedBytes += len;
                }
                else {
                    this.totalDigestedBytes += remaining;
                }
                this.digestedCount++;

                String hexDigest = DigestFormatter.format(this.digest.digest());
                long interval = SystemClock.elapsedRealtime() - start;
                LOG.trace("ID: {} size: {} time: {} ms SHA1: {}", id, len, interval, hexDigest);

                // An unchanged digest adds no operations and no journal entry.
                if (!StringUtils.equals(hexDigest, oldDigest)) {
                    this.values.put("file_digest", hexDigest);
                    this.values.put("file_digest_size", len);
                    this.values.put("file_digest_time", modified);
                    if (size == 0) {
                        this.values.put("_size", len);
                    }

                    // values still holds the other copied columns, so they are written back as
                    // they were read, alongside the new digest fields.
                    ops.add(ContentProviderOperation.newUpdate(this.uriProvider.instanceGetEntryUri(id)).withValues(this.values).build());
                    this.updated = true;

                    // The journal entry is keyed by the row's source_media_id.
                    ops.add(JournalHelper.createUpdateOperation(this.journalColumns, this.values.getAsString("source_media_id")));
                }
            }
        }
        catch (ShortCircuitException e) {
            LOG.warn("Skipping file hash for id:" + id + ". " + e.getMessage());
        }
        catch (Exception e) {
            LOG.error("Failed to produce and set file hash for id:" + id, e);
        }
        finally {
            // fis is still null when the row was skipped before the file was opened.
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * Used only for control flow inside buildOperations.
     */
    private static class ShortCircuitException extends Exception {
        public ShortCircuitException(final String message) {
            super(message);
        }
    }
}
