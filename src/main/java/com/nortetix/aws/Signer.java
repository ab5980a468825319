package com.nortetix.aws;

import com.nortetix.io.AwsUrlEncoder;
import com.nortetix.io.IOUtils;
import com.nortetix.security.EncryptionUtils;
import com.nortetix.xml.DomUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

/**
 * Signs AWS requests with one set of credentials (Signature Version 4).
 */
public class Signer {
    private static final DateTimeFormatter AMZ_DATE = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

    /** The time requests are signed with; tests set a fixed one. */
    static Clock clock = Clock.systemUTC();

    private final String accessKey;
    private final String secretKey;
    private final @Nullable String sessionToken;
    private @Nullable Region defaultRegion;

    public Signer(String accessKey, String secretKey) {
        this(accessKey, secretKey, (Region) null);
    }

    public Signer(String accessKey, String secretKey, @Nullable Region defaultRegion) {
        this(accessKey, secretKey, null, defaultRegion);
    }

    private Signer(String accessKey, String secretKey, @Nullable String sessionToken, @Nullable Region defaultRegion) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.sessionToken = sessionToken;
        this.defaultRegion = defaultRegion;
    }

    /**
     * The signer for the credentials in the system properties AWS_ACCESS_KEY and
     * AWS_SECRET_ACCESS_KEY; null when there are none.
     */
    public static @Nullable Signer getSignerForRole() {
        String accessKey = System.getProperty("AWS_ACCESS_KEY");
        String secretKey = System.getProperty("AWS_SECRET_ACCESS_KEY");
        if (accessKey == null || secretKey == null) {
            return null;
        }
        return new Signer(accessKey, secretKey);
    }

    public String getAccessKey() {
        return accessKey;
    }


    public @Nullable Region getDefaultRegion() {
        return defaultRegion;
    }

    public Signer setDefaultRegion(@Nullable Region defaultRegion) {
        this.defaultRegion = defaultRegion;
        return this;
    }

    /**
     * Signs the connection for the request, with the query that the connection's URL carries.
     */
    public void signRequestV4(HttpURLConnection connection, Region region, String serviceName, AwsRequest<?> request,
                              byte @Nullable [] payload) {
        signRequestV4(connection, region, serviceName, request, IOUtils.urlDecodeMap(connection.getURL().getQuery()), payload);
    }

    /**
     * Signs the connection for the request: the host, the date, the request's own headers and
     * the hash of the payload (of an empty body when it is null) are signed, and the Authorization
     * header is set on the connection.
     */
    public void signRequestV4(HttpURLConnection connection, Region region, String serviceName, AwsRequest<?> request,
                              Map<String, String> queryParams, byte @Nullable [] payload) {
        URL url = connection.getURL();
        String amzDate = AMZ_DATE.format(clock.instant());
        String date = amzDate.substring(0, 8);
        String payloadHash = EncryptionUtils.toHex(EncryptionUtils.sha256(payload == null ? new byte[0] : payload));

        Map<String, String> headers = new TreeMap<>();
        for (Map.Entry<String, String> entry : request.getRequestHeaders().entrySet()) {
            headers.put(entry.getKey().toLowerCase(), entry.getValue().trim().replaceAll(" +", " "));
        }
        headers.put("host", url.getPort() == -1 ? url.getHost() : url.getHost() + ":" + url.getPort());
        headers.put("x-amz-date", amzDate);
        if ("s3".equals(serviceName)) {
            headers.put("x-amz-content-sha256", payloadHash);
        }
        if (sessionToken != null) {
            headers.put("x-amz-security-token", sessionToken);
        }

        String canonicalQuery = new TreeMap<>(queryParams).entrySet().stream()
            .map(e -> AwsUrlEncoder.encode(e.getKey()) + "=" + AwsUrlEncoder.encode(e.getValue()))
            .collect(Collectors.joining("&"));
        String signedHeaders = String.join(";", headers.keySet());
        String path = url.getPath().isEmpty() ? "/" : url.getPath();
        String canonicalRequest = connection.getRequestMethod() + "\n" + path + "\n" + canonicalQuery + "\n"
            + headers.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue() + "\n").collect(Collectors.joining())
            + "\n" + signedHeaders + "\n" + payloadHash;

        String scope = date + "/" + region.code + "/" + serviceName + "/aws4_request";
        String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n"
            + EncryptionUtils.toHex(EncryptionUtils.sha256(canonicalRequest.getBytes(StandardCharsets.UTF_8)));
        byte[] key = ("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8);
        for (String part : new String[] {date, region.code, serviceName, "aws4_request"}) {
            key = EncryptionUtils.hmacSha256(key, part);
        }
        String signature = EncryptionUtils.toHex(EncryptionUtils.hmacSha256(key, stringToSign));
        String authorization = "AWS4-HMAC-SHA256 Credential=" + accessKey + "/" + scope + ", SignedHeaders="
            + signedHeaders + ", Signature=" + signature;

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (!entry.getKey().equals("host")) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        connection.setRequestProperty("Authorization", authorization);
        request.setSigningResult(new SigningResult(canonicalRequest, stringToSign, authorization));
    }

    /**
     * What signing produced, kept on the request for debugging.
     */
    public record SigningResult(String canonicalRequest, String stringToSign, String authorization) {
    }

    /**
     * The Base64 signature of the text with the secret key, for the older signature versions
     * (HmacSHA1 for S3 query-string authentication, HmacSHA256 for SimpleDB).
     */
    public String signWithSecretKey(String algorithm, String stringToSign) {
        return Base64.getEncoder().encodeToString(
            EncryptionUtils.hmac(algorithm, secretKey.getBytes(StandardCharsets.UTF_8), stringToSign));
    }

    /**
     * The id of the account these credentials belong to, from STS GetCallerIdentity.
     */
    public String getAwsAccountId() throws IOException {
        return new StsRequest(this, "GetCallerIdentity").sendForResult("Account").getTextContent();
    }

    /**
     * A signer for the temporary credentials of the role, from STS AssumeRole.
     */
    public Signer assumeRole(String roleArn, String sessionName) throws IOException {
        Element credentials = new StsRequest(this, "AssumeRole")
            .param("RoleArn", roleArn).param("RoleSessionName", sessionName).sendForResult("Credentials");
        return new Signer(DomUtils.getChildText(credentials, "AccessKeyId"),
            DomUtils.getChildText(credentials, "SecretAccessKey"),
            DomUtils.getChildText(credentials, "SessionToken"), defaultRegion);
    }

    private static class StsRequest extends AwsRequest<StsRequest> {
        StsRequest(Signer signer, String action) {
            super(signer);
            setPostParam("Action", action);
            setPostParam("Version", "2011-06-15");
        }

        StsRequest param(String key, String value) {
            setPostParam(key, value);
            return this;
        }

        @Override
        protected AwsResult _send(@Nullable String nextToken) throws IOException {
            return defaultSend(new URL("https://sts.amazonaws.com/"), "sts", ResponseStyle.xml, ResponseStyle.xml,
                "application/x-www-form-urlencoded; charset=utf-8");
        }
    }

    /**
     * Two signers are equal when they hold the same credentials.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Signer other && accessKey.equals(other.accessKey) && secretKey.equals(other.secretKey)
            && Objects.equals(sessionToken, other.sessionToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accessKey, secretKey, sessionToken);
    }
}
