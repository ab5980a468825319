/*
 * Keeps each account's functions in memory with their configuration, S3 code location, versions
 * and aliases, and serves a few Lambda REST calls as JSON; a change marks the function InProgress
 * for one second. Unlike Lambda, this stub never runs code, and the ARN region is always
 * us-east-1.
 */
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for AWS Lambda (REST API 2015-03-31), part of AwsStandIn: keeps each account's
 * functions with their configuration, code location (an object in the S3 stand-in, which must
 * exist), state and LastUpdateStatus, published versions and aliases. A change leaves the
 * function InProgress for one second; the code itself is never run.
 */
final class LambdaStandIn implements AwsStandIn.Service {
    private static final String PREFIX = "/2015-03-31/functions";
    private static final long UPDATE_MILLIS = 1000;

    private static final class Function {
        final Map<String, Object> configuration = new LinkedHashMap<>();
        String bucket, key;
        long updatedAt;
        boolean active;
        final List<Map<String, Object>> versions = new ArrayList<>();
        final Map<String, Map<String, Object>> aliases = new LinkedHashMap<>();
    }

    private final S3StandIn s3;
    private final Map<String, Map<String, Function>> accounts = new ConcurrentHashMap<>();
    private final ObjectMapper json = new ObjectMapper();

    LambdaStandIn(S3StandIn s3) {
        this.s3 = s3;
    }

    private static final class LambdaError extends RuntimeException {
        final int status;
        final String type;

        LambdaError(int status, String type, String message) {
            super(message);
            this.status = status;
            this.type = type;
        }
    }

    @Override
    public AwsStandIn.Answer handle(AwsStandIn.Request request) throws IOException {
        Map<String, Function> functions = accounts.computeIfAbsent(request.accountId(), id -> new LinkedHashMap<>());
        String[] path = request.path().substring(PREFIX.length()).split("/");
        try {
            synchronized (functions) {
                Object result = act(request, path, functions);
                return new AwsStandIn.Answer(result == null ? 204 : request.method().equals("POST") ? 201 : 200,
                    "application/json", result == null ? new byte[0] : json.writeValueAsBytes(result));
            }
        } catch (LambdaError e) {
            return new AwsStandIn.Answer(e.status, "application/json", json.writeValueAsBytes(Map.of("Type", "User",
                "Message", e.getMessage(), "__type", e.type)));
        }
    }

