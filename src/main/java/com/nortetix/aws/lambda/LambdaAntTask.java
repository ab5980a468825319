/*
 * Ant task that deploys a jar as a Lambda function. Ant passes attributes through the setters,
 * then execute() works in order. The jar path (falling back to a project property) and the class
 * must be present, and the two keys must be both given or both absent. Then the region is applied,
 * an optional deployment role is assumed, and DeployFromClass uploads either directly or through
 * the S3 bucket. IO, class-loading and data errors are rethrown as BuildException, while the
 * argument checks throw their own unchecked exceptions.
 */
package com.nortetix.aws.lambda;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.Region;
import com.nortetix.aws.Signer;
import com.nortetix.model.InvalidDataException;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Uploads a jar file to Lambda, specifying the class whose handleRequest() method should be invoked.
 * If an S3 bucket is set, the deployment goes through that bucket.
 */
public class LambdaAntTask extends Task {
    /**
     * Logged at the start of execute() to identify the task build.
     */
    public static final String version = "1.01";
    private static final Logger log = Logger.getLogger(LambdaAntTask.class.getName());
    private String accessKey;
    private String secretKey;
    private String jarFilePath;
    private String classToDeploy;
    private String s3Bucket;
    private String s3JarKey;
    /**
     * Default region. The value is passed to Region.valueOf, so it must match a Region constant
     * name exactly, and an unknown name throws IllegalArgumentException out of execute()
     * unwrapped.
     */
    private String regionCode = "usEast1";
    private String lambdaRoleArn;
    private String deploymentRoleArn;

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getJarFilePath() {
        return jarFilePath;
    }

    public void setJarFilePath(String jarFilePath) {
        this.jarFilePath = jarFilePath;
    }

    // Alias for setJarFilePath
    public void setArtifactOutputPath(String jarFilePath) {
        setJarFilePath(jarFilePath);
    }

    public String getClassToDeploy() {
        return classToDeploy;
    }

    public void setClassToDeploy(String classToDeploy) {
        this.classToDeploy = classToDeploy;
    }

    public String getS3Bucket() {
        return s3Bucket;
    }

    public void setS3Bucket(String s3Bucket) {
        this.s3Bucket = s3Bucket;
    }

    public String getS3JarKey() {
        return s3JarKey;
    }

    public void setS3JarKey(String s3JarKey) {
        this.s3JarKey = s3JarKey;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    /**
     * Older attribute name that reads and writes the same field as lambdaRoleArn.
     */
    @Deprecated
    public String getRoleArn() {
        return getLambdaRoleArn();
    }

    @Deprecated
    public void setRoleArn(String lambdaRoleArn) {
        setLambdaRoleArn(lambdaRoleArn);
    }

    public String getLambdaRoleArn() {
        return lambdaRoleArn;
    }

    public void setLambdaRoleArn(String lambdaRoleArn) {
        this.lambdaRoleArn = lambdaRoleArn;
    }

    public String getDeploymentRoleArn() {
        return deploymentRoleArn;
    }

    public void setDeploymentRoleArn(String deploymentRoleArn) {
        this.deploymentRoleArn = deploymentRoleArn;
    }

    @Override
    public void execute() throws BuildException {
        log.info("Execute LambdaAntTask version " + version);
        // Fall back to the artifact.output.path project property
        if (jarFilePath == null) {
            jarFilePath = getProject().getProperty("artifact.output.path");
        }
        if (jarFilePath == null) {
            throw new IllegalStateException("You must set the jarFilePath attribute, or else you must define the artifact.output.path property to the path of the jar file.");
        }
        if (classToDeploy == null) {
            throw new IllegalStateException("You must set the classToDeploy, or else set it as the Main-Class attribute in the jar manifest.");
        }

        // Switches on debug mode through AwsRequest's static setter before any request is sent.
        AwsRequest.setDebugMode(true);
        try {
            Signer signer;
            // With neither key set the signer comes from the current role; giving only one of the
            // two keys is rejected below.
            if (accessKey == null && secretKey == null) {
                signer = Signer.getSignerForRole();
            } else if (accessKey != null && secretKey != null) {
                signer = new Signer(accessKey, secretKey);
            } else {
                throw new IllegalArgumentException("You must set either both accessKey and secretKey, or neither");
            }

            // Skipped only if regionCode was explicitly set to null, since the field starts as
            // usEast1.
            if (regionCode != null) {
                signer.setDefaultRegion(Region.valueOf(regionCode));
            }

            // Assumed after the region is set, so the role signer is derived from a signer that
            // already has its default region.
            if (deploymentRoleArn != null) {
                signer = signer.assumeRole(deploymentRoleArn, "LambdaAntTask");
            }

            // Passes Map.of(), an empty immutable map, as the last constructor argument.
            DeployFromClass deployer = new DeployFromClass(signer, new File(jarFilePath), classToDeploy, Map.of());
            if (lambdaRoleArn != null) {
                deployer.setRoleArn(lambdaRoleArn);
            }
            // With a bucket, deploy receives s3JarKey as is, which may still be null; without one,
            // the no-argument deploy is used.
            if (s3Bucket != null) {
                deployer.deploy(s3Bucket, s3JarKey);
            } else {
                deployer.deploy();
            }
        } catch (IOException | ClassNotFoundException | InvalidDataException e) {
            // Only these checked exceptions are wrapped; the IllegalStateException and
            // IllegalArgumentException thrown above reach Ant unwrapped.
            throw new BuildException(e);
        }
    }
}
