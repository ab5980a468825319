package com.nortetix.io;

/**
 * The header alone does not tell the file type; the whole content has to be read.
 */
public class FullScanNeededException extends Exception {
    public FullScanNeededException(FileType headerType) {
        super("The header shows " + headerType + "; a full scan is needed");
    }
}
