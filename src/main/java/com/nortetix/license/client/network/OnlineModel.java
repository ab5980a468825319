/*
 * Talks to the license server over HTTP. contactServer either sends a cheap heartbeat GET for an
 * existing session or, when there is no session or the heartbeat does not succeed, POSTs an
 * XML-style handshake built from the shared Registration. It then reads the LicenseSuccess and
 * LicenseFailure response headers, adopts the server's replacement key on a first handshake and
 * returns the session ID the caller must pass back next time. createHttpRequest builds every
 * request, adding commit date and product code query parameters plus session and readFromDatabase
 * headers. The connected flag set by a successful check decides whether close sends a disconnect.
 */
package com.nortetix.license.client.network;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.io.HttpClientUtils;
import com.nortetix.io.IOUtils;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.LicenseExceededException;
import com.nortetix.license.client.Registration;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * Handles validation of a registration via the license server. You should use the same Registration
 * instance for both an OnlineModel and an OfflineModel.
 */
public class OnlineModel {

    private static final Logger log = Logger.getLogger(OnlineModel.class.getName());

    private static final String ACTION_HANDSHAKE = "handshake";
    private static final String ACTION_HEARTBEAT = "heartbeat";
    private static final String ACTION_DISCONNECT = "disconnect";

    private final URL serverBaseUrl;
    private final LicenseParams params;

    /**
     * Returned by getHeartbeat; stays 40000 until a response carries a heartbeat header.
     */
    private int _heartbeat = 40000;
    public String _licenseKey;
    private String _lastResponse;

    private final HttpClient client;

    /**
     * Set only after a LicenseSuccess header and cleared only by close.
     */
    private boolean connected;

    public OnlineModel(LicenseParams params) {
        this(params, "https://licensecheck.example/WSMRegister/LicenseCheck/");
    }

    /**
     * The action and query string are appended to spec by plain string concatenation, so spec
     * needs its trailing slash to keep the action as its own path segment.
     */
    OnlineModel(LicenseParams params, String spec) {
        this.client = HttpClient.newBuilder()
            .build();

        this.params = params;

        serverBaseUrl = IOUtils.toUrl(spec);
    }

    /**
     * <p>Performs a connection with the license server.</p>
     *
     * <p>There are 3 possibilities:</p>
     * <li>The app is connecting to the license server for the first time. In this case, no session ID is passed in
     * and a full handshake must be performed.</li>
     * <li>The sessionId is valid and the session ID can be used to perform a heartbeat. In this case, the sessionId
     * is passed in and will allow us to perform a quick heartbeat instead.</li>
     * <li>The sessionId is expired, in which case we perform a full handshake.</li>
     * @param optionalSessionId If a session ID has already been obtained, pass it in to perform a heartbeat. If not,
     *                          pass in null to perform a full handshake.
     * @return The session ID that was obtained either from the server via a handshake, or locally via a heartbeat.
     *         You must save this!
     * @throws IOException an IO exception occurred
     * @throws InvalidLicenseException the license was invalid
     * @throws InterruptedException the thread was interrupted
     */
    public String contactServer(@Nullable String optionalSessionId) throws IOException, InvalidLicenseException,
            InterruptedException {

        // Stays true unless a heartbeat gets a 200 or 204, so every other heartbeat outcome falls
        // through to a full handshake.
        boolean doHandshake = true;
        String response = null;
        HttpResponse<String> httpResponse = null;
        HttpRequest httpRequest = null;

        if (optionalSessionId != null) {
            log.fine("Connecting to server for heartbeat request");
            try {
                httpResponse = client.send(createHttpRequest(
                        serverBaseUrl,
                        ACTION_HEARTBEAT,
                        6000,
                        optionalSessionId,
                        null,
                        params.updateFromDatabaseOnEveryRequest
                ), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                // 200, 204 and 410 are passed as the accepted codes, but only 200 and 204 clear
                // doHandshake, so a 410 leads to a handshake.
                response = HttpClientUtils.validateResponse(httpResponse, null, 200, 204, 410);

                if (httpResponse.statusCode() == 200 || httpResponse.statusCode() == 204) {
                    doHandshake = false;
                }
            } catch (InterruptedException e) {
                // Unlike the handshake below, an interruption here surfaces as
                // InterruptedException rather than InterruptedIOException.
                throw new InterruptedException("Interrupted while waiting for response from license server");
            } catch (IOException e) {
                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE, "Error sending heartbeat request; will switch to initial handshake", e);
                }
            }
        }

