/*
 * Deploys Lambda functions declared in a jar. deploy(bucket, key) settles the handler class, taken
 * from the constructor or the jar's Main-Class, then deletes signature entries from the jar with
 * zip and loads the class through a child class loader. Each public @Function method, and the
 * class itself if annotated, becomes one function. The jar is uploaded to S3 at most once per
 * deploy call, just before the first function that passes the whichFunction filter. For each
 * function, deployFunction creates or updates the configuration, waits out InProgress states,
 * replaces code on existing functions and can publish a version and move an alias. Setters must
 * run before deploy.
 */
package com.nortetix.aws.lambda;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.Region;
import com.nortetix.aws.Signer;
import com.nortetix.aws.lambda.types.Code;
import com.nortetix.aws.s3.PutObjectRequest;
import com.nortetix.aws.s3.S3ObjectResult;
import com.nortetix.exception.CanceledException;
import com.nortetix.io.ProcessExecutionException;
import com.nortetix.io.ProcessUtils;
import com.nortetix.model.InvalidDataException;
import com.nortetix.shared.StringUtils;
import com.nortetix.thread.ThreadUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class DeployFromClass {
    private static final Logger log = Logger.getLogger(DeployFromClass.class.getName());
    /**
     * Variables to add; a key already set on a deployed function keeps its deployed value.
     */
    private final Map<String, String> envMap;
    private final Signer signer;
    private final File jarFile;
    private String whichFunction;       // If supplied, will deploy only the function matching this name.  This function
                                        // must also be annotated with Function.
    private String classToDeploy;
    /**
     * When set, each deployed function gets a newly published version and this alias is pointed at
     * it.
     */
    private String aliasToUpdate;
    private String versionDescription;
    /**
     * Applied only when a function is created; updates leave the runtime unchanged.
     */
    private String runtime;
    private String roleArn;
    private String functionName;        // If supplied, will use this lambda function name, overriding
                                        // whatever is in the @Function annotation

    public static void main(String[] args) throws IOException, ClassNotFoundException, InvalidDataException {
        // Pre-increment makes the first read index 0: args[0] is the jar path, args[1] the class.
        // The jar's file name becomes the S3 key in a fixed bucket.
        int argsIndex = -1;
        String jarFilePath = args[++argsIndex];
        String classToDeployInJarFile = args[++argsIndex];

        File jarFile = new File(jarFilePath);
        new DeployFromClass(Signer.getSignerForRole().setDefaultRegion(Region.usEast1), jarFile, classToDeployInJarFile, Map.of())
                .deploy("com.nortetix.test", jarFile.getName());
    }

    public DeployFromClass(Signer signer, File jarFile, String classToDeploy, @NotNull Map<String, String> envMap) throws FileNotFoundException {
        this.envMap = envMap;
        AwsRequest.setDebugMode(true);
        this.signer = signer;

        // Warns when the path was modified more than 60 seconds ago. It runs before the existence
        // check, and a missing path reports lastModified 0, so it warns then too.
        if (jarFile.lastModified() < System.currentTimeMillis() - 60_000) {
            log.log(Level.WARNING, "Mod time on jar is old! " + new Date(jarFile.lastModified()));
        }

        if (!jarFile.exists()) {
            throw new FileNotFoundException("Jar file does not exist at " + jarFile.getAbsolutePath());
        }

        // If the provided jarFile param is a directory, look for an actual jar file inside it
        if (!jarFile.isFile()) {
            // listFiles returns null when the path can't be listed, which requireNonNull turns
            // into an exception. Names ending in "jar" in any case match, and exactly one match is
            // required: zero or two both throw.
            File[] files = Objects.requireNonNull(jarFile.listFiles((dir, name) -> name.toLowerCase().endsWith("jar")));
            if (files.length != 1) {
                throw new FileNotFoundException("Jar path is not a file: " + jarFile.getAbsolutePath());
            }
            this.jarFile = files[0];
        } else {
            this.jarFile = jarFile;
        }
        this.classToDeploy = classToDeploy;
    }

    /**
     * With no class given, deploy falls back to the manifest's Main-Class.
     */
    public DeployFromClass(Signer signer, File jarFile) throws FileNotFoundException {
        this(signer, jarFile, null, Map.of());
    }

    /**
     * Empty when the jar has no manifest, the manifest has no Main-Class, or reading fails; an
     * IOException is logged, not thrown.
     */
    private static Optional<String> readMainClass(File jarFile) {
        Manifest mf;
        try (JarInputStream jarIs = new JarInputStream(Files.newInputStream(jarFile.toPath()))) {
            mf = jarIs.getManifest();
            if (mf == null) {
                return Optional.empty();
            }
            return Optional.ofNullable(mf.getMainAttributes().getValue("Main-Class"));
        } catch (IOException e) {
            log.log(
                    Level.WARNING,
                    "Error while trying to read manifest from jar file, will return null",
                    e
            );
            return Optional.empty();
        }
    }

    public void deploy() throws IOException, ClassNotFoundException {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    public void deploy(String s3BucketName, String s3Key) throws IOException, ClassNotFoundException, InvalidDataException {
        // classToDeploy is null after the two-argument constructor, and then a Main-Class in the
        // manifest is required.
        if (classToDeploy == null) {
            classToDeploy = readMainClass(jarFile).orElseThrow(() -> new IllegalArgumentException("No class to deploy was specified in the constructor, and it could not be read from the MANIFEST in the jar file"));
        }

        {
            log.info("Stripping out jar signatures...");
            // Deletes the entries in place, so the jar on disk is changed before upload; this
            // needs /usr/bin/zip to exist.
            String[] argv = new String[]{"/usr/bin/zip", "--delete", "--quiet", jarFile.getAbsolutePath(), "META-INF/*.SF", "META-INF/*.RSA", "META-INF/*SF"};
            try {
                ProcessUtils.doShellCommand(argv, null, null);
            } catch (ProcessExecutionException e) {
                // Exit status 12 is let through; any other failed exit becomes an IOException, and
                // a cancellation an unchecked exception.
                if (e.getExitStatus() != 12) {
                    throw new IOException(e);
                }
            } catch (CanceledException e) {
                throw new RuntimeException(e);
            }
        }

        log.info("Instantiating " + classToDeploy + " to get metadata");
        // The parent is the loader of Function, and URLClassLoader asks its parent first, so the
        // annotation type seen on jar classes is the same Function class this code checks for.
        try (URLClassLoader classLoader = new URLClassLoader(new URL[]{jarFile.toURI().toURL()}, Function.class.getClassLoader())) {
            Class<?> classFromJar = classLoader.loadClass(classToDeploy);

            // A handler class is built through its public no-arg constructor to validate this
            // deployer's settings before anything is uploaded; instantiation failures become
            // unchecked.
            if (LambdaDeploymentHandler.class.isAssignableFrom(classFromJar)) {
                LambdaDeploymentHandler lambdaDeploymentHandler;
                try {
                    lambdaDeploymentHandler = (LambdaDeploymentHandler)classFromJar.getConstructor().newInstance();
                } catch (InstantiationException | IllegalAccessException | InvocationTargetException |
                         NoSuchMethodException e) {
                    throw new RuntimeException(e);
                }
                lambdaDeploymentHandler.validateDeployment(this);
            }

            // Stays null until a function passes the filter, so a run where every function is
            // skipped uploads nothing.
            S3ObjectResult putResult = null;

            // Set for every annotated method or class even when whichFunction skips it, so a
            // filter that matches nothing does not reach the exception below.
            boolean foundFunction = false;

            log.info("Scanning methods in class " + classFromJar.getName() + " for Function annotation...");
            // getMethods returns only public methods, inherited ones included; annotated
            // non-public methods are never seen.
            for (Method m : classFromJar.getMethods()) {
                if (m.isAnnotationPresent(Function.class)) {
                    log.info("Found Lambda function for method " + m);
                    foundFunction = true;
                    // Method functions use Class::method as the handler; class-level functions use
                    // the bare class name.
                    String handlerAsStr = classToDeploy + "::" + m.getName();
                    Function a = m.getAnnotation(Function.class);
                    // An empty name() falls back to the method name; e.g. a method handle with
                    // name "" deploys as handle.
                    String functionNameFromAnnotation = Optional.ofNullable(a.name()).filter(name -> !name.isEmpty()).orElse(m.getName());
                    // The filter compares the derived name, not the setName override.
                    if ((whichFunction != null) && !whichFunction.equals(functionNameFromAnnotation)) {
                        log.info("Skipping method " + functionNameFromAnnotation + " because it doesn't match the specified function name " + whichFunction);
                        continue;
                    }

                    if (putResult == null) {
                        putResult = doUpload(s3BucketName, s3Key);
                    }
                    // A functionName from setName replaces the derived name for each function
                    // found.
                    deployFunction(s3BucketName, s3Key, putResult, handlerAsStr, a, functionName != null ? functionName : functionNameFromAnnotation, classFromJar);
                }
            }

            log.info("Scanning classes for Function annotation...");
            if (classFromJar.isAnnotationPresent(Function.class)) {
                foundFunction = true;
                log.info("Found Lambda function for class " + classFromJar);
                Function a = classFromJar.getAnnotation(Function.class);
                String handlerAsStr = classFromJar.getName();
                String lambdaName = a.name();
                if (StringUtils.isEmpty(lambdaName)) {
                    // An empty name falls back to the simple class name: com.x.Handler becomes
                    // Handler.
                    lambdaName = classFromJar.getName().substring(classFromJar.getName().lastIndexOf('.') + 1);
                }
                if ((whichFunction != null) && !whichFunction.equals(lambdaName)) {
                    log.info("Skipping function " + lambdaName + " because it doesn't match the specified function name " + whichFunction);
                } else {
                    if (putResult == null) {
                        putResult = doUpload(s3BucketName, s3Key);
                    }
                    deployFunction(s3BucketName, s3Key, putResult, handlerAsStr, a, functionName != null ? functionName : lambdaName, classFromJar);
                }
            } else {
                log.info("No class-level Function annotations found");
            }

            // Logs each annotation's class loader before throwing, which shows when Function was
            // loaded by another loader than this code's.
            if (!foundFunction) {
                log.info("Annotations for loaded class:");
                for (Annotation annotation : classFromJar.getAnnotations()) {
                    log.info("Found annotation in class loader " + annotation.getClass().getClassLoader() + " / " + annotation);
                }
                String msg = "No public annotated @Function methods or classes were found for class " + classToDeploy;
                log.severe(msg);
                throw new IllegalStateException(msg);
            }
        }
    }


    public DeployFromClass setClassToDeploy(String classToDeploy) {
        this.classToDeploy = classToDeploy;
        return this;
    }

    public DeployFromClass setVersionDescription(String versionDescription) {
        this.versionDescription = versionDescription;
        return this;
    }

    private S3ObjectResult doUpload(String s3BucketName, String s3Key) throws IOException {
        log.info("Uploading jar file " + jarFile.getAbsolutePath() + "...");
        S3ObjectResult result = new PutObjectRequest(signer, true, s3BucketName, s3Key, jarFile, null)
                .setProgressBarEnabled(true)
                .call();
        log.info("Jar upload finished");
        return result;
    }

    /**
     * Steps run in order: configuration create or update, wait, code update (existing functions
     * only) and a second wait, then publish and alias, then the handler's completion hook.
     */
    private void deployFunction(String s3BucketName, String s3Key, S3ObjectResult putResult, String handler, Function a, @NotNull String lambdaFunctionName, Class<?> classFromJar) throws IOException {
        // A role from setRoleArn wins. Otherwise each function takes the role of its own
        // annotation.
        String roleArn = this.roleArn != null ? this.roleArn : a.role();

        if (lambdaFunctionName.isEmpty()) {
            throw new IllegalArgumentException("functionName is an empty string");
        }
        boolean exists = false;

        // Points at the uploaded S3 object; it is sent on create and on a code update.
        Code code = new Code(s3BucketName, s3Key, null);
        Map<String, String> existingEnv = new HashMap<>();

        // Does the lambda function exist by this name?
        try {
            log.info("Checking for existing Lambda function named " + lambdaFunctionName);
            // FunctionNotFoundException leaves exists false and so picks the create path; any
            // other error propagates.
            Map<String, ?> getFunctionResult = (Map<String, ?>) new GetFunction(signer, lambdaFunctionName).call();
            Map<String, String> codeResult = (Map<String, String>) getFunctionResult.get("Code");
            // Existing variables are collected so envMap only adds new keys. Lambda replaces the
            // whole environment, so with {A=1} deployed and envMap {A=2, B=3}, A=1 and B=3 are sent.
            Map<String, Map<String, String>> envResult = (Map<String, Map<String, String>>) ((Map<String, ?>) getFunctionResult.get("Configuration")).get("Environment");
            // Environment is absent for a function with no variables.
            if (envResult != null) {
                Map<String, String> envValues = envResult.get("Variables");
                existingEnv.putAll(envValues);
            }
            URL location = URI.create(String.valueOf(codeResult.get("Location"))).toURL();
            // Only URL paths are compared, so query strings are ignored; both branches just log.
            if (putResult.getURL().getPath().equals(location.getPath())) {
                log.info("Code exists in the expected location");
            } else {
                log.info("Replacing an automatically generated S3 jar with a manually uploaded one");
            }
            exists = true;
            log.info("GetFunction result: " + getFunctionResult);
        } catch (FunctionNotFoundException ignored) {
        }

        LambdaConfigurationRequest createOrUpdateConfigRequest;
        // If function does not exist, create it first
        if (exists) {
            log.info("Updating configuration for function %s".formatted(lambdaFunctionName));
            // The update path sets role and handler here; runtime and code stay as deployed.
            createOrUpdateConfigRequest = new UpdateFunctionConfiguration(signer, lambdaFunctionName).setRole(roleArn).setHandler(handler);
        } else {
            log.info("Creating new function %s".formatted(lambdaFunctionName));
            createOrUpdateConfigRequest = new CreateFunction(
                    signer,
                    lambdaFunctionName,
                    code,
                    handler,
                    roleArn
            ).setMemorySize(a.memoryMegabytes()).setTimeoutSeconds(a.timeoutSeconds());
            // Without setRuntime, CreateFunction keeps its own default runtime.
            if (runtime != null) {
                ((CreateFunction) createOrUpdateConfigRequest).setRuntime(runtime);
            }
        }
        existingEnv.forEach(createOrUpdateConfigRequest::setEnvironmentVariable);
        for (Map.Entry<String, String> e : envMap.entrySet()) {
            if (!existingEnv.containsKey(e.getKey())) {
                createOrUpdateConfigRequest.setEnvironmentVariable(e.getKey(), e.getValue());
            }
        }

        // Memory and timeout come from the annotation on both paths; on create they repeat what
        // the builder chain set.
        createOrUpdateConfigRequest.setMemorySize(a.memoryMegabytes());
        createOrUpdateConfigRequest.setTimeoutSeconds(a.timeoutSeconds());
        if (!StringUtils.isEmpty(a.description())) {
            createOrUpdateConfigRequest.setDescription(a.description());
        }
        // Empty annotation strings mean unset; subnet and security-group arrays default to a
        // single empty string, which the loops skip.
        if (!StringUtils.isEmpty(a.vpcId())) {
            createOrUpdateConfigRequest.setVpc(a.vpcId());
        }
        for (String subnetId : a.subnetIds()) {
            if (StringUtils.isEmpty(subnetId)) continue;
            createOrUpdateConfigRequest.addVpcSubnet(subnetId);
        }
        for (String securityGroupId : a.securityGroupIds()) {
            if (StringUtils.isEmpty(securityGroupId)) continue;
            createOrUpdateConfigRequest.addVpcSecurityGroup(securityGroupId);
        }

        // Sent before any code change, so a new function gets its code through Code here, while an
        // existing one keeps its old code for now.
        createOrUpdateConfigRequest.call();

        // Blocks until LastUpdateStatus leaves InProgress, so the code update below does not
        // overlap the configuration change.
        URL functionCodeLocation = waitForFunctionReadyState(lambdaFunctionName);

        // If it existed before, then update the code
        if (exists && putResult.didWrite()) {
            log.info("Updating code for function %s".formatted(lambdaFunctionName));
            new UpdateFunctionCode(signer, lambdaFunctionName, code).call();
            log.info("Code has been updated for function and resides at " + functionCodeLocation);
            waitForFunctionReadyState(lambdaFunctionName);
        }

        // Published after the waits, so the version takes the configuration and code just
        // deployed.
        if (aliasToUpdate != null) {
            log.info("Publishing new version: %s".formatted(versionDescription));
            PublishVersion.PublishVersionResult publishVersionResult = new PublishVersion(signer, lambdaFunctionName)
                    .setDescription(versionDescription)
                    .call();
            log.info("Updating alias %s to point to version %s".formatted(aliasToUpdate, publishVersionResult.version()));
            new UpdateAlias(signer, lambdaFunctionName, aliasToUpdate)
                    .setFunctionVersion(publishVersionResult.version())
                    .call();
        }

        // A fresh handler instance runs the completion hook, separate from the one that validated.
        if (LambdaDeploymentHandler.class.isAssignableFrom(classFromJar)) {
            try {
                LambdaDeploymentHandler lambdaDeploymentHandler = (LambdaDeploymentHandler)classFromJar.getConstructor().newInstance();
                lambdaDeploymentHandler.onDeploymentComplete(signer, lambdaFunctionName);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException |
                     NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }

    }

    @NotNull
    private URL waitForFunctionReadyState(@NotNull String lambdaFunctionName) throws IOException {
        URL functionCodeLocation;
        // Polls every 2 seconds with no limit until LastUpdateStatus is anything but InProgress, a
        // missing status included. The Code location from the last poll is returned.
        while (true) {
            Map<String, ?> getFunctionResult = (Map<String, ?>) new GetFunction(signer, lambdaFunctionName).call();
            String lastUpdateStatus = (String) ((Map<String, ?>) getFunctionResult.get("Configuration")).get("LastUpdateStatus");
            Map<String, String> codeResult = (Map<String, String>) getFunctionResult.get("Code");
            functionCodeLocation = new URL(String.valueOf(codeResult.get("Location")));
            if (!"InProgress".equals(lastUpdateStatus)) {
                break;
            }

            int sleepTimeSec = 2;
            log.info("Lambda function status is InProgress; will wait for " + sleepTimeSec + " seconds and try again...");
            try {
                ThreadUtil.sleepProduction(sleepTimeSec * 1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        return functionCodeLocation;
    }

    public DeployFromClass setRoleArn(String roleArn) {
        this.roleArn = roleArn;
        return this;
    }

    public DeployFromClass setRuntime(String runtime) {
        this.runtime = runtime;
        return this;
    }

    public String getRoleArn() {
        return roleArn;
    }

    public String getAliasToUpdate() {
        return aliasToUpdate;
    }

    public String getClassToDeploy() {
        return classToDeploy;
    }

    public Map<String, String> getEnvMap() {
        return envMap;
    }

    public String getFunctionName() {
        return functionName;
    }

    public String getRuntime() {
        return runtime;
    }

    public String getVersionDescription() {
        return versionDescription;
    }

    public String getWhichFunction() {
        return whichFunction;
    }

    public DeployFromClass setAlias(String aliasToUpdate) {
        this.aliasToUpdate = aliasToUpdate;
        return this;
    }

    /**
     * whichFunction and functionName exclude each other: setting one after the other throws, while
     * setting the same one twice is allowed.
     */
    public DeployFromClass setWhichFunction(@NotNull String whichFunction) {
        if (functionName != null) {
            throw new IllegalStateException("You can set whichFunction or functionName, but not both");
        }
        this.whichFunction = whichFunction;
        return this;
    }

    public DeployFromClass setName(@NotNull String functionName) {
        if (whichFunction != null) {
            throw new IllegalStateException("You can set whichFunction or functionName, but not both");
        }
        this.functionName = functionName;
        return this;
    }
}
