package stubs;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the parameters of an AWS query-API request from its query string and form body.
 */
class Params {
    static Map<String, String> of(String rawQuery, byte[] body, String contentType) {
        Map<String, String> params = new LinkedHashMap<>();
        add(params, rawQuery);
        if (contentType == null || contentType.startsWith("application/x-www-form-urlencoded")) {
            add(params, new String(body, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void add(Map<String, String> params, String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals == -1 ? pair : pair.substring(0, equals);
            String value = equals == -1 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
