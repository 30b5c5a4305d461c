package com.bridatix.asp.util.stream;

import java.io.ByteArrayOutputStream;

/**
 * This class is a subtype of {@link ByteArrayOutputStream}, exposing a larger default buffer
 * and providing access to the internal buffer.
 */
public final class ExposedByteArrayOutputStream extends ByteArrayOutputStream
{
    public ExposedByteArrayOutputStream()
    {
        // Initial capacity is 6144 bytes.
        super(1024 * 6);
    }

    /**
     * Returns the live internal array, which may be longer than size(); only the first size()
     * bytes are valid.
     */
    public final byte[] getBuffer()
    {
        return this.buf;
    }
}
