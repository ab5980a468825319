package com.nortetix.aws;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nortetix.aws.exception.AWSRuntimeException;
import com.nortetix.aws.exception.AWSThrottlingException;
import com.nortetix.io.AwsUrlEncoder;
import com.nortetix.io.HttpIOException;
import com.nortetix.io.IOUtils;
import com.nortetix.shared.CallableWithRetry;
import com.nortetix.shared.Retry;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for signed AWS calls. T is the concrete subclass type that the fluent setters cast this to.
 * A request carries either form POST parameters or JSON parameters, never both.
 */
public abstract class AwsRequest<T> {
    private static final Logger log = Logger.getLogger(AwsRequest.class.getName());
    public static final ObjectMapper objectMapper = new ObjectMapper();
    private final Signer signer;
    private boolean retry = true;
    private Region region = null;
    private final Map<String, String> queryParams = new LinkedHashMap<>();
    private final Map<String, String> postParams = new LinkedHashMap<>();
    private final Map<String, Object> jsonParams = new LinkedHashMap<>();
    private final Map<String, String> requestHeaders = new LinkedHashMap<>();
    private static boolean debugMode = false;
    private int filterCount = 0;
    protected Signer.SigningResult signingResult;

    static {
        // Debug mode can be turned on at startup with the system property
        // com.nortetix.aws.debug=true.
        if (Boolean.getBoolean("com.nortetix.aws.debug")) {
            setDebugMode(true);
        }
        // Null-valued fields are left out of the JSON that convertJsonToString writes.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

    }

    public AwsRequest(@Nullable Signer signer) {
        this.signer = signer;
    }

    /**
     * If you do not set the region, and the default region is not set in the Signer associated with this AwsRequest, then the region is assumed to be us-east-1.
     *
     * @param value The region to set
     * @return this
     */
    public final T setRegion(Region value) {
        region = value;
        return (T) this;
    }

    /**
     * Region resolution order: the explicit region, then the signer's default region, then
     * us-east-1.
     */
    public final Region getRegion() {
        if (region != null) {
            return region;
        } else if (signer != null && signer.getDefaultRegion() != null) {
            return signer.getDefaultRegion();
        } else {
            return Region.usEast1;
        }
    }

    public Signer.SigningResult getSigningResult() {
        return signingResult;
    }

    /**
     * A null value removes the parameter. Insertion order is kept, so the query string is built
     * the same way each time.
     */
    protected final void setQueryParam(String name, @Nullable String value) { //Using a LinkedHashMap for queryParams for consistency across calls
        if (value == null) {
            queryParams.remove(name);
        } else {
            queryParams.put(name, value);
        }
    }

    protected final void clearAllParams() {
        queryParams.clear();
        postParams.clear();
        jsonParams.clear();
    }

    @Nullable
    protected final Object getParam(String paramName) { //For the case when we really don't know whether to use postParam or jsonParam, and we only
        //need to look up the value of a parameter we've already set (for now)
        if (queryParams.containsKey(paramName)) {
            return queryParams.get(paramName);
        } else if (postParams.containsKey(paramName)) {
            return postParams.get(paramName);
        } else {
            return jsonParams.get(paramName);
        }

    }

    protected final void setPostParam(String name, @Nullable String value) {
        if (value == null) {
            postParams.remove(name);
        } else {
            // Removing a parameter is always allowed. Only adding one while JSON parameters exist
            // is rejected.
            if (jsonParams.size() != 0) {
                throw new IllegalArgumentException("setPostParam called with key '" + name + "', but there are existing JSON parameters: " + jsonParams.keySet() + ". You cannot combine POST and JSON parameters.");
            }
            postParams.put(name, value);
        }
    }

    protected final void setJsonParam(String name, @Nullable Object value) {
        if (value == null) {
            jsonParams.remove(name);
        } else {
            //Sanity check: make sure callers don't use both postParam and jsonParam, since you can't have both at the same time
            if (postParams.size() != 0) {
                throw new IllegalArgumentException("setJsonParam called with key '" + name + "', but there are existing POST parameters: " + postParams.keySet() + ". You cannot combine POST and JSON parameters.");
            }
            jsonParams.put(name, value);
        }
    }

    protected final Map<String, Object> getAllParams() {
        // If a name appears in more than one map, the later map wins: JSON over POST over query.
        // The result is a HashMap, so insertion order is lost.
        HashMap<String, Object> result = new HashMap<>(queryParams.size() + postParams.size() + jsonParams.size());
        result.putAll(queryParams);
        result.putAll(postParams);
        result.putAll(jsonParams);
        return result;
    }

