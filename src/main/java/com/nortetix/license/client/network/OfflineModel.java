/*
 * Validates a license key stored in a PropertiesHolder when the license server cannot be reached,
 * and keeps that store up to date after an online check. cacheLicense writes or clears the key and
 * its timestamp under keys built from the registration's store number, then saves the store.
 * checkRegistration reads them back lazily into fields, hands the key to the shared Registration
 * for checking and enforces the offline age limit. The two fields act as an in-memory cache over
 * the store, so a value loaded once is reused until cacheLicense replaces it.
 */
package com.nortetix.license.client.network;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.OfflineLicenseException;
import com.nortetix.shared.StringUtils;
import com.nortetix.util.PropertiesHolder;

import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;

import org.jetbrains.annotations.Nullable;

/**
 * Handles checking a cached license key, as a fallback to {@link OnlineModel#contactServer(String)}.
 */
public class OfflineModel {

    private static final Logger log = Logger.getLogger(OfflineModel.class.getName());

    private final LicenseParams params;

    /**
     * Null means not loaded yet or not stored, so the store lookup repeats on every call while it
     * stays null.
     */
    private String cachedLicenseKey;
    /**
     * Zero is the not-loaded marker, so a missing or stored zero timestamp is re-read on each
     * call.
     */
    private long cachedOn;

    private final PropertiesHolder props;

    public OfflineModel(LicenseParams params, PropertiesHolder props) {
        this.params = params;
        this.props = props;
    }

    /**
     * <p>Checks a cached license key.</p>
     *
     * <p>There are 2 scenarios:</p>
     * <li>There is no cached license key.
     * <li>There is a cached license key, which is validated and checked for its age.
     *
     * @param requireNetworkOnActivation If no cached license key was found and this parameter is true, then an
     *                                   OfflineLicenseException will be thrown. If false, then only a warning
     *                                   is logged.
     * @throws InvalidLicenseException
     */
    public void checkRegistration(boolean requireNetworkOnActivation) throws InvalidLicenseException {
        String cachedLicenseKey = getCachedLicenseKey();

        if (cachedLicenseKey == null) {
            if (requireNetworkOnActivation) {
                throw new OfflineLicenseException(
                    "You must have a network connection when you use this software for the first time.",
                    params.registration.getLicense(false));
            } else {
                log.warning(
                    "Could not communicate with license server on initial activation, but requireNetworkOnActivation is false, " +
                        "so will proceed normally.");
            }
        } else {
            // The key is installed before checkLicense so the check runs against the cached key,
            // and the age check comes after, so a bad key is reported before staleness.
            params.registration.setLicenseKey(cachedLicenseKey);
            params.registration.checkLicense();
            checkOfflineMaxDays();
            log.info("Local license check succeeded");
        }
    }

    private void checkOfflineMaxDays() throws InvalidLicenseException {
        long cachedOn = getCachedOn();
        // A limit of zero rejects offline use whatever the age; otherwise the limit is converted
        // to milliseconds in long arithmetic, e.g. 30 days gives 30 × 86,400,000 = 2,592,000,000
        // ms past cachedOn.
        if (params.maxDaysOffline == 0) {
            throw new InvalidLicenseException("Please connect to the internet to use this software",
                params.registration.getLicense(false));
        } else if (System.currentTimeMillis() > cachedOn + (((long) params.maxDaysOffline) * 24L * 60L * 60L * 1000L)) {
            throw new InvalidLicenseException("You have been offline for more than " + params.maxDaysOffline +
                " days, please connect to the internet to register with Examplesoft license server.",
                params.registration.getLicense(false));
        }
    }

    private String getCachedLicenseKey() {
        if (this.cachedLicenseKey == null) {
            this.cachedLicenseKey = this.props.getProperty(prefKeyForLicense(), null);
        }
        return this.cachedLicenseKey;
    }

    private long getCachedOn() {
        if (this.cachedOn == 0) {
            // Missing entries default to "0"; a non-numeric stored value makes parseLong throw
            // NumberFormatException.
            this.cachedOn = Long.parseLong(this.props.getProperty(prefKeyForCacheTimestamp(), "0"));
        }
        return this.cachedOn;
    }

    public void cacheLicense(@Nullable String licenseKey) throws BackingStoreException {
        this.cachedLicenseKey = licenseKey;
        // A null or empty key removes both entries, so a later checkRegistration on a fresh model
        // finds no cache.
        if (StringUtils.isEmpty(licenseKey)) {
            props.remove(prefKeyForLicense());
            props.remove(prefKeyForCacheTimestamp());
        } else {
            // One timestamp is taken and used for both the field and the stored string so they
            // stay equal.
            this.cachedOn = System.currentTimeMillis();
            props.put(prefKeyForLicense(), licenseKey);
            props.put(prefKeyForCacheTimestamp(), String.valueOf(this.cachedOn));
        }
        // The store is persisted on both paths; a BackingStoreException propagates to the caller.
        props.save(null);
    }

    private String prefKeyForLicense() {
        // Keys include the store number, so registrations with different store numbers keep
        // separate caches.
        return "com.nortetix.license." + params.registration.getStoreNumber() + ".license";
    }

    private String prefKeyForCacheTimestamp() {
        return "com.nortetix.license." + params.registration.getStoreNumber() + ".cachedOn";
    }
}
