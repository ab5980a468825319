package stubs;

import com.nortetix.io.IOUtils;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Reads the parameters of an AWS query-API request from its query string and form body.
 */
class Params {
    static Map<String, String> of(String rawQuery, byte[] body, String contentType) {
        Map<String, String> params = IOUtils.urlDecodeMap(rawQuery);
        if (contentType == null || contentType.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(IOUtils.urlDecodeMap(new String(body, StandardCharsets.UTF_8)));
        }
        return params;
    }
}
