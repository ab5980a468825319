package com.nortetix.misc.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

public class FileUtils {
    private static final Logger log = Logger.getLogger(FileUtils.class.getName());

    /**
     * Truncate the last metabytes of a text file.
     * @param sourceFile Source file to truncate.
     * @param destFile Destination file being truncated.
     * @param maxBytes Max size (in bytes) to retain in the file.
     * @throws IOException If any file failed to read/write to/write.
     */
    public static void truncateBigassTextFileTail(final File sourceFile, final File destFile, long maxBytes) throws IOException {
        // destFile is overwritten. Only whole lines are kept, measured in UTF-8 bytes including
        // the platform line separator.
        try (
                final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(sourceFile), StandardCharsets.UTF_8));
                final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(destFile), StandardCharsets.UTF_8))
        ) {
            long writtenBytes = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops the original terminators, so every line gets
                // System.lineSeparator(), even a last line that had none.
                String lineWithNewline = line + System.lineSeparator(); // Preserve line breaks
                byte[] lineBytes = lineWithNewline.getBytes(StandardCharsets.UTF_8);

                // Stops at the first line that would exceed maxBytes, so no later line is written
                // even if it would fit. Example with maxBytes 10 and one-byte separators: "abc"
                // (4) plus "defgh" (6) fill exactly 10. A first line that is too big leaves
                // destFile empty.
                if (writtenBytes + lineBytes.length > maxBytes) {
                    break; // Stop when we reach the size limit
                }

                writer.write(lineWithNewline);
                writtenBytes += lineBytes.length;
            }
        }
    }

    /**
     * Copy the leading lines of a text file that fit within maxBytes.
     * @param sourceFile Source file to truncate.
     * @param destFile Destination file being truncated.
     * @param maxBytes Max size (in bytes) to retain in the file.
     * @throws IOException If any file failed to read/write to/write.
     */
    public static void truncateBigassTextFileHead(final File sourceFile, final File destFile, long maxBytes) throws IOException {
        // Keeps leading whole lines whose UTF-8 size with separators totals at most maxBytes.
        // destFile is overwritten.
        try (
                final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(sourceFile), StandardCharsets.UTF_8));
                final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(destFile), StandardCharsets.UTF_8))
        ) {
            long writtenBytes = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                String lineWithNewline = line + System.lineSeparator(); // Preserve line breaks
                byte[] lineBytes = lineWithNewline.getBytes(StandardCharsets.UTF_8);

                if (writtenBytes + lineBytes.length > maxBytes) {
                    break; // Stop when we reach the size limit
                }

                writer.write(lineWithNewline);
                writtenBytes += lineBytes.length;
            }
        }
    }

    /**
     * Chunk a text file into files of maxBytes max size.
     *
     * @param sourceFile Source file to truncate.
     * @param outputPrefix The prefix of text files being chunked. (path of the output folder + name of files)
     * @param maxBytes Max size of each chunked text file.
     * @throws IOException If any file failed to read/write to/write.
     */
    public static void chunkBigassTextFile(final File sourceFile, final String outputPrefix, final long maxBytes) throws IOException {
        try (
            final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(sourceFile), StandardCharsets.UTF_8));
        ) {
            // Parts are numbered from 1, so an empty source still leaves an empty part 1.
            int partNumber = 1;
            BufferedWriter writer = createWriter(outputPrefix, partNumber);
            long writtenBytes = 0;

            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    String lineWithNewline = line + System.lineSeparator();
                    byte[] lineBytes = lineWithNewline.getBytes(StandardCharsets.UTF_8);

                    // If adding this line exceeds the limit, start a new file
                    if (writtenBytes + lineBytes.length > maxBytes && writtenBytes > 0) {
                        writer.close(); // Close current file
                        partNumber++;
                        writer = createWriter(outputPrefix, partNumber);
                        writtenBytes = 0;
                    }

                    writer.write(lineWithNewline);
                    writtenBytes += lineBytes.length;
                }
            } finally {
                writer.close(); // Close last file, also after a failure
            }
        }
    }

    private static BufferedWriter createWriter(final String prefix, int partNumber) throws IOException {
        // The number is appended directly, so the prefix "out/log-" gives "out/log-1.log".
        // Existing files are overwritten.
        File partFile = new File(prefix + partNumber + ".log");
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(partFile), StandardCharsets.UTF_8));
    }

}
