/*
 * Maps file formats to their MIME types, file extensions and a compressed flag, and identifies a
 * format from a file name, a MIME type or the first bytes of content. Name and MIME lookups scan
 * values() in declaration order and return the first constant whose list holds the key, so the
 * order of constants decides ties. Content detection reads up to 516 bytes under mark/reset and
 * compares fixed signatures. A ZIP signature either raises FullScanNeededException or leads to a
 * look inside the archive's first entry to tell the three office formats apart.
 */
package com.nortetix.io;

import com.nortetix.shared.StringUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The first MIME type and first extension of each constant are the ones getMimeType and
 * getPrimaryExtension return, and declaration order decides which constant wins when several share
 * a MIME type.
 */
public enum FileType {
    // Executables
    unknown("application/unknown", false, "dat"),
    binary("application/octet-stream", false, "bin", "exe"),

    // Image files
    png("image/png", true, "png"),
    jpeg("image/jpeg", true, "jpg", "jpeg"),
    gif("image/gif", true, "gif"),
    tiff("image/tiff", false, "tif", "tiff"),
    ico("image/x-icon", false, "ico"),

    // Audio and video files
    mpeg4audio("audio/mp4", true, "m4a"),
    mpeg4video("video/mp4", true, "mp4"),
    mpegVideo("video/mpeg", true, "mpeg"),
    mpeg3(new String[]{"audio/mp3", "audio/mpeg"}, true, "mp3"),
    mov("video/quicktime", true, "mov"),

    // Text and text-based document files
    html("text/html", false, "htm", "html"),
    css("text/css", false, "css"),
    scss("text/x-scss", false, "scss"),
    plaintext("text/plain", false, "txt"),
    json("application/json", false, "json"),
    map("application/x-navimap", false, "map"),
    markdown("text/markdown", false, "md"),
    /**
     * The two-argument constructor sets compressed to false.
     */
    csv("text/csv", "csv"),
    xml("text/xml", false, "xml"),

    // Programming languages
    java("text/plain", false, "java"),
    javascript("application/javascript", "js"),
    javascriptXml("application/javascript", "jsx"),
    typescript("text/plain", false, "ts"),
    typescriptXML("application/x-typescript", false, "tsx"),
    c("text/plain", false, "c"),
    python("text/plain", false, "py"),
    cSharp("text/plain", false, "cs"),
    php("text/plain", false, "php"),
    swift("text/plain", false, "swift"),
    visualBasic("text/plain", false, "vb"),

    // Document files
    pdf("application/pdf", false, "pdf"),
    doc("application/msword", false, "doc"),
    docx("application/vnd.openxmlformats-officedocument.wordprocessingml.document", true, "docx", "docm", "dotx", "dotm"),
    xlsx("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", true, "xlsx"),
    pptx("application/vnd.openxmlformats-officedocument.presentationml.presentation", true, "pptx"),

    /**
     * FileMaker database files in the fp7 format.
     */
    fp7("application/x-filemaker", false, "fp7"),
    /**
     * FileMaker database files in the fmp12 format.
     */
    fmp12("application/x-filemaker", false, "fmp12"),

    // Archive and compressed files
    zip("application/zip", true, "zip"),
    gzip(new String[]{"application/gzip", "application/x-gzip"}, true, "gzip"),
    jar("application/java-archive", true, "jar"),
    war("application/java-archive", true, "war"),
    rar("application/x-compressed", true, "rar"),

    // Font files
    opentypefont("application/vnd.ms-fontobject", "eot"),
    outlinefont("application/font-sfnt ", "otf"),
    svg("image/svg+xml", "svg"),
    truetypefont("application/font-sfnt", "ttf"),
    woff("application/font-woff", "woff"),
    woff2("font/woff2", "woff2"),
    ;

