package com.nortetix.fmkit.types;

import com.nortetix.fmkit.JackOutputStream;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * What FileMaker hands in for a container or file parameter: the bytes of a container with its
 * file name, or (given as text) the path of a file.
 */
public class FMData extends FMType {
    private final String name;
    private final byte @Nullable [] bytes;

    /** Container contents. */
    public FMData(String name, byte[] bytes) {
        this.name = name;
        this.bytes = bytes;
    }

    /** A file path. */
    public FMData(String path) {
        this.name = path;
        this.bytes = null;
    }

    public boolean isFilePath() {
        return bytes == null;
    }

    /**
     * The file name of container contents, or the path.
     */
    public String getName() {
        return name;
    }

    public byte @Nullable [] getBytes() {
        return bytes;
    }

    @Override
    public FMData getValue() {
        return this;
    }

    @Override
    void writeData(JackOutputStream out) throws IOException {
        out.writeUTF16String(name);
        out.writeByteArray(bytes == null ? new byte[0] : bytes);
    }

    @Override
    byte getTypeByte() {
        return CONTAINER;
    }

    @Override
    public String toString() {
        return bytes == null ? name : name + " (" + bytes.length + " bytes)";
    }
}
