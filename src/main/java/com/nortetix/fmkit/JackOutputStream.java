package com.nortetix.fmkit;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * This is the output stream analog for JackInputStream. See JackInputStream documentation for more description.
 */
public class JackOutputStream extends DataOutputStream {
    public JackOutputStream(final OutputStream out) {
        super(out);
    }

    public void writeUTF16String(final String string) throws IOException {
        // This is the counterpart of readUTF16String. It writes a byte-count prefix followed by
        // UTF-16LE bytes with no byte order mark.
        writeByteArray(string.getBytes(StandardCharsets.UTF_16LE));
    }

    public void writeByteArray(final byte[] bytes) throws IOException {
        // This is the 4-byte big-endian length that readByteArray expects before the data.
        writeInt(bytes.length);
        write(bytes);
    }
}