    /**
     * Represents the maximum number of bytes required to identify a file type based on its leading signature.
     * The value is used to define the buffer size when scanning the file's start for unique markers or headers.
     */
    private static final int LONGEST_CHUNK_NEEDED = 516;
    /**
     * These signatures are compared against the first three or four bytes of content by
     * guessTypeFromHeader.
     */
    private static final byte[] PNG_HEADER = new byte[]{(byte) 0x89, 0x50, 0x4E, 0x47};
    private static final byte[] PDF_HEADER = new byte[]{0x25, 0x50, 0x44, 0x46};
    private static final byte[] JPEG_HEADER = new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF};
    private static final byte[] GIF_HEADER = new byte[]{0x47, 0x49, 0x46, 0x38}; // "GIF8"
    private static final byte[] TIFF_BIGENDIAN = new byte[]{0x4D, 0x4D, 0x00, 0x2A}; // "MM*"
    private static final byte[] TIFF_LITTLEENDIAN = new byte[]{0x49, 0x49, 0x00, 0x2A}; // "II*"
    /**
     * Both word-processor signatures are compared at offset 512, not at the start of the content.
     */
    private static final byte[] DOC_BIGENDIAN = // Big endian
            new byte[]{(byte) 0xEC, (byte) 0xA5, (byte) 0xC1, 0x00};
    private static final byte[] DOC_LITTLEENDIAN = // Little endian
            new byte[]{(byte) 0xA5, (byte) 0xEC, 0x00, (byte) 0xC1};
    private static final byte[] ZIP_ARCHIVE =
            new byte[]{0x50, 0x4B, 0x03, 0x04};

    private static final Logger log = Logger.getLogger(FileType.class.getName());

    private final List<String> mimeTypes;
    private final List<String> extensions;
    private final boolean compressed;

    FileType(String mimeType, String... extensions) {
        this(mimeType, false, extensions);
    }

    FileType(String mimeType, boolean compressed, String... extensions) {
        // Lowercasing and trimming here lets fileTypeForMimeType match input case-insensitively,
        // and a value declared with surrounding spaces still matches.
        this.mimeTypes = Collections.singletonList(mimeType.toLowerCase().trim());
        this.compressed = compressed;
        // Extensions are stored as declared, all lowercase, and compared exactly with a lowercased
        // suffix.
        this.extensions = Arrays.asList(extensions);
    }

    FileType(String[] mimeTypes, boolean compressed, String... extensions) {
        this.mimeTypes = Arrays.stream(mimeTypes)
                .map(eachType -> eachType.toLowerCase().trim())
                .collect(Collectors.toList());
        this.compressed = compressed;
        this.extensions = Arrays.asList(extensions);
    }

    public String getPrimaryExtension() {
        // Returns the first listed extension, so jpeg gives "jpg" and docx gives "docx".
        return extensions.get(0);
    }

    public String getMimeType() {
        // For constants with several types the first wins, e.g. mpeg3 gives "audio/mp3".
        return mimeTypes.get(0);
    }

    /**
     * Finds a generic file type based on a filename of any sort. The result is always
     * a FileType, even when the file extension is unknown. In that case, a result of
     * binary is returned.
     *
     * @param filename the filename to examine
     * @return the matching file type, or binary if none matches
     */
    @NotNull
    public static FileType fileTypeForFileName(String filename) {
        // A name ending in '/' skips the search and yields binary without logging.
        if (!filename.endsWith("/")) { // folders have no extension
            // Takes the text after the last dot; with no dot, lastIndexOf gives -1 and the whole
            // name is used, so "photo.JPEG" becomes "jpeg" and matches jpeg.
            String suffix = filename.substring(filename.lastIndexOf('.') + 1).toLowerCase();
            for (FileType fileType : FileType.values()) {
                if (fileType.extensions.contains(suffix)) {
                    return fileType;
                }
            }
            log.info("Could not determine file type for '" + filename + "'; will use binary");
        }

        return FileType.binary;
    }

    @NotNull
    public static FileType fileTypeForMimeType(@Nullable String mimeType) {
        // A null or empty MIME type yields unknown, unlike the binary fallback for file names.
        if (!StringUtils.isEmpty(mimeType, true)) {
            // The parameters after ';' are dropped, so "Text/HTML;charset=UTF-8" is compared as
            // "text/html" and matches html.
            String compareTo = StringUtils.textBefore(mimeType.toLowerCase().trim(), ";", true);
            for (FileType value : FileType.values()) {
                // The earliest constant wins, so "text/plain" returns plaintext and never java or
                // python.
                if (value.mimeTypes.contains(compareTo)) {
                    return value;
                }
            }
        }

        return FileType.unknown;
    }

    public boolean isCompressed() {
        return compressed;
    }

    /**
     * The stream must support mark, and is reset to where it was before returning or throwing.
     */
    public static FileType guessTypeFromHeader(BufferedInputStream content) throws IOException, FullScanNeededException {
        // The mark limit equals the buffer size, so one read of that buffer keeps the mark valid
        // for reset.
        content.mark(LONGEST_CHUNK_NEEDED);

        try {
            byte[] header = new byte[LONGEST_CHUNK_NEEDED];
            // A single read may fill less than the buffer or return -1 at end of stream; the
            // overload below handles both through its length checks.
            int bytesRead = content.read(header);
            FileType result = guessTypeFromHeader(header, bytesRead);
            // A ZIP signature alone cannot separate plain archives from office documents, so the
            // caller is told to scan the whole content.
            if (result == FileType.zip) {
                throw new FullScanNeededException(FileType.zip);
            }
            return result;
        } finally {
            content.reset();
        }
    }

    public static FileType guessTypeFromHeader(byte[] header, int bytesRead) {
        // The three-byte signature is checked first, since it needs fewer bytes than the others.
        if (bytesRead >= 3 && Arrays.equals(Arrays.copyOf(header, 3), JPEG_HEADER)) {
            return FileType.jpeg;
        }

        if (bytesRead >= 4) {
            byte[] leadingBytes = Arrays.copyOf(header, 4);
            if (Arrays.equals(leadingBytes, PNG_HEADER)) {
                return FileType.png;
            }
            if (Arrays.equals(leadingBytes, PDF_HEADER)) {
                return FileType.pdf;
            }
            if (Arrays.equals(leadingBytes, GIF_HEADER)) {
                return FileType.gif;
            }
            if (Arrays.equals(leadingBytes, TIFF_BIGENDIAN) ||
                    Arrays.equals(leadingBytes, TIFF_LITTLEENDIAN)) {
                return FileType.tiff;
            }
            if (Arrays.equals(leadingBytes, ZIP_ARCHIVE)) {
                return FileType.zip;
            }
        }

        // Only a full 516-byte read reaches bytes 512 to 515, which the copy below needs.
        if (bytesRead >= LONGEST_CHUNK_NEEDED) {
            byte[] leadingBytes = new byte[4];
            System.arraycopy(header, 512, leadingBytes, 0, 4);
            if (Arrays.equals(leadingBytes, DOC_BIGENDIAN) ||
                    Arrays.equals(leadingBytes, DOC_LITTLEENDIAN)) {
                return FileType.doc;
            }
        }

        // Math.max keeps the length at zero when bytesRead is -1.
        log.info("Unable to determine file type based on first " + bytesRead + " bytes of file. Showing these bytes in UTF-8 encoding: " +
                new String(header, 0, Math.max(bytesRead, 0), StandardCharsets.UTF_8));
        return FileType.unknown;
    }

    public static FileType guessTypeFromContents(InputStream content) throws IOException {
        try {
            // The wrapper guarantees mark/reset works for the header probe.
            if (!content.markSupported()) {
                content = new BufferedInputStream(content);
            }
            content.mark(LONGEST_CHUNK_NEEDED);

            try {
                byte[] header = new byte[LONGEST_CHUNK_NEEDED];
                int bytesRead = content.read(header);
                FileType result = guessTypeFromHeader(header, bytesRead);

                // Non-ZIP results return here, after the finally block has reset the stream.
                if (result != FileType.zip) {
                    return result;
                }
            } finally {
                content.reset();
            }

            // After the reset the archive is read from its first byte through a larger buffer.
            return guessTypeFromZip(new ZipInputStream(new BufferedInputStream(content, 65536)));
        } finally {
            // The stream, or its wrapper, is closed on every path, so callers cannot reuse it
            // afterwards.
            content.close();
        }
    }

    private static FileType guessTypeFromZip(ZipInputStream zipInputStream) throws IOException {
        ZipEntry entry = zipInputStream.getNextEntry();
        // Only the first entry is examined; an archive whose first entry has another name, such as
        // a plain zip or jar, yields unknown.
        if (entry != null && "[Content_Types].xml".equals(entry.getName())) {
            String textContents = IOUtils.inputStreamAsString(zipInputStream);
            // The entry text is searched for each format's main part name in the order docx, pptx,
            // xlsx, and the first hit wins.
            if (textContents.contains("PartName=\"/word/document.xml\"")) {
                return FileType.docx;
            } else if (textContents.contains("PartName=\"/ppt/presentation.xml\"")) {
                return FileType.pptx;
            } else if (textContents.contains("PartName=\"/xl/workbook.xml\"")) {
                return FileType.xlsx;
            }
        }

        return FileType.unknown;
    }

    /**
     * Returns whether two mime types represent the same file format, without considering
     * secondary information like character encodings that is sometimes attached.
     */
    public static boolean doesMimeTypeMatch(String type1, String type2) {
        // Parameters are removed before comparing, so "text/html; charset=UTF-8" and "TEXT/HTML"
        // are treated as a match.
        type1 = StringUtils.textBefore(type1, ";", true).trim();
        type2 = StringUtils.textBefore(type2, ";", true).trim();

        return type1.equalsIgnoreCase(type2);
    }
}
