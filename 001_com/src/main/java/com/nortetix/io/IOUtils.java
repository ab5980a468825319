package com.nortetix.io;

import org.jetbrains.annotations.Nullable;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

public class IOUtils {

    /**
     * Reads the stream to its end as UTF-8 text. The stream is not closed.
     */
    public static String inputStreamAsString(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    public static void writeInputToOutput(InputStream in, OutputStream out, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    public static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }

    /**
     * A file beside the given one that does not exist yet; see DirectoryUtils.uniquePathForPath.
     * With createParents, the parent folder is created when it is missing.
     */
    public static File ensureUniqueFilename(File file, boolean createParents) {
        File parent = file.getAbsoluteFile().getParentFile();
        if (createParents && parent != null) {
            parent.mkdirs();
        }
        return new File(DirectoryUtils.uniquePathForPath(file.getAbsolutePath()));
    }

    /**
     * Deletes the folder with everything in it. A missing folder is left alone.
     */
    public static void deleteRecursiveJava8(@Nullable File folder) throws IOException {
        if (folder == null || !folder.exists()) {
            return;
        }
        try (Stream<java.nio.file.Path> paths = Files.walk(folder.toPath())) {
            for (java.nio.file.Path each : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(each);
            }
        }
    }
}
