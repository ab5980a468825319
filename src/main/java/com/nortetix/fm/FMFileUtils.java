package com.nortetix.fm;

import com.nortetix.infrastructure.Platform;

import java.io.File;

public class FMFileUtils {

    /**
     * The file's path in FileMaker's form: filemac:/Volume/..., filewin:/C:/... or
     * filelinux:/...
     */
    public static String convertToFileMaker(File file) {
        String path = file.getAbsolutePath().replace('\\', '/');
        if (Platform.isWin()) {
            return "filewin:/" + path;
        }
        return (Platform.isMac() ? "filemac:" : "filelinux:") + path;
    }
}
