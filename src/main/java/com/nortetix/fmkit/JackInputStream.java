package com.nortetix.fmkit;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * This is a "Jack" of all trades implementation of an InputStream. We often have to deal with
 * java binary streams where strings are encoded a particular way, arrays are prefixed with an
 * int to indicate their lengths, etc. As Java doesn't do this by default, we build it here.
 */
public class JackInputStream extends DataInputStream {
    public static final Logger log = Logger.getLogger(JackInputStream.class.getName());

    public JackInputStream(final InputStream in) {
        super(in);
    }

    /**
     * The length prefix counts bytes, not characters. For example, "Hi" is stored as a length of 4
     * followed by 4 bytes.
     */
    public String readUTF16String() throws IOException {
        return new String(readByteArray(), StandardCharsets.UTF_16LE);
    }

    public byte[] readByteArray() throws IOException {
        // The length is a 4-byte big-endian int from DataInputStream. A negative value makes the
        // array allocation throw NegativeArraySizeException, and 0 returns an empty array.
        final int bytesLength = readInt();
        log.fine("About to read " + bytesLength + " bytes");
        final byte[] buffer = new byte[bytesLength];
        int totalBytesRead = 0;
        // A single read may return fewer bytes than requested, so the loop continues until the
        // array is full or the stream ends.
        while (totalBytesRead != bytesLength) {
            int chunkSize = read(buffer, totalBytesRead, buffer.length - totalBytesRead);
            if (chunkSize == -1) {
                throw new EOFException("Expected to read " + bytesLength + " bytes, but only received " + totalBytesRead);
            }
            totalBytesRead += chunkSize;
        }

        return buffer;
    }
}