        if (doHandshake) {
            Registration reg = params.registration;
            // A null build date sends empty BuildDate and MajorReleaseDate elements; otherwise
            // both carry the build date in epoch milliseconds.
            String postArgs = "<LicenseCheck>" +
                "<RegisteredTo>" + reg.getCompanyName() + "</RegisteredTo>" +
                "<LicenseKey>" + reg.getLicenseKey() + "</LicenseKey>" +
                "<ProductCode>" + reg.getStoreNumber() + "</ProductCode>" +
                "<MajorVersion>" + reg.getMajorVersion() + "</MajorVersion>" +
                "<MinimumMajorVersion>" + reg.getMinimumMajorVersion() + "</MinimumMajorVersion>" +
                "<BuildDate>" + (reg.getBuildDate() == null ? "" : String.valueOf(reg.getBuildDate().getTime())) + "</BuildDate>" +
                "<MajorReleaseDate>" + (reg.getBuildDate() == null ? "" : String.valueOf(reg.getBuildDate().getTime())) + "</MajorReleaseDate>" +
                "<VersionString>" + reg.getVersionName() + "</VersionString>" +
                "<ExtraInfo>" + (params.extraInfo == null ? "" : params.extraInfo) + "</ExtraInfo>" +
                "<FmEnvironment>" + (params.fmEnvironment == null ? "" : params.fmEnvironment) + "</FmEnvironment>" +
                "</LicenseCheck>";

            // The session ID is still passed, so a handshake after a failed heartbeat sends the
            // old session header.
            httpRequest = createHttpRequest(
                    serverBaseUrl,
                    ACTION_HANDSHAKE,
                    46000,
                    optionalSessionId,
                    postArgs,
                    params.updateFromDatabaseOnEveryRequest
            );

            try {
                httpResponse = client.send(httpRequest, HttpResponse.BodyHandlers.ofString());
                log.fine("Connecting to server URL to send initial license check and validate license key");
                // The handshake additionally requires an application/xml content type, unlike the
                // heartbeat.
                response = HttpClientUtils.validateResponse(httpResponse, "application/xml", 200, 204);
            } catch (InterruptedException e) {
                throw new InterruptedIOException("Interrupted while waiting for response from license server");
            } catch (IOException e) {
                URI uri = httpRequest.uri();
                // Wraps the failure with the request URI so the log shows which server was
                // unreachable.
                throw new IOException("Error while connecting to " + uri, e);
            }
        }

        // A heartbeat response is also inspected when updateFromDatabaseOnEveryRequest is on, so
        // such a heartbeat can still end in a license failure.
        if (doHandshake || params.updateFromDatabaseOnEveryRequest) {
            if (httpResponse.headers().firstValue("LicenseSuccess").isPresent()) {
                log.fine("Registered successfully with license server at " + serverBaseUrl);

                // The replacement key is only taken on a first handshake; a handshake after a
                // failed heartbeat keeps the current key.
                if (optionalSessionId == null) {
                    String startTag = "<replacementKey>";
                    String endTag = "</replacementKey>";
                    // For "<x><replacementKey>ABC</replacementKey></x>", from = 3 + 16 = 19 and to
                    // = 22, giving "ABC"; a missing start tag is not caught here, only a missing
                    // end tag throws.
                    int from = response.indexOf(startTag) + startTag.length();
                    int to = response.indexOf(endTag, from);
                    if (to == -1) {
                        throw new IOException("Communication with the licensing server; got an unexpected responses: " + response);
                    }
                    String replacementLicenseKey = response.substring(from, to);

                    if (replacementLicenseKey.equals(params.registration.getLicenseKey())) {
                        log.info("Registration license key is " + params.registration.getLicenseKey() + "; replacement license key is the same");
                    } else {
                        log.info("Registration license key is " + params.registration.getLicenseKey() + "; replacement license key is " + replacementLicenseKey);
                    }

                    // Stores the key in this model's own field, read through getLicenseKey; the
                    // Registration is not updated.
                    setLicenseKey(replacementLicenseKey);
                }
                // An empty body leaves the previous last response in place.
                if (!response.isEmpty()) {
                    setLastResponse(response);
                } else {
                    log.fine("Received empty response from license server");
                }

                connected = true;
            } else {
                Optional<String> licenseFailure;
                // A missing LicenseExceeded header gives Boolean.valueOf(null), i.e. false;
                // handleLicenseFailure throws on every path.
                if ((licenseFailure = httpResponse.headers().firstValue("LicenseFailure")).isPresent()) {
                    handleLicenseFailure(response, licenseFailure.get(), Boolean.valueOf(httpResponse.headers().firstValue("LicenseExceeded").orElse(null)));
                } else if (httpRequest != null) {
                    String message = "Response from license server did not contain either a LicenseSuccess or LicenseFailure header.\n" +
                            "Request URI: " + httpRequest.uri() + '\n' +
                            "Response body: " + response;
                    throw new IOException(message);
                }
            }
        }

