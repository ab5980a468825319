/*
 * Holds the plug-in's current Registration. It is replaced either by defaultRegister, after the
 * license model checks the key, or through the key entry dialog in configure. After either change
 * registrationDidChange runs, and a subclass can override it. reportProblem posts the report as a
 * form-encoded body and hands the response to HttpClientUtils.validateResponse.
 */
package com.nortetix.fmkit;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.io.HttpClientUtils;
import com.nortetix.io.IOUtils;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.Registration;
import com.nortetix.license.client.network.LicenseParams;
import com.nortetix.license.client.network.LicensePluginModel;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;

import org.jetbrains.annotations.Nullable;

/**
 * A plug-in that needs a license. It starts in demo mode; a license key is taken only when the
 * license check passes.
 */
public abstract class RegisterablePlugin extends NortetixPlugin {
    private static final Logger log = Logger.getLogger(RegisterablePlugin.class.getName());

    /** The address problem reports are sent to. */
    public static final String SUPPORT_URL_PROPERTY = "com.nortetix.support.url";
    /**
     * This address is used when the system property is not set.
     */
    private static final String DEFAULT_SUPPORT_URL = "https://support.example/ReportProblem";

    /**
     * Built when the plug-in is created, so a missing deployment.properties makes creation fail
     * with UncheckedIOException.
     */
    private Registration registration = newRegistration(null, null);

    public Registration getRegistration() {
        return registration;
    }

    private Registration newRegistration(@Nullable String licenseKey, @Nullable String registeredTo) {
        DeploymentInfo info = DeploymentInfo.getApplicationInstance();
        String version = info.getVersion();
        // Keeps only the leading digits of the version: "3.1.2" gives 3. A version that does not
        // start with a digit is left whole, and parseInt then throws NumberFormatException.
        int majorVersion = Integer.parseInt(version.replaceAll("^(\\d+).*", "$1"));
        Date buildDate;
        try {
            buildDate = info.getCommitDate();
        } catch (ParseException e) {
            // An unparsable commit date is passed on as null instead of failing the registration.
            buildDate = null;
        }
        return new Registration((short) 0, version, majorVersion, majorVersion, buildDate, licenseKey, registeredTo);
    }

    /**
     * Checks the key through the license model and, only when the check passes, keeps it.
     */
    protected void defaultRegister(String licenseKey, String registeredTo) throws InvalidLicenseException {
        // The check runs on a new candidate, so the current registration stays in place if
        // checkLicense throws.
        Registration candidate = newRegistration(licenseKey, registeredTo);
        LicensePluginModel model;
        try {
            model = LicensePluginModel.getLicensePluginModel(new LicenseParams(candidate, false, true, 30, null, null, false),
                getClass().getPackageName());
        } catch (BackingStoreException e) {
            // The checked BackingStoreException becomes unchecked because the method declares only
            // InvalidLicenseException.
            throw new IllegalStateException("Could not read the stored license information", e);
        }
        model.checkLicense();
        // The registration is replaced only after checkLicense returned normally.
        registration = candidate;
        registrationDidChange();
    }

    /**
     * Called after the registration changed.
     */
    protected void registrationDidChange() {
        log.info("Registration changed; demo mode: " + registration.isDemo());
    }

    /**
     * Opens the license key entry dialog; a key it accepted changes the registration.
     */
    void configure() {
        // The dialog needs a display; without one the registration stays unchanged.
        if (GraphicsEnvironment.isHeadless()) {
            log.warning("No display; the license key entry dialog cannot be shown");
            return;
        }
        // registrationDidChange runs only when showDialog returns true.
        if (new LicenseKeyEntryDialog(null, registration, this).showDialog(true)) {
            registrationDidChange();
        }
    }

    /**
     * Sends a problem report to the vendor's support server (setting com.nortetix.support.url).
     */
    public void reportProblem(String emailAddress, String problemDescription, String attachedText,
                              @Nullable Integer orderId, String licenseInfo, boolean includeSystemInfo) throws IOException {
        Map<String, String> report = new LinkedHashMap<>();
        report.put("email", emailAddress);
        report.put("description", problemDescription);
        report.put("attachedText", attachedText);
        // String.valueOf gives "null" for a missing order id, so the orderId field is always in
        // the report.
        report.put("orderId", String.valueOf(orderId));
        report.put("licenseInfo", licenseInfo);
        report.put("plugin", getShortId().toString());
        report.put("version", DeploymentInfo.getApplicationInstance().getVersion());
        if (includeSystemInfo) {
            report.put("system", System.getProperty("os.name") + " " + System.getProperty("os.version") + ", Java "
                + System.getProperty("java.version"));
        }
        // The property is read on each report, so changing it while the plug-in runs affects the
        // next report.
        HttpRequest request = HttpRequest.newBuilder(URI.create(System.getProperty(SUPPORT_URL_PROPERTY, DEFAULT_SUPPORT_URL)))
            .header("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
            .POST(HttpRequest.BodyPublishers.ofString(IOUtils.urlEncodeMap(report))).build();
        try {
            // 200 and 204 are the statuses passed to validateResponse as acceptable.
            HttpClientUtils.validateResponse(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()),
                null, 200, 204);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, because it is cleared when InterruptedException is
            // thrown, so callers can still see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while sending the problem report", e);
        }
        log.info("Problem report sent for " + emailAddress);
    }
}
