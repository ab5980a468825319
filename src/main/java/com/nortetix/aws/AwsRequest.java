package com.nortetix.aws;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nortetix.aws.exception.AWSRuntimeException;
import com.nortetix.aws.exception.AWSThrottlingException;
import com.nortetix.aws.exception.AwsInternalException;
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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

/**
 * Base for one AWS call. T is meant to be the concrete subclass, because the fluent setters cast
 * this to T unchecked. Query, POST and JSON parameters are kept apart, and POST and JSON may not
 * be used together.
 */
public abstract class AwsRequest<T> {
   private final static Logger log = Logger.getLogger(AwsRequest.class.getName());
   public final static ObjectMapper objectMapper = new ObjectMapper();
   static {
      // The system property is read once, when the class loads. setDebugMode can change the flag
      // later.
      if (Boolean.getBoolean("com.nortetix.aws.debug")) {
         setDebugMode(true);
      }
      // Null fields are left out of serialized JSON bodies. Top-level nulls never reach
      // jsonParams, because setJsonParam removes the key instead.
      objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
   }
   private final Signer signer;
   private boolean retry = true;
   private Region region = null;

   /**
    * Insertion-ordered maps, so encoded query strings and bodies list keys in the order they were
    * set. A null value is never stored; the setters remove the key instead.
    */
   private final Map<String, String> queryParams = new LinkedHashMap<>();
   private final Map<String, String> postParams = new LinkedHashMap<>();
   private final Map<String, Object> jsonParams = new LinkedHashMap<>();
   private final Map<String, String> requestHeaders = new LinkedHashMap<>();
   // No initializer: it would run after the static block above and reset the flag it set.
   private static boolean debugMode;
   protected Signer.SigningResult signingResult;

   public AwsRequest(@Nullable Signer signer) {
      this.signer = signer;
   }

   /**
    * The unchecked cast only works if T is the runtime class of this object.
    */
   public final T setRegion(Region region) {
      this.region = region; return (T) this;
   }

   /**
    * Return the region set on this object, or, if it was null, return either
    * the default region set on {@link Signer} or (if that is also null)
    * {@link Region#usEast1}.
    */
   public final Region getRegion() {
      if (this.region != null) return this.region;
      else if (signer != null && signer.getDefaultRegion() != null) {
         return signer.getDefaultRegion();
      }
      return Region.usEast1;
   }

   public Signer.SigningResult getSigningResult() {
      return signingResult;
   }

   protected final void setQueryParam(String key, String value) {
      if (value == null) queryParams.remove(key);
      else queryParams.put(key, value);
   }

   /**
    * clears all current query, POST, and JSON parameters.
    */
   protected final void clearAllParams() {
      queryParams.clear();
      postParams.clear();
      jsonParams.clear();
   }

   /**
    * Query params win over POST params, which win over JSON params. This is the reverse of the
    * precedence in getAllParams.
    */
   protected final Object getParam(String key) {
      if (queryParams.containsKey(key)) return queryParams.get(key);
      if (postParams.containsKey(key)) return postParams.get(key);
      return jsonParams.get(key);
   }

   /**
    * If null is passed for the value, then that key will be removed from the list
    */
   protected final void setPostParam(String key, String value) {
      if (value == null) {
         postParams.remove(key);
      }
      else {
         if (!jsonParams.isEmpty())
            throw new IllegalArgumentException("setPostParam called with key '" + key + "', but there are existing " +
                    "JSON parameters: " + jsonParams.keySet() + ". You cannot combine POST and JSON parameters.");
         postParams.put(key, value);
      }
   }

   /**
    * This is for parameters that are intended to be serialized as JSON objects for the request body.
    * If null is passed for the value, then that key will be removed from the list.
    */
   protected final void setJsonParam(String key, Object value) {
      if (value == null) jsonParams.remove(key);
      else {
         if (!postParams.isEmpty())
            throw new IllegalArgumentException("setJsonParam called with key '" + key + "', but there are existing " +
                    "POST parameters: " + postParams.keySet() + ". You cannot combine POST and JSON parameters.");
         jsonParams.put(key, value);
      }
   }

   protected Object getJsonParam(String key) {
      return jsonParams.get(key);
   }

   /** return a copy of the query, POST and JSON parameters combined in one map. */
   protected final Map<String, Object> getAllParams() {
      // Later putAll calls overwrite earlier ones, so on a duplicate key JSON beats POST, which
      // beats query.
      Map<String, Object> result = new HashMap<>(queryParams.size() + postParams.size() + jsonParams.size());
      result.putAll(queryParams);
      result.putAll(postParams);
      result.putAll(jsonParams);
      return result;
   }

