package com.nortetix.license.client;

import com.nortetix.shared.StringUtils;

import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * The registration of one product: the license key and whom it is registered to, with the
 * product's store number and version. Without a key it is the demo registration.
 * <p>
 * A key is accepted only when it can be verified. Verifying needs the vendor's signing key,
 * which this build does not hold, so every key is refused and the product stays in demo mode.
 */
public class Registration {
    private final short storeNumber;
    private final String versionName;
    private final int majorVersion;
    private final int minimumMajorVersion;
    private final @Nullable Date buildDate;
    private @Nullable String licenseKey;
    private @Nullable String companyName;
    private @Nullable License cachedLicense;
    private @Nullable InvalidLicenseException licenseError;

    public Registration(short storeNumber, String versionName, int majorVersion, int minimumMajorVersion,
                        @Nullable Date buildDate, @Nullable String licenseKey, @Nullable String companyName) {
        this.storeNumber = storeNumber;
        this.versionName = versionName;
        this.majorVersion = majorVersion;
        this.minimumMajorVersion = minimumMajorVersion;
        this.buildDate = buildDate;
        this.licenseKey = licenseKey;
        this.companyName = companyName;
    }

    public boolean isDemo() {
        return StringUtils.isEmpty(licenseKey, true);
    }

    public License getLicense() throws InvalidLicenseException {
        return getLicense(true);
    }

    /**
     * The demo license in demo mode, else the license of the key. With verify, a license error
     * reported since (by the license server) is thrown too.
     */
    public License getLicense(boolean verify) throws InvalidLicenseException {
        if (isDemo()) {
            return License.demo(storeNumber, majorVersion);
        }
        if (verify && licenseError != null) {
            throw licenseError;
        }
        if (cachedLicense != null) {
            return cachedLicense;
        }
        throw new InvalidLicenseException("The license key '" + licenseKey + "' could not be verified. Please check it "
            + "and enter it exactly as you received it.", licenseKey);
    }

    /**
     * Throws when the registration does not hold a valid license for this version.
     */
    public void checkLicense() throws InvalidLicenseException {
        License license = getLicense(true);
        if (!isDemo() && license.getVersion() < minimumMajorVersion) {
            throw new InvalidLicenseException("This license is for version " + license.getVersion()
                + "; version " + versionName + " needs a newer license.", license);
        }
        if (license.getExpirationDate() != 0 && license.getExpirationDate() < System.currentTimeMillis()) {
            throw new InvalidLicenseException("This license expired on " + new Date(license.getExpirationDate()), license);
        }
    }

    public void setCachedLicense(License license) {
        this.cachedLicense = license;
    }

    public void storeLicenseError(@Nullable InvalidLicenseException error) {
        this.licenseError = error;
    }

    public @Nullable String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(@Nullable String licenseKey) {
        if (!Objects.equals(this.licenseKey, licenseKey)) {
            cachedLicense = null;
        }
        this.licenseKey = licenseKey;
    }

    public @Nullable String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(@Nullable String companyName) {
        this.companyName = companyName;
    }

    public short getStoreNumber() {
        return storeNumber;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinimumMajorVersion() {
        return minimumMajorVersion;
    }

    public @Nullable Date getBuildDate() {
        return buildDate;
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * A line describing the registration, sent with problem reports.
     */
    public String getLicenseInfo() throws InvalidLicenseException {
        if (isDemo()) {
            return "Demo mode, version " + versionName;
        }
        return getLicense(false) + ", version " + versionName;
    }
}