    public Map<String, String> getQueryParams() {
        //Make this unmodifiable so that no one unintentionally modifies the query params, because this is not logically separate from the rest of the signing
        //process, it must be strongly tied and cohesive
        return Collections.unmodifiableMap(queryParams);
    }

    public Map<String, String> getPostParams() {
        //Make this unmodifiable so that no one unintentionally modifies the post params, because this is not logically separate from the rest of the signing
        //process, it must be strongly tied and cohesive
        return Collections.unmodifiableMap(postParams);
    }

    public Map<String, String> getRequestHeaders() {
        // Returns the live map, so callers can change the headers directly.
        return requestHeaders;
    }

    protected T setRequestProperty(String key, @Nullable String value) {
        if (value == null) {
            requestHeaders.remove(key);
        } else {
            requestHeaders.put(key, value);
        }
        return (T) this;
    }

    /**
     * By default, requests retry. To disable retries, call setRetry(false).
     *
     * @param retry Whether this request should retry
     * @return this
     */
    public final T setRetry(boolean retry) {
        this.retry = retry;
        return (T) this;
    }

    @Nullable
    public final Signer getSigner() {
        return signer;
    }

    protected static String encode(String stringToEncode) {
        return AwsUrlEncoder.encode(stringToEncode);
    }

    public static void setDebugMode(boolean debugMode) {
        AwsRequest.debugMode = debugMode;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * No connect timeout override, method chosen from the parameters, and no explicit payload or
     * content type.
     */
    protected final AwsResult defaultSend(URL endpoint, String awsServiceName, ResponseStyle okResponseStyle, ResponseStyle errorResponseStyle) throws IOException {
        return defaultSend(endpoint, -1, awsServiceName, null, okResponseStyle, errorResponseStyle, null, null);
    }

    protected final AwsResult defaultSend(URL endpoint, String awsServiceName, ResponseStyle okResponseStyle, ResponseStyle errorResponseStyle, @Nullable String contentType) throws IOException {
        return defaultSend(endpoint, -1, awsServiceName, null, okResponseStyle, errorResponseStyle, null, contentType);
    }

    protected AwsResult defaultSend(URL endpoint, int connectTimeoutMilliseconds, String awsServiceName, @Nullable String httpMethod, ResponseStyle okResponseStyle, ResponseStyle errorResponseStyle, @Nullable byte[] payload, @Nullable String contentType) throws IOException, AWSRuntimeException {
        // Method defaults: GET with no body parameters, otherwise POST. A caller-supplied method
        // or payload always takes precedence.
        if (postParams.isEmpty() && jsonParams.isEmpty()) {
            if (httpMethod == null) {
                httpMethod = "GET";
            }
        } else {
            if (jsonParams.isEmpty()) {
                if (httpMethod == null) {
                    httpMethod = "POST";
                }

                //We have non-JSON (i.e. standard POST) params
                if (payload == null) {
                    payload = IOUtils.urlEncodeMap(postParams).getBytes(StandardCharsets.UTF_8);
                }
            } else {
                if (!postParams.isEmpty()) {
                    throw new IllegalStateException("You cannot set both postParams and jsonParams, pick one or the other");
                }
                if (httpMethod == null) {
                    httpMethod = "POST";
                }

                if (payload == null) {
                    payload = convertJsonToString().getBytes(StandardCharsets.UTF_8);
                }
                if (contentType == null) {
                    //Default content type for JSON requests
                    contentType = "application/json";
                }

            }
        }

        // The URL is rebuilt from protocol, host, port and path only. Any query already on the
        // endpoint is replaced by queryParams.
        if (!queryParams.isEmpty()) {
            String query = urlEncodeMap(queryParams);
            endpoint = new URL(endpoint.getProtocol(), endpoint.getHost(), endpoint.getPort(), endpoint.getPath() + "?" + query);
        }

        HttpURLConnection urlConnection = (HttpURLConnection) endpoint.openConnection();

        urlConnection.setUseCaches(false);
        urlConnection.setRequestMethod(httpMethod);

        //-1 keeps the default connect timeout
        if (connectTimeoutMilliseconds != -1) {
            urlConnection.setConnectTimeout(connectTimeoutMilliseconds);
        }

        //Set our request headers
        for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
            urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
        }

        if (getSigner() == null) {
            log.config("Signer is null, so request will not be signed. This is valid for some services like SNS.");
        } else {
            getSigner().signRequestV4(urlConnection, getRegion(), awsServiceName, this, payload);
        }

        // Only POST and PUT send a body. For GET, the payload is still passed to the signer but is
        // never written.
        if ("POST".equalsIgnoreCase(httpMethod) || "PUT".equalsIgnoreCase(httpMethod)) {
            urlConnection.setDoOutput(true);
            int payloadLength = payload == null ? 0 : payload.length;
            // Fixed-length streaming requires the written byte count to match exactly. A null
            // payload declares length 0.
            urlConnection.setFixedLengthStreamingMode(payloadLength);
            if (contentType != null) {
                // The content type is set after signing.
                urlConnection.setRequestProperty("content-type", contentType);
            }

            if (payload != null) {
                try (OutputStream os = urlConnection.getOutputStream()) {
                    os.write(payload);

                    if (debugMode) {
                        // Debug output is cut to 8192 characters.
                        log.info("defaultSend for " + getClass().getName() + " payload:\n" + StringUtils.truncate(new String(payload, StandardCharsets.UTF_8), 8192));
                    }
                }
            }
        }

        return new AwsResult(urlConnection, okResponseStyle, errorResponseStyle, this).download();
    }

