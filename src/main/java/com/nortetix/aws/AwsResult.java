package com.nortetix.aws;

import com.fasterxml.jackson.databind.JsonNode;
import com.nortetix.aws.exception.AWSRuntimeException;
import com.nortetix.aws.exception.AWSThrottlingException;
import com.nortetix.aws.exception.AwsInternalException;
import com.nortetix.aws.exception.BucketAlreadyOwnedByYouException;
import com.nortetix.aws.exception.EntityAlreadyExistsException;
import com.nortetix.aws.exception.InvalidParameterValueException;
import com.nortetix.aws.exception.NoSuchDomainException;
import com.nortetix.aws.exception.QueueAlreadyExistsException;
import com.nortetix.aws.exception.QueueDoesNotExistException;
import com.nortetix.xml.DomUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;

/**
 * The answer to one AWS request. download() reads it; an ordinary error answer is kept for the
 * caller to inspect (getError, getHttpStatusCode) and thrown by validate(), while throttling and
 * internal errors are thrown at once, so that the retry logic sends the request again.
 */
public class AwsResult {
    private static final Logger log = Logger.getLogger(AwsResult.class.getName());

    private static final Set<String> THROTTLING_CODES = Set.of("Throttling", "ThrottlingException",
        "RequestLimitExceeded", "RequestThrottled", "SlowDown", "TooManyRequestsException", "ServiceUnavailable");
    private static final Set<String> INTERNAL_CODES = Set.of("InternalError", "InternalFailure", "InternalServerError");

    /** Error codes that callers catch as their own exception types. */
    private static final Map<String, Function<AWSRuntimeException, AWSRuntimeException>> ERROR_TYPES = Map.ofEntries(
        Map.entry("EntityAlreadyExists", EntityAlreadyExistsException::new),
        Map.entry("InvalidGroup.Duplicate", EntityAlreadyExistsException::new),
        Map.entry("InvalidPermission.Duplicate", EntityAlreadyExistsException::new),
        Map.entry("AWS.SimpleQueueService.NonExistentQueue", QueueDoesNotExistException::new),
        Map.entry("QueueDoesNotExist", QueueDoesNotExistException::new),
        Map.entry("QueueAlreadyExists", QueueAlreadyExistsException::new),
        Map.entry("NoSuchDomain", NoSuchDomainException::new),
        Map.entry("BucketAlreadyOwnedByYou", BucketAlreadyOwnedByYouException::new),
        Map.entry("InvalidParameterValue", InvalidParameterValueException::new));

    private final HttpURLConnection connection;
    private final ResponseStyle responseStyle;
    private final ResponseStyle errorStyle;
    private final AwsRequest<?> request;

    private int httpStatusCode;
    private byte[] response = new byte[0];
    private @Nullable Document document;
    private @Nullable AWSRuntimeException error;

    public AwsResult(HttpURLConnection connection, ResponseStyle responseStyle, ResponseStyle errorStyle,
                     AwsRequest<?> request) {
        this.connection = connection;
        this.responseStyle = responseStyle;
        this.errorStyle = errorStyle;
        this.request = request;
    }

    public AwsResult(HttpURLConnection connection, ResponseStyle style, AwsRequest<?> request) {
        this(connection, style, style, request);
    }

    /**
     * Sends the request if that has not happened yet and reads the answer.
     */
    public AwsResult download() throws IOException {
        httpStatusCode = connection.getResponseCode();
        boolean ok = httpStatusCode < 300;
        try (InputStream in = ok ? connection.getInputStream() : connection.getErrorStream()) {
            if (in != null) {
                response = in.readAllBytes();
            }
        }
        if (AwsRequest.isDebugMode()) {
            log.info(request.getClass().getName() + " answer " + httpStatusCode + ":\n" + getResponseAsString());
        }
        ResponseStyle style = ok ? responseStyle : errorStyle;
        if (style == ResponseStyle.xml && response.length > 0) {
            try {
                document = DomUtils.parse(response);
            } catch (IOException e) {
                if (ok) {
                    throw e;
                }
            }
        }
        if (!ok) {
            error = readError();
            if (error.isRetry()) {
                throw error;
            }
        }
        return this;
    }

    private AWSRuntimeException readError() {
        String code = null;
        String message = null;
        if (document != null) {
            code = DomUtils.getRecursiveChildText(document.getDocumentElement(), "Code");
            message = DomUtils.getRecursiveChildText(document.getDocumentElement(), "Message");
        } else if (errorStyle == ResponseStyle.json && response.length > 0) {
            try {
                JsonNode json = AwsRequest.objectMapper.readTree(response);
                code = json.path("__type").asText(json.path("code").asText(json.path("Code").asText(null)));
                message = json.path("message").asText(json.path("Message").asText(null));
            } catch (IOException e) {
                message = getResponseAsString();
            }
        }
        String errorType = connection.getHeaderField("x-amzn-ErrorType");
        if (errorType != null) {
            code = errorType.split(":")[0];
        }
        if (code != null && code.contains("#")) {
            code = code.substring(code.indexOf('#') + 1);
        }
        if (message == null) {
            message = "HTTP " + httpStatusCode + " from " + connection.getURL().getHost() + ": " + getResponseAsString();
        }
        boolean throttled = httpStatusCode == 429 || (code != null && THROTTLING_CODES.contains(code));
        boolean internal = httpStatusCode >= 500 || (code != null && INTERNAL_CODES.contains(code));
        AWSRuntimeException e = new AWSRuntimeException(code, message, httpStatusCode,
            document == null ? null : document.getDocumentElement(), throttled || internal);
        if (throttled) {
            return new AWSThrottlingException(e);
        }
        if (internal) {
            return new AwsInternalException(e);
        }
        return code == null ? e : ERROR_TYPES.getOrDefault(code, Function.identity()).apply(e);
    }

    /**
     * Throws the error that AWS answered, if it did.
     */
    public void validate() throws AWSRuntimeException {
        if (error != null) {
            throw error;
        }
    }

    /**
     * The error that AWS answered, or null.
     */
    public @Nullable AWSRuntimeException getError() {
        return error;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public Document getDocument() {
        return document;
    }

    public String getResponseAsString() {
        return new String(response, StandardCharsets.UTF_8);
    }

    public InputStream getResponseStream() {
        return new ByteArrayInputStream(response);
    }

    @Override
    public String toString() {
        return "AwsResult{status=" + httpStatusCode + ", request=" + request + ", response=" + getResponseAsString() + '}';
    }
}
