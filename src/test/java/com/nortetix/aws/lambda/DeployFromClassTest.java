/*
 * Tests DeployFromClass against the local AWS service that WithAwsStandIn starts. Each test builds
 * a jar holding only the compiled Handlers class and deploys its @Function methods, first through
 * main, then through the constructor with setWhichFunction, then through LambdaAntTask. It then
 * reads each function back with GetFunction to check the configuration and code location.
 * credentialsAndBucket must run first: it sets the credential properties and creates the bucket
 * that every deployment uploads to. Within a test, the second deployment updates what the first
 * one created.
 */
package com.nortetix.aws.lambda;

import com.nortetix.aws.Signer;
import com.nortetix.aws.s3.CreateBucketRequest;

import org.apache.tools.ant.Project;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import stubs.WithAwsStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class DeployFromClassTest extends WithAwsStandIn {
    /**
     * Same key pair as the system properties set in credentialsAndBucket, used here for the
     * GetFunction reads.
     */
    private static final Signer SIGNER = new Signer("AKIADEPLOY", "secret");

    /** The class the test jar holds: two functions. */
    public static class Handlers {
        /**
         * The name, role and description given here are what the first test expects back as
         * Handler, Role and Description.
         */
        @Function(name = "greet", role = "arn:aws:iam::123456789012:role/lambda", description = "Says hello")
        public String greet(String name) {
            return "Hello " + name;
        }

        /**
         * memoryMegabytes becomes the MemorySize of 256 checked later. The role differs from
         * greet's, so the two configurations can be told apart.
         */
        @Function(name = "farewell", role = "arn:aws:iam::123456789012:role/farewell", memoryMegabytes = 256)
        public String farewell(String name) {
            return "Bye " + name;
        }
    }

    @BeforeAll
    static void credentialsAndBucket() throws Exception {
        System.setProperty("AWS_ACCESS_KEY", "AKIADEPLOY");
        System.setProperty("AWS_SECRET_ACCESS_KEY", "secret");
        // Must run before any test, since all three upload the jar to this bucket.
        new CreateBucketRequest(SIGNER, "com.nortetix.test", true).call();
    }

    @AfterAll
    static void clearCredentials() {
        // Cleared so that later test classes in the same JVM do not inherit these credentials.
        System.clearProperty("AWS_ACCESS_KEY");
        System.clearProperty("AWS_SECRET_ACCESS_KEY");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> configuration(String function) throws Exception {
        // The call result is a map whose "Configuration" entry is itself a map. Both casts are
        // unchecked, hence the suppression.
        return (Map<String, Object>) ((Map<String, Object>) new GetFunction(SIGNER, function).call()).get("Configuration");
    }

    /** A jar in the directory that holds the {@link Handlers} class. */
    private static Path handlersJar(Path dir) throws Exception {
        Path jar = dir.resolve("handlers.jar");
        // For this nested class the name com.nortetix.aws.lambda.DeployFromClassTest$Handlers
        // becomes com/nortetix/aws/lambda/DeployFromClassTest$Handlers.class, the path a class
        // loader looks up inside a jar.
        String entry = Handlers.class.getName().replace('.', '/') + ".class";
        // Only that one class file goes in the jar. Closing the JarOutputStream at the end of the
        // block finishes the jar before its path is returned.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
             var in = Handlers.class.getClassLoader().getResourceAsStream(entry)) {
            out.putNextEntry(new JarEntry(entry));
            in.transferTo(out);
        }
        return jar;
    }

    @Test
    void deploysEveryFunctionOfTheClassThenUpdatesThem(@TempDir Path dir) throws Exception {
        String[] args = {handlersJar(dir).toString(), Handlers.class.getName()};

        // The first run creates both functions. The second run with the same arguments must update
        // them, which shows as a new RevisionId and a LastUpdateStatus of Successful.
        DeployFromClass.main(args);
        Map<String, Object> greet = configuration("greet");
        assertEquals(Handlers.class.getName() + "::greet", greet.get("Handler"));
        assertEquals("Says hello", greet.get("Description"));
        assertEquals("arn:aws:iam::123456789012:role/lambda", greet.get("Role"));
        assertEquals(256, configuration("farewell").get("MemorySize"));
        assertEquals("arn:aws:iam::123456789012:role/farewell", configuration("farewell").get("Role"));
        Map<?, ?> code = (Map<?, ?>) ((Map<?, ?>) new GetFunction(SIGNER, "greet").call()).get("Code");
        // With only the jar and class given, the code is expected in the test bucket under the
        // jar's file name as key.
        assertEquals("https://s3.amazonaws.com/com.nortetix.test/handlers.jar", code.get("Location"));

        DeployFromClass.main(args);
        Map<String, Object> updated = configuration("greet");
        assertNotEquals(greet.get("RevisionId"), updated.get("RevisionId"));
        assertEquals("Successful", updated.get("LastUpdateStatus"));
    }

    @Test
    void anUpdateKeepsTheVariablesAFunctionHasAndAddsNewOnes(@TempDir Path dir) throws Exception {
        Path jar = handlersJar(dir);
        // setWhichFunction limits this deployment to greet, uploaded under env/handlers.jar.
        new DeployFromClass(SIGNER, jar.toFile(), Handlers.class.getName(), Map.of("A", "1")).setWhichFunction("greet")
            .deploy("com.nortetix.test", "env/handlers.jar");
        new DeployFromClass(SIGNER, jar.toFile(), Handlers.class.getName(), Map.of("A", "2", "B", "3")).setWhichFunction("greet")
            .deploy("com.nortetix.test", "env/handlers.jar");
        // Worked case: the first deployment gives A=1, and the second asks for A=2 and B=3. The
        // expected result is A=1 and B=3, because a variable the function already has keeps its
        // value and only new keys are added.
        assertEquals(Map.of("Variables", Map.of("A", "1", "B", "3")), configuration("greet").get("Environment"));
    }

    @Test
    void theAntTaskDeploysThroughTheBucketAndKeyItIsGiven(@TempDir Path dir) throws Exception {
        Project project = new Project();
        project.init();
        project.addTaskDefinition("lambda", LambdaAntTask.class);
        // createTask finds the class through the "lambda" definition added just before.
        LambdaAntTask task = (LambdaAntTask) project.createTask("lambda");
        task.setAccessKey("AKIADEPLOY");
        task.setSecretKey("secret");
        task.setJarFilePath(handlersJar(dir).toString());
        task.setClassToDeploy(Handlers.class.getName());
        task.setS3Bucket("com.nortetix.test");
        task.setS3JarKey("ant/handlers.jar");
        task.execute();
        // Both functions of the class must point at the key given to the task.
        for (String function : new String[] {"greet", "farewell"}) {
            Map<?, ?> code = (Map<?, ?>) ((Map<?, ?>) new GetFunction(SIGNER, function).call()).get("Code");
            assertEquals("https://s3.amazonaws.com/com.nortetix.test/ant/handlers.jar", code.get("Location"));
        }
    }
}
