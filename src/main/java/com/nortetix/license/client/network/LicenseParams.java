/*
 * Carries the settings for checking one registration, with equality that holds only when both sets
 * refer to the very same Registration object and have equal settings; equals and hashCode agree,
 * so instances can serve as map keys.
 */
package com.nortetix.license.client.network;

import com.nortetix.license.client.Registration;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * How a registration is checked: whether the license server connection is kept open, whether
 * the first check needs the network, how many days a cached check stays good, and what extra
 * information goes to the server.
 */
public class LicenseParams {
    /**
     * Compared by reference in equals and hashCode, so two Registration objects with the same key
     * still give different parameter sets.
     */
    public final Registration registration;
    public final boolean keepConnectionOpen;
    public final boolean requireNetworkOnActivation;
    /**
     * Compared as a plain int; no range is enforced here.
     */
    public final int maxDaysOffline;
    public final @Nullable String extraInfo;
    public final @Nullable String fmEnvironment;
    public final boolean updateFromDatabaseOnEveryRequest;

    public LicenseParams(Registration registration, boolean keepConnectionOpen, boolean requireNetworkOnActivation,
                         int maxDaysOffline, @Nullable String extraInfo, @Nullable String fmEnvironment,
                         boolean updateFromDatabaseOnEveryRequest) {
        this.registration = registration;
        this.keepConnectionOpen = keepConnectionOpen;
        this.requireNetworkOnActivation = requireNetworkOnActivation;
        this.maxDaysOffline = maxDaysOffline;
        this.extraInfo = extraInfo;
        this.fmEnvironment = fmEnvironment;
        this.updateFromDatabaseOnEveryRequest = updateFromDatabaseOnEveryRequest;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof pattern is false for null, so no separate null check is needed.
        return o instanceof LicenseParams other && registration == other.registration
            && keepConnectionOpen == other.keepConnectionOpen
            && requireNetworkOnActivation == other.requireNetworkOnActivation && maxDaysOffline == other.maxDaysOffline
            && Objects.equals(extraInfo, other.extraInfo) && Objects.equals(fmEnvironment, other.fmEnvironment)
            && updateFromDatabaseOnEveryRequest == other.updateFromDatabaseOnEveryRequest;
    }

    @Override
    public int hashCode() {
        // identityHashCode pairs with the == test on registration in equals, so equal parameter
        // sets always hash alike.
        return Objects.hash(System.identityHashCode(registration), keepConnectionOpen, requireNetworkOnActivation,
            maxDaysOffline, extraInfo, fmEnvironment, updateFromDatabaseOnEveryRequest);
    }
}
