/*
 * A file body for a multipart upload that sends only the part of the file after a byte offset, so
 * a transfer can resume where it stopped. Its length and the bytes it writes both start at that
 * offset.
 */
package com.bridatix.asp.filetransfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.entity.mime.content.FileBody;

public final class OffsetFileBody extends FileBody {
    private final long offset;

    public OffsetFileBody(File file, String mimeType, long offset) {
        super(file, mimeType);
        this.offset = offset;
    }

    @Override
    public final long getContentLength() {
        // For a 1000-byte file with offset 400, 600 bytes are declared and then written.
        return getFile().length() - offset;
    }

    /**
     * Writes the file content starting at the offset.
     */
    @Override
    public final void writeTo(final OutputStream out) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        InputStream in = new FileInputStream(getFile());
        try {
            // commons-io skipFully throws EOFException if the file is shorter than the offset, so
            // nothing is written in that case.
            IOUtils.skipFully(in, offset);
            byte tmp[] = new byte[4096];
            int l;
            while ((l = in.read(tmp)) != -1) {
                out.write(tmp, 0, l);
            }
            out.flush();
        } finally {
            // Closed in finally, so the file handle is released even if a write fails.
            in.close();
        }
    }
}
