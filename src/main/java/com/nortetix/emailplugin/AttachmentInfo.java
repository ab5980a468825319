package com.nortetix.emailplugin;

import org.jetbrains.annotations.Nullable;

import java.io.File;

import javax.mail.internet.MimePart;

/**
 * One attachment found by PartExtractor: its MIME part, the file it was saved to (null when
 * nothing was written) and its FileMaker path, or its name when it was not saved.
 */
public class AttachmentInfo {
    private final MimePart part;
    private final @Nullable File file;
    private final String fmPath;

    public AttachmentInfo(MimePart part, @Nullable File file, String fmPath) {
        this.part = part;
        this.file = file;
        this.fmPath = fmPath;
    }

    public MimePart getPart() {
        return part;
    }

    public String getFmPath() {
        return fmPath;
    }

    @Override
    public String toString() {
        return fmPath + (file == null ? "" : " (" + file + ")");
    }
}
