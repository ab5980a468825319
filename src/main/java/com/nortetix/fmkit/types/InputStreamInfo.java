/*
 * Bundles an open input stream with its length, file name and optional content type so they travel
 * as one value; the class itself never reads or closes the stream.
 */
package com.nortetix.fmkit.types;

import java.io.InputStream;

import org.jetbrains.annotations.Nullable;

/**
 * An opened file or container: its stream, length, file name and content type (null if unknown).
 */
public class InputStreamInfo {
    private final InputStream stream;
    /**
     * Stored as given and not checked against the stream.
     */
    private final long length;
    private final String name;
    private final @Nullable String contentType;

    public InputStreamInfo(InputStream stream, long length, String name, @Nullable String contentType) {
        this.stream = stream;
        this.length = length;
        this.name = name;
        this.contentType = contentType;
    }

    public InputStream getStream() {
        return stream;
    }

    public long getLength() {
        return length;
    }

    public String getName() {
        return name;
    }

    public @Nullable String getContentType() {
        return contentType;
    }
}