    private String convertJsonToString() throws IOException {
        try (StringWriter sw = new StringWriter()) {
            objectMapper.writeValue(sw, jsonParams);
            return sw.toString();
        }
    }

    protected final AwsResult sendWithRetry(@Nullable ReentrantReadWriteLock throttlingLock, String nextToken) throws IOException, AWSRuntimeException {
        // Every attempt calls _send with the same nextToken.
        CallableWithRetry<AwsResult> callable = (whichAttempt, maxAttempts) -> _send(nextToken);

        if (retry) {
            try {
                if (throttlingLock != null) {
                    // Normal requests share the read lock. A throttled request takes the write
                    // lock, which holds back every other request using the same lock until it
                    // finishes.
                    throttlingLock.readLock().lockInterruptibly();
                }

                try {
                    // Returning normally from shouldRetry means retry. Rethrowing stops at once.
                    // Non-retryable AWSRuntimeExceptions and any 4xx HttpIOException stop
                    // immediately. Everything else, including 5xx responses, is retried.
                    Retry retry = new Retry() {
                        @Override
                        protected void shouldRetry(@NotNull Exception e) throws Exception {
                            if (e instanceof AWSRuntimeException) {
                                if (!((AWSRuntimeException) e).isRetry()) {
                                    throw e;
                                }
                            }

                            if (e instanceof HttpIOException) {
                                int responseCode = ((HttpIOException) e).getResponseCode();
                                boolean isInvalidRequest = responseCode >= 400 && responseCode < 500;

                                //This is a user issue, so rethrow without retrying
                                if (isInvalidRequest) {
                                    throw e;
                                }
                            }
                        }
                    };
                    AwsResult result = null;
                    /*
                    Max retries: 3
                    Initial delay: 1000 ms
                     */
                    try {
                        // Up to 3 attempts, with a 1000 ms initial delay.
                        result = retry.doTask(3, 1000, IOException.class, AWSRuntimeException.class, callable);
                    } catch (final AWSThrottlingException e) {
                        /*
                        If throttling occurs, use a longer-delay back-off policy, holding the exclusive lock
                        so that other requests sharing the lock wait
                        */
                        if (throttlingLock != null) {
                            //No longer in read (non-write) mode
                            throttlingLock.readLock().unlock();
                            log.info("Throttling exception; getting exclusive lock in thread " + Thread.currentThread().getName() + " for retry for " + AwsRequest.this);
                            throttlingLock.writeLock().lockInterruptibly();
                            log.info("--> Got exclusive lock in thread " + Thread.currentThread().getName());
                        }
                        int throttleCount = 0;

                        try {
                            // Repeats until an attempt round finishes without throttling. A
                            // throttling error just starts another round after a pause. Any other
                            // failure leaves the loop.
                            while (true) {
                                throttleCount++;
                                Thread.sleep((1L << throttleCount) * 500L);
                                try {
                                    result = retry.doTask(3, 1000, AWSRuntimeException.class, IOException.class, callable);
                                    break;
                                } catch (AWSThrottlingException throttleException) {
                                    //Swallow exception and allow loop to go another iteration
                                }
                            }
                            log.info("Request succeeded after " + throttleCount + " throttling errors: " + this);
                        } finally {
                            if (throttlingLock != null) {
                                // The read lock is taken back before the write lock is released,
                                // which is a permitted downgrade. This keeps the outer finally's
                                // read unlock balanced.
                                throttlingLock.readLock().lockInterruptibly();
                                throttlingLock.writeLock().unlock();
                                log.info("<-- Released exclusive lock in thread " + Thread.currentThread().getName());
                            }
                        }
                    }
                    return result;
                } finally {
                    // Not held when waiting for the write lock was interrupted
                    if (throttlingLock != null && throttlingLock.getReadHoldCount() > 0) {
                        //Still in read mode, get out of read mode
                        throttlingLock.readLock().unlock();
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt during lock waits or sleeps is wrapped as an unchecked exception.
                throw new RuntimeException("Interruption occurred while waiting for AWS to retry: " + this, e);
            }
        } else {
            try {
                // Retry disabled: one attempt only. IOExceptions, RuntimeExceptions and Errors
                // pass through unchanged. Any other throwable is wrapped.
                return callable.call(1, 4);
            } catch (IOException | RuntimeException | Error e) { //Rethrow the same type of exception without wrapping it
                log.log(Level.INFO, "Exception occurred but retry was set to false, so no retry will be attempted");
                throw e;
            } catch (Throwable e) {//Create generic exception
                log.log(Level.INFO, "Exception occurred but retry was set to false, so no retry will be attempted");
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Convenience method: Simply invokes {@link #sendWithRetry(ReentrantReadWriteLock, String)} with defaults
     *
     * @return The result from {@link #sendWithRetry(ReentrantReadWriteLock, String)}
     * @throws IOException           If {@link #sendWithRetry(ReentrantReadWriteLock, String)} throws this
     */
    protected final AwsResult sendWithRetry() throws IOException {
        return sendWithRetry(null, null);
    }

    /**
     * Convenience method: Simply invokes {@link #sendWithRetry(ReentrantReadWriteLock, String)} without a throttling lock
     *
     * @param nextToken              Passed on to {@link #_send(String)}
     * @return The result from {@link #sendWithRetry(ReentrantReadWriteLock, String)}
     * @throws IOException           If {@link #sendWithRetry(ReentrantReadWriteLock, String)} throws this
     */
    protected final AwsResult sendWithRetry(String nextToken) throws IOException {
        return sendWithRetry(null, nextToken);
    }

    protected abstract AwsResult _send(@Nullable String nextToken) throws IOException, AWSRuntimeException;

    /**
     * List values repeat the key once per element, and null becomes an empty value. For example,
     * {a=[x,y], b=null} gives "a=x&a=y&b=". Any other value must be a String, or the cast fails.
     */
    protected static String urlEncodeMap(Map<String, ?> params) {
        StringBuilder urlString = new StringBuilder();
        Iterator<String> keys = params.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = params.get(key);

            key = AwsRequest.encode(key);
            if (value instanceof List) {
                Iterator<String> values = ((List) value).iterator();
                while (values.hasNext()) {
                    String element = values.next();
                    urlString.append(key).append("=").append(AwsRequest.encode(element));
                    if (values.hasNext()) {
                        urlString.append("&");
                    }
                }
            } else {
                if (value == null) {
                    value = "";
                }
                urlString.append(key).append("=").append(AwsRequest.encode((String) value));
            }
            if (keys.hasNext()) {
                urlString.append("&");
            }
        }
        return urlString.toString();
    }


    @NotNull
    protected T addFilter(String key, List<String> values) {
        // Each call takes the next filter number and numbers its values from 1. addFilter("tag",
        // [a,b]) as the first filter sets Filter.1.Name=tag, Filter.1.Value.1=a and
        // Filter.1.Value.2=b. clearAllParams does not reset the count.
        filterCount++;
        setQueryParam("Filter." + filterCount + ".Name", key);
        int sequence = 0;
        for (String value : values) {
            sequence++;
            setQueryParam("Filter." + filterCount + ".Value." + sequence, value);
        }
        return (T) this;
    }

    protected final String getParamDescriptionTruncated() {
        String result = getAllParams().toString();
        // Keeps toString and log lines bounded to the first 255 characters of the parameter dump.
        if (result.length() > 255) {
            result = result.substring(0, 255);
        }
        return result;
    }

    @Override
    public String toString() {
        return "AwsRequest{class=" + getClass() + ", params=" + getParamDescriptionTruncated() + "}";
    }

    void setSigningResult(Signer.SigningResult signingResult) {
        this.signingResult = signingResult;
    }
}
