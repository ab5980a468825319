package com.nortetix.license.client;

import org.jetbrains.annotations.Nullable;

/**
 * A license key or license that does not pass the check, with the reason as its message.
 */
public class InvalidLicenseException extends Exception {
    private final @Nullable License license;
    private final @Nullable String licenseKey;
    private boolean possibleToRetry;

    public InvalidLicenseException(String message, @Nullable License license) {
        super(message);
        this.license = license;
        this.licenseKey = null;
    }

    public InvalidLicenseException(String message, @Nullable String licenseKey) {
        super(message);
        this.license = null;
        this.licenseKey = licenseKey;
    }

    /**
     * True when the check failed for a passing reason, such as an unreachable server.
     */
    public boolean isPossibleToRetry() {
        return possibleToRetry;
    }

    public void setPossibleToRetry(boolean possibleToRetry) {
        this.possibleToRetry = possibleToRetry;
    }
}
