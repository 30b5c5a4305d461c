/*
 * Wraps another stream and forwards at most limit bytes to it. Writes past the limit are dropped
 * without error, so callers see success while the wrapped stream gets a truncated copy. Flush and
 * close pass straight through.
 */
package com.bridatix.asp.filetransfer;

import java.io.IOException;
import java.io.OutputStream;

public final class LimitedOutputStream extends OutputStream {
    private final OutputStream out;
    private final long limit;
    private long bytesWritten;

    public LimitedOutputStream(OutputStream outputStream, long limit) {
        out = outputStream;
        this.limit = limit;
    }

    @Override
    public final void write(int i) throws IOException {
        if (bytesWritten < limit) {
            out.write(i);
            bytesWritten++;
        }
    }

    @Override
    public final void write(byte[] data) throws IOException {
        write(data, 0, data.length);
    }

    @Override
    public final void write(byte[] data, int offset, int length) throws IOException {
        if (bytesWritten < limit) {
            long remaining = limit - bytesWritten;
            // For example, limit 10 with 8 bytes written leaves remaining 2, so a 5-byte write
            // forwards only 2. The int cast holds because remaining is below an int length here.
            if (remaining < length) {
                length = (int) remaining;
            }
            out.write(data, offset, length);
            bytesWritten += length;
        }
    }

    @Override
    public final void flush() throws IOException {
        out.flush();
    }

    @Override
    public final void close() throws IOException {
        out.close();
    }
}
