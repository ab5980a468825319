package com.nortetix.license.client;

/**
 * The license could not be checked because the license server could not be reached.
 */
public class OfflineLicenseException extends InvalidLicenseException {
    public OfflineLicenseException(String message, License license) {
        super(message, license);
    }
}
