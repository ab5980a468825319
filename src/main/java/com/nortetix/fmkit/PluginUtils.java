package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.InputStreamInfo;
import com.nortetix.io.FileType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class PluginUtils {

    /**
     * FileMaker's idea of a boolean in text: "1", "true" and "yes" are true, "0", "false" and
     * "no" are false; an empty or other value gives defaultValue.
     */
    public static boolean booleanForString(@Nullable String value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        return switch (value.trim().toLowerCase()) {
            case "1", "true", "yes" -> true;
            case "0", "false", "no" -> false;
            default -> defaultValue;
        };
    }

    /**
     * Opens a container's contents, or the file at a path (a plain path, or FileMaker's
     * filemac:/filewin:/filelinux:/file: form).
     */
    public static InputStreamInfo getInputStreamInfo(FMData data, @Nullable PluginBridge2 context) throws IOException {
        if (data.isFilePath()) {
            File file = new File(data.getName().replaceFirst("^(filemac:|filewin:/|filelinux:|file:)", ""));
            return new InputStreamInfo(new FileInputStream(file), file.length(), file.getName(),
                FileType.fileTypeForFileName(file.getName()).getMimeType());
        }
        byte[] bytes = data.getBytes();
        return new InputStreamInfo(new ByteArrayInputStream(bytes), bytes.length, data.getName(),
            FileType.fileTypeForFileName(data.getName()).getMimeType());
    }
}