    private Object act(AwsStandIn.Request request, String[] path, Map<String, Function> functions) throws IOException {
        Map<String, Object> body = request.body().length == 0 ? Map.of() : json.readValue(request.body(), Map.class);
        String method = request.method();
        if (path.length <= 1) {
            if (!method.equals("POST")) {
                throw new LambdaError(400, "InvalidRequestContentException", "Unsupported request");
            }
            String name = (String) body.get("FunctionName");
            if (functions.containsKey(name)) {
                throw new LambdaError(409, "ResourceConflictException", "Function already exist: " + name);
            }
            Function function = new Function();
            function.configuration.put("FunctionName", name);
            function.configuration.put("FunctionArn", "arn:aws:lambda:us-east-1:" + request.accountId() + ":function:" + name);
            function.configuration.put("Runtime", body.getOrDefault("Runtime", "java17"));
            function.configuration.put("Version", "$LATEST");
            // Only an S3 location is read, while Lambda also accepts inline ZipFile code or an
            // ImageUri.
            Map<?, ?> code = (Map<?, ?>) body.get("Code");
            setCode(function, (String) code.get("S3Bucket"), (String) code.get("S3Key"));
            configure(function, body);
            functions.put(name, function);
            return function.configuration;
        }
        String name = URLDecoder.decode(path[1], StandardCharsets.UTF_8);
        Function function = functions.get(name);
        if (function == null) {
            throw new LambdaError(404, "ResourceNotFoundException", "Function not found: arn:aws:lambda:us-east-1:"
                + request.accountId() + ":function:" + name);
        }
        String part = path.length > 2 ? path[2] : "";
        switch (method + " " + part) {
            case "GET ":
                return Map.of("Configuration", configuration(function), "Code", Map.of("RepositoryType", "S3",
                    "Location", "https://s3.amazonaws.com/" + function.bucket + "/" + function.key));
            case "DELETE ":
                functions.remove(name);
                return null;
            case "PUT configuration":
                ready(function);
                configure(function, body);
                return configuration(function);
            case "PUT code":
                ready(function);
                setCode(function, (String) body.get("S3Bucket"), (String) body.get("S3Key"));
                return configuration(function);
            case "GET versions": {
                List<Map<String, Object>> versions = new ArrayList<>();
                versions.add(configuration(function));
                versions.addAll(function.versions);
                return Map.of("Versions", versions);
            }
            case "POST versions": {
                // Lambda returns the latest version when nothing changed since it was published;
                // this stub always adds a new one.
                ready(function);
                Map<String, Object> version = new LinkedHashMap<>(configuration(function));
                version.put("Version", String.valueOf(function.versions.size() + 1));
                version.put("FunctionArn", function.configuration.get("FunctionArn") + ":" + version.get("Version"));
                version.put("Description", body.getOrDefault("Description", ""));
                function.versions.add(version);
                return version;
            }
            case "POST aliases":
            case "PUT aliases": {
                String alias = path.length > 3 ? path[3] : (String) body.get("Name");
                if (method.equals("PUT") != function.aliases.containsKey(alias)) {
                    throw method.equals("PUT") ? new LambdaError(404, "ResourceNotFoundException", "Alias not found: " + alias)
                        : new LambdaError(409, "ResourceConflictException", "Alias already exists: " + alias);
                }
                String version = (String) body.get("FunctionVersion");
                if (!version.equals("$LATEST") && function.versions.stream().noneMatch(v -> v.get("Version").equals(version))) {
                    throw new LambdaError(404, "ResourceNotFoundException", "Function version not found: " + version);
                }
                Map<String, Object> aliasConfiguration = new LinkedHashMap<>();
                aliasConfiguration.put("AliasArn", function.configuration.get("FunctionArn") + ":" + alias);
                aliasConfiguration.put("Name", alias);
                aliasConfiguration.put("FunctionVersion", version);
                aliasConfiguration.put("Description", body.getOrDefault("Description", ""));
                function.aliases.put(alias, aliasConfiguration);
                return aliasConfiguration;
            }
            default:
                throw new LambdaError(400, "InvalidRequestContentException", "The stand-in does not serve " + method + " " + part);
        }
    }

    /** Lambda refuses a change while the previous one is still in progress. */
    private static void ready(Function function) {
        if ("InProgress".equals(configuration(function).get("LastUpdateStatus"))) {
            throw new LambdaError(409, "ResourceConflictException", "The operation cannot be performed at this time. "
                + "An update is in progress for resource: " + function.configuration.get("FunctionArn"));
        }
    }

    private void setCode(Function function, String bucket, String key) {
        byte[] zip = s3.object(bucket, key);
        if (zip == null) {
            throw new LambdaError(400, "InvalidParameterValueException", "Error occurred while GetObject. S3 Error Code: NoSuchKey. "
                + "S3 Error Message: The specified key does not exist.");
        }
        function.bucket = bucket;
        function.key = key;
        try {
            function.configuration.put("CodeSha256", Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(zip)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        function.configuration.put("CodeSize", zip.length);
        changed(function);
    }

    private static void configure(Function function, Map<String, Object> body) {
        // Runtime is not in this list, so a configuration update cannot change it here, unlike
        // Lambda.
        for (String key : List.of("Role", "Handler", "Description", "Timeout", "MemorySize", "Environment", "VpcConfig", "Architectures")) {
            if (body.containsKey(key)) {
                function.configuration.put(key, body.get(key));
            }
        }
        changed(function);
    }

    private static void changed(Function function) {
        function.updatedAt = System.currentTimeMillis();
        function.configuration.put("LastModified", Instant.now().toString());
        function.configuration.put("RevisionId", UUID.randomUUID().toString());
    }

    /** The configuration with the state the function is in now. */
    private static Map<String, Object> configuration(Function function) {
        // In Lambda the state follows the work being done; here only the time since the last
        // change decides it, and State turns Active once and stays Active.
        boolean inProgress = System.currentTimeMillis() - function.updatedAt < UPDATE_MILLIS;
        function.active |= !inProgress;
        function.configuration.put("State", function.active ? "Active" : "Pending");
        function.configuration.put("LastUpdateStatus", inProgress ? "InProgress" : "Successful");
        return function.configuration;
    }
}
