package com.nortetix.license.client;

/**
 * The license does not allow this much use (in demo mode: more than its recipients).
 */
public class LicenseExceededException extends InvalidLicenseException {
    public LicenseExceededException(String message, License license) {
        super(message, license);
    }
}
