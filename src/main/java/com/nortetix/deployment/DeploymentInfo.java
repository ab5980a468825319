/*
 * Loads the build's properties on the first call to getApplicationInstance and reads the version,
 * product code and commit date from them. Later calls get the same instance back.
 */
package com.nortetix.deployment;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * The version, product code and commit date of this build, read from deployment.properties,
 * which the build writes beside this class.
 */
public class DeploymentInfo {
    /**
     * Stays null until a load succeeds, because a constructor that throws never reaches the
     * assignment, so a failed load is tried again on the next call.
     */
    private static DeploymentInfo applicationInstance;

    private final Properties properties = new Properties();

    private DeploymentInfo() throws IOException {
        try (InputStream in = DeploymentInfo.class.getResourceAsStream("deployment.properties")) {
            // getResourceAsStream gives null rather than throwing when the resource is absent, so
            // the check turns that case into an IOException.
            if (in == null) {
                throw new IOException("deployment.properties is missing from the build");
            }
            properties.load(in);
        }
    }

    public static synchronized DeploymentInfo getApplicationInstance() {
        if (applicationInstance == null) {
            try {
                applicationInstance = new DeploymentInfo();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return applicationInstance;
    }

    public String getVersion() {
        return properties.getProperty("version");
    }

    public String getProductCode() {
        return properties.getProperty("productCode");
    }

    public Date getCommitDate() throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(properties.getProperty("commitDate"));
    }
}
