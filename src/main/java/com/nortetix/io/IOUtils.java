package com.nortetix.io;

import org.jetbrains.annotations.Nullable;

import java.io.Closeable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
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

    /**
     * key=value pairs joined by '&amp;', each part percent-encoded as AWS expects.
     */
    public static String urlEncodeMap(Map<String, ?> params) {
        return params.entrySet().stream()
            .map(e -> AwsUrlEncoder.encode(e.getKey()) + "=" + AwsUrlEncoder.encode(String.valueOf(e.getValue())))
            .collect(Collectors.joining("&"));
    }

    /**
     * The key=value pairs of a query string or form body, decoded, in their order; a key without
     * '=' has the empty value. Null or empty gives an empty map.
     */
    public static Map<String, String> urlDecodeMap(@Nullable String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals == -1 ? pair : pair.substring(0, equals);
                String value = equals == -1 ? "" : pair.substring(equals + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /**
     * String.format with each argument percent-encoded, for building URL paths.
     */
    public static String urlEncoded(String format, String... args) {
        return String.format(format, Arrays.stream(args).map(AwsUrlEncoder::encode).toArray());
    }

    /**
     * The URL for a spec that is known to be well formed.
     */
    public static URL toUrl(String spec) {
        try {
            return new URL(spec);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Posts the content as a form body.
     */
    public static void postDataToUrlConnection(String content, HttpURLConnection connection) throws IOException {
        byte[] body = content.getBytes(StandardCharsets.UTF_8);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
    }

    /**
     * The body of the answer as UTF-8 text.
     */
    public static String urlConnectionAsString(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return inputStreamAsString(in);
        }
    }

    /**
     * An HttpIOException carrying the connection's response code, when there is one, for a
     * failed request.
     */
    public static IOException rethrowHttpException(IOException e, HttpURLConnection connection) {
        try {
            return new HttpIOException(e.getMessage(), connection.getResponseCode(), e);
        } catch (IOException noResponse) {
            return e;
        }
    }
}