   public Map<String, String> getQueryParams() {
      return Collections.unmodifiableMap(queryParams);
   }

   public Map<String, String> getPostParams() {
      return Collections.unmodifiableMap(postParams);
   }

   /**
    * Return the original, alterable request headers that must be included in the request in
    * addition to a number of automated ones.
    */
   public Map<String, String> getRequestHeaders() {
      // This is the live map, not a copy. Headers are read on every send attempt, so changes made
      // here affect later sends and retries.
      return requestHeaders;
   }

   /**
    * If value is null, then it's equivalent to setting key and then removing its value.
    * Passing null is a valid way to easily remove a key if you're not sure if it's present already
    * or not.
    */
   protected T setRequestProperty(String key, String value) {
      if (value == null) requestHeaders.remove(key);
      else this.requestHeaders.put(key, value);
      return (T) this;
   }

   /**
    * Set whether retry should be used. Setting this to false means that if the request fails, it will fail
    * immediately and throw an exception, and won't start looping and doing retries with backoff.
    */
   public final T setRetry(boolean retry) {
      this.retry = retry; return (T) this;
   }

   public final Signer getSigner() {
      return signer;
   }

   protected static String encode(String s) {
      return AwsUrlEncoder.encode(s);
   }

   /**
    * Opens a connection to AWS. With the system property com.nortetix.aws.endpoint set (such as
    * http://127.0.0.1:9324), it goes to that base URL instead, with the path and query kept.
    */
   public static HttpURLConnection openConnection(URL url) throws IOException {
      String endpoint = System.getProperty("com.nortetix.aws.endpoint");
      return (HttpURLConnection) (endpoint == null ? url : new URL(endpoint + url.getFile())).openConnection();
   }

   public static void setDebugMode(boolean debugMode) {
      AwsRequest.debugMode = debugMode;
   }

   public static boolean isDebugMode() {
      return debugMode;
   }

   /**
    * Uses the derived method and payload with no connect timeout. No content type is given, so
    * only JSON bodies get one.
    */
   protected final AwsResult defaultSend(final URL endpoint, String serviceName,
                                         ResponseStyle responseStyle,
                                         ResponseStyle errorStyle) throws IOException {
      return defaultSend(endpoint, -1, serviceName, null, responseStyle, errorStyle, null, null);
   }

   protected final AwsResult defaultSend(final URL endpoint, String serviceName,
                                         ResponseStyle responseStyle, ResponseStyle errorStyle,
                                         @Nullable String contentType) throws IOException {
      return defaultSend(endpoint, -1, serviceName, null, responseStyle, errorStyle, null, contentType);
   }

