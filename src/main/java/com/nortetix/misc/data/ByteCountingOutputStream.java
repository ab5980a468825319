package com.nortetix.misc.data;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Counts every byte written but keeps a copy only while the running total fits in the buffer. Once
 * the count passes the buffer size, nothing more is stored.
 */
public class ByteCountingOutputStream extends OutputStream {
    private long size = 0;
    private final byte[] buffer;

    /**
     * With a zero-length buffer the stream only counts, and toByteArray has a value only if
     * nothing was written.
     */
    public ByteCountingOutputStream() {
        this(0);
    }

    public ByteCountingOutputStream(final int bufferSize) {
        this.buffer = new byte[bufferSize];
    }

    @Override
    public void write(final int b) throws IOException {
        if (size < buffer.length)
            buffer[(int) size] = (byte) b;
        size += 1;
    }

    @Override
    public void write(final byte @NotNull [] b) throws IOException {
        // Example with a 4-byte buffer: writing 3 bytes then 2 gives size 5, the second write is
        // not copied, and toByteArray stays empty from then on.
        final long newSize = size + b.length;
        if (newSize <= buffer.length)
            System.arraycopy(b, 0, buffer, (int) size, b.length);
        size = newSize;
    }

    @Override
    public void write(final byte @NotNull [] b, final int off, final int len) throws IOException {
        final long newSize = size + len;
        if (newSize <= buffer.length)
            System.arraycopy(b, off, buffer, (int) size, len);
        size = newSize;
    }
    /**
     * Get the size of the data that has been written to the stream.
     */
    public long getSize() {
        return size;
    }

    /**
     * Get the bytes that have been written to the stream from the buffer.
     * @return An empty optional if the size of the data written to the stream exceeds the buffer size at any point.
     */
    public Optional<byte[]> toByteArray() {
        if (this.size > buffer.length)
            return Optional.empty();
        else
            return Optional.of(Arrays.copyOfRange(buffer, 0,(int) size));
    }
}