        String result;
        if (doHandshake) {
            // A handshake must yield a session header; its absence fails the whole call even after
            // LicenseSuccess.
            Optional<String> sessionOpt = httpResponse.headers().firstValue("session");
            if (!sessionOpt.isPresent()) {
                throw new IOException("License check was successful, but no sessionId was provided by the server");
            }
            result = sessionOpt.get();
            log.fine("Connected to license server with session ID " + result);
        } else {
            result = optionalSessionId;
            log.fine("Heartbeat successful to license server for session ID " + result);
        }

        // A non-numeric heartbeat header makes parseInt throw NumberFormatException after the
        // license check has already succeeded.
        httpResponse.headers().firstValue("heartbeat").ifPresent(heartbeatString -> setHeartbeat(Integer.parseInt(heartbeatString)));

        return result;
    }

    public synchronized int getHeartbeat() {
        return _heartbeat;
    }

    private synchronized void setHeartbeat(int heartbeat) {
        _heartbeat = heartbeat;
    }

    public synchronized String getLicenseKey() {
        return _licenseKey;
    }

    private void setLicenseKey(String licenseKey) {
        _licenseKey = licenseKey;
    }

    private synchronized void setLastResponse(String lastResponse) {
        _lastResponse = lastResponse;
    }

    public synchronized String getLastResponse() {
        return _lastResponse;
    }

    /**
     * The exceeded case carries getLicense(false), the other invalid case carries the license key
     * string.
     */
    private void handleLicenseFailure(String responseBody, String failureMessage, Boolean licenseExceeded) throws IOException, InvalidLicenseException {
        if (failureMessage == null) {
            throw new IOException(
                "Unknown response from License server. Make sure the registration server is running at " +
                    serverBaseUrl + '\n' + responseBody
            );
        } else if (Boolean.TRUE.equals(licenseExceeded)) {
            throw new LicenseExceededException("INVALID - " + failureMessage, params.registration.getLicense(false));
        } else {
            throw new InvalidLicenseException("INVALID - " + failureMessage, params.registration.getLicenseKey());
        }
    }

    /**
     * Tells the license server that we are disconnecting from it.
     */
    void sendServerDisconnect(@Nullable String sessionId) {
        // Failures are logged, not thrown, so close always completes.
        try {
            HttpRequest request = createHttpRequest(
                serverBaseUrl,
                ACTION_DISCONNECT,
                300,
                sessionId,
                null,
                false
            );

            log.config("Closing connection to license server at " + request.uri());

            // The response body is discarded and its status is not examined.
            client.send(request, HttpResponse.BodyHandlers.discarding());
        } catch (IOException | InterruptedException e) {
            log.log(Level.WARNING, "Error occurred while sending disconnect message to LicenseServer: " + e, e);
        }
    }

    /**
     * Sends a disconnect message to the license server if currently connected.
     */
    void close(@Nullable String sessionId) {
        log.info("Closing online model");

        if (this.connected) {
            sendServerDisconnect(sessionId);
            // Cleared even when the disconnect request failed, so close sends at most one
            // disconnect per connection.
            this.connected = false;
        } else {
            log.config("OnlineModel is not connected, no need to send server disconnect message");
        }
        log.info("Online model has been closed");
    }

    private static HttpRequest createHttpRequest(
            URL baseUrl,
            String action,
            int readTimeout,
            @Nullable String optionalSessionId,
            String postArgs,
            boolean updateFromDatabaseOnEveryRequest
    ) throws IOException {
        String path;

        path = action;

        String commitDate;
        String productCode;
        productCode = "Unknown";

        // If DeploymentInfo cannot be obtained, both query values fall back to "Unknown".
        try {
            DeploymentInfo deploymentInfo = DeploymentInfo.getApplicationInstance();

            try {
                // If the product code was read but the date lookup or formatting fails, the real
                // product code is kept and only the date becomes "Unknown".
                productCode = deploymentInfo.getProductCode();
                commitDate = new SimpleDateFormat("yyyy-MM-dd").format(deploymentInfo.getCommitDate());
            } catch (Exception e) {
                log.log(Level.WARNING, "Could not get commit date (or could not format it)", e);
                commitDate = "Unknown";
            }
        } catch (Exception e) {
            commitDate = "Unknown";
        }

        path += "?commitDate=" + commitDate;
        path += "&productCode=" + productCode;

        // Values are appended to the URI without URL encoding.
        URI uri = URI.create(baseUrl + path);
        HttpRequest.Builder request = HttpRequest.newBuilder(uri);

        if (postArgs == null) {
            request.GET();
        } else {
            request.POST(HttpRequest.BodyPublishers.ofString(postArgs, StandardCharsets.UTF_8));
            // The XML-style body is declared as text/plain and encoded as UTF-8.
            request.header("content-type", "text/plain");
        }

        if (updateFromDatabaseOnEveryRequest) {
            // Sent only when requested, signalling the server by a header value of "1".
            request.header("readFromDatabase", "1");
        }

        if (optionalSessionId != null) {
            request.header("session", optionalSessionId);
        }

        return request.build();
    }

}