   /**
    * The method, payload and content type are derived only when the caller passes null. A
    * caller-supplied value always wins.
    */
   protected AwsResult defaultSend(URL endpoint, final int connectTimeoutMilliseconds,
                                   String serviceName, @Nullable String method,
                                   final ResponseStyle responseStyle,
                                   final ResponseStyle errorStyle, byte @Nullable [] payload,
                                   @Nullable String contentType) throws IOException, AWSRuntimeException {
      // No body params means GET. POST params alone give a url-encoded POST body. JSON params give
      // a POST with a JSON body, sent as application/json unless the caller set a type.
      if (postParams.isEmpty() && jsonParams.isEmpty()) {
         if (method == null) method = "GET";
      }
      else if (jsonParams.isEmpty()) {
         if (method == null) method = "POST";
         if (payload == null) {
            payload = IOUtils.urlEncodeMap(postParams).getBytes(StandardCharsets.UTF_8);
         }
      }
      else {
         // The setters already refuse to mix the two kinds; this check covers the send as well.
         if (!postParams.isEmpty()) {
            throw new IllegalStateException("You cannot set both postParams and jsonParams, pick one or the other");
         }
         if (method == null) method = "POST";
         if (payload == null) {
            payload = convertJsonToString().getBytes(StandardCharsets.UTF_8);
         }
         if (contentType == null) {
            contentType = "application/json";
         }
      }
      // The URL is rebuilt from protocol, host, port and path. Any query or fragment already on
      // the endpoint is replaced by the encoded queryParams.
      if (!queryParams.isEmpty()) {
         String query = IOUtils.urlEncodeMap(queryParams);
         endpoint = new URL(endpoint.getProtocol(), endpoint.getHost(),
                 endpoint.getPort(), endpoint.getPath() + "?" + query);
      }
      // Effectively final copies, so the anonymous retry callable can capture them.
      final URL finalEndpoint = endpoint;
      final @Nullable String finalMethod = method;
      final byte @Nullable [] finalPayload = payload;
      final @Nullable String finalContentType = contentType;
      final String awsRequestClassname = this.getClass().getName();
      return new Retry("Sending AwsRequest " + this) {
         @Override
         protected void shouldRetry(@NotNull Exception e) throws Exception {
            // If the base class rethrows, the warning is skipped. It is logged only for attempts
            // that will be retried.
            super.shouldRetry(e);
            log.warning("Retrying after exception: " + e);
         }
      }.doTask(3, 2000, AwsInternalException.class, new CallableWithRetry<AwsResult>() {
               @Override
               public AwsResult call(int whichAttempt, int maxAttempts) throws IOException {
                  // Each attempt opens and signs a fresh connection, because an HttpURLConnection
                  // cannot be sent twice.
                  HttpURLConnection connection = openConnection(finalEndpoint);
                  connection.setUseCaches(false);
                  connection.setRequestMethod(finalMethod);
                  if (connectTimeoutMilliseconds != -1) {
                     connection.setConnectTimeout(connectTimeoutMilliseconds);
                  }
                  // Caller headers go on before signing, so they are already on the connection
                  // when the signer sees it.
                  for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                     connection.setRequestProperty(entry.getKey(), entry.getValue());
                  }
                  if (getSigner() == null) {
                     log.config("Signer is null, so request will not be signed. This is valid for some services like SNS.");
                  }
                  else {
                     getSigner().signRequestV4(connection, getRegion(),
                             serviceName, AwsRequest.this, finalPayload);
                  }
                  // A body is written only for POST and PUT. For any other method the payload
                  // reaches the signer but is never sent.
                  if ("POST".equalsIgnoreCase(finalMethod) || "PUT".equalsIgnoreCase(finalMethod)) {
                     connection.setDoOutput(true);
                     int payloadLength = finalPayload == null ? 0 : finalPayload.length;
                     // The fixed length must equal the bytes written. A null payload declares and
                     // sends an empty body.
                     connection.setFixedLengthStreamingMode(payloadLength);
                     if (finalContentType != null) {
                        connection.setRequestProperty("content-type", finalContentType);
                     }
                     if (finalPayload != null) {
                        try (OutputStream outputStream = connection.getOutputStream()) {
                           outputStream.write(finalPayload);
                           // Debug logging shows at most 8192 characters of the payload, decoded
                           // as UTF-8.
                           if (debugMode) {
                              log.info("defaultSend for " + awsRequestClassname +
                                      " payload:\n" + StringUtils.truncate(new String(finalPayload, StandardCharsets.UTF_8), 8192));
                           }
                        }
                     }
                  }
                  return new AwsResult(connection, responseStyle, errorStyle, AwsRequest.this).download();
               }
            }
      );
   }

   /**
    * The whole jsonParams map becomes one JSON object, with keys in insertion order.
    */
   private String convertJsonToString() throws IOException {
      try (StringWriter sw = new StringWriter()) {
         objectMapper.writeValue(sw, jsonParams);
         return sw.toString();
      }
   }

   /**
    * Sends the request via {@link #_send(String)}, retrying on failures unless retry was turned off.
    *
    * @param throttlingLock the throttling lock used to synchronize throttling exceptions
    * @param nextToken      the token passed on to {@link #_send(String)}
    * @return the AwsResult
    * @throws IOException if any IOException is encountered, this is thrown
    */
   protected final AwsResult sendWithRetry(@Nullable ReentrantReadWriteLock throttlingLock, final String nextToken) throws IOException, AWSRuntimeException {
      log.fine("Sending Request to Amazon");
      CallableWithRetry<AwsResult> callable = (whichAttempt, maxAttempts) -> _send(nextToken);
      // Normal requests share the read lock. A throttled request swaps it for the write lock, so
      // other requests on the same lock wait until its retries are done.
      if (this.retry) {
         try {
            if (throttlingLock != null) throttlingLock.readLock().lockInterruptibly();
            try {
               Retry retry = new Retry("Send request to AWS") {
                  @Override
                  protected void shouldRetry(@NotNull Exception e) throws Exception {
                     // Returning normally means retry. Rethrowing stops at once: an
                     // AWSRuntimeException that says no retry, or an HttpIOException with a 4xx
                     // status, since resending the same request will not help.
                     if (e instanceof AWSRuntimeException) {
                        if (!((AWSRuntimeException) e).isRetry()) throw e;
                     } else if (e instanceof HttpIOException) {
                        int responseCode = ((HttpIOException) e).getResponseCode();
                        boolean isInvalidRequest = responseCode >= 400 && responseCode < 500;
                        if (isInvalidRequest) throw e;
                     }
                  }
               };
               try {
                  return retry.doTask(3, 1000, IOException.class, AWSRuntimeException.class, callable);
               } catch (AWSThrottlingException e) {
                  // Release the shared throttling lock and take the exclusive one, so that no other
                  // request using this lock goes out while this one keeps retrying.
                  if (throttlingLock != null) {
                     // A ReentrantReadWriteLock cannot upgrade a held read lock to the write lock.
                     // The read lock must be released first, or this thread would wait for itself.
                     throttlingLock.readLock().unlock();
                     log.info("Throttling exception; getting exclusive lock in thread " + Thread.currentThread().getName()
                             + " for retry for " + this);
                     throttlingLock.writeLock().lockInterruptibly();
                     log.info("--> Got exclusive lock in thread " + Thread.currentThread().getName());
                  }
                  int throttleCount = 0;
                  try {
                     AwsResult result;
                     // There is no cap on throttling rounds. The loop ends only on success, on a
                     // non-throttling exception, or on interruption.
                     while (true) {
                        ++throttleCount;
                        Thread.sleep((1L << throttleCount) * 500L);
                        try {
                           result = retry.doTask(3, 1000,
                                   AWSRuntimeException.class, IOException.class, callable);
                           break;
                        } catch (AWSThrottlingException ignore) {
                        }
                     }
                     log.info("Request succeeded after " + throttleCount + " throttling errors: " + this);
                     return result;
                  } finally {
                     if (throttlingLock != null) {
                        // Downgrade to the read lock before releasing the write lock, so the outer
                        // finally has a read lock to release.
                        throttlingLock.readLock().lockInterruptibly();
                        throttlingLock.writeLock().unlock();
                        log.info("<-- Released exclusive lock in thread " + Thread.currentThread().getName());
                     }
                  }
               }
            } finally {
               // Not held when waiting for the write lock was interrupted.
               if (throttlingLock != null && throttlingLock.getReadHoldCount() > 0) throttlingLock.readLock().unlock();
            }
         } catch (InterruptedException e) {
            // Interruption while waiting for a lock or sleeping ends the send as an unchecked
            // exception.
            throw new RuntimeException("Interruption occurred while waiting for AWS to retry: " + this, e);
         }
      }
      else {
         try {
            // A single attempt. This callable ignores the attempt numbers.
            return callable.call(1, 4);
         } catch (IOException | RuntimeException | Error e) {
            log.log(Level.INFO, "Exception occurred but retry was set to false, so no retry will be attempted");
            throw e;
         } catch (Throwable t) {
            // cover the case that some checked exception besides IOException is thrown
            log.log(Level.INFO, "Exception occurred but retry was set to false, so no retry will be attempted");
            throw new RuntimeException(t);
         }
      }
   }

   /**
    * Sends the request without a throttling lock or next token.
    *
    * @return the AwsResult
    * @throws IOException if any IOException is encountered, this is thrown
    */
   protected final AwsResult sendWithRetry() throws IOException {
      return sendWithRetry(null, null);
   }

   /**
    * Sends the request with retries, throws the error AWS answered, and gives the first element
    * of the answer with the given name.
    */
   protected final Element sendForResult(String name) throws IOException {
      AwsResult result = sendWithRetry();
      result.validate();
      return (Element) result.getDocument().getElementsByTagName(name).item(0);
   }

   protected final AwsResult sendWithRetry(String nextToken) throws IOException {
      return sendWithRetry(null, nextToken);
   }

   /**
    * Sends the request once and gives back the {@link AwsResult}.
    *
    * @param nextToken the token given to {@link #sendWithRetry(String)}, may be null
    * @return the AwsResult
    * @throws IOException           if an IO exception occurs sending the request
    * @throws AWSRuntimeException   if an AWS exception occurs
    */
   protected abstract AwsResult _send(@Nullable String nextToken) throws IOException, AWSRuntimeException;

   /**
    * Capped at 255 characters, because it goes into toString and therefore into retry log
    * messages.
    */
   protected final String getParamDescriptionTruncated() {
      String result = getAllParams().toString();
      if (result.length() > 255) {
         result = result.substring(0, 255);
      }
      return result;
   }

   @Override
   public String toString() {
      return "AwsRequest{" +
              "class=" + getClass() +
              ", params=" + getParamDescriptionTruncated() +
              '}';
   }

   /**
    * Package-private, so only code in this package records the signing result.
    */
   void setSigningResult(Signer.SigningResult signingResult) {
      this.signingResult = signingResult;
   }
}
