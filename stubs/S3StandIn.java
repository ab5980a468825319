/*
 * Keeps buckets, their sub-resources and objects in memory and serves path-style bucket creation
 * and object PUT, GET and DELETE.
 */
package stubs;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static stubs.Xml.nest;
import static stubs.Xml.text;

/**
 * STAND-IN for Amazon S3, part of AwsStandIn, with path-style addresses (/bucket/key): keeps
 * buckets, their publicAccessBlock and policy sub-resources, and objects with their content type
 * in memory. An unsigned GET of an object is served when the bucket's policy lets anyone
 * s3:GetObject, as a public URL is.
 */
final class S3StandIn implements AwsStandIn.Service {
    private record StoredObject(byte[] content, String contentType) {
    }

    private static final class Bucket {
        final String owner;
        final Map<String, byte[]> subResources = new ConcurrentHashMap<>();
        final Map<String, StoredObject> objects = new LinkedHashMap<>();

        Bucket(String owner) {
            this.owner = owner;
        }
    }

    /** Bucket names are global, as in S3. */
    private final Map<String, Bucket> buckets = new ConcurrentHashMap<>();

    private static AwsStandIn.Answer error(int status, String code, String message) {
        return AwsStandIn.Answer.xml(status, nest("Error", text("Code", code), text("Message", message),
            text("RequestId", UUID.randomUUID())));
    }

    @Override
    public AwsStandIn.Answer handle(AwsStandIn.Request request) {
        String path = request.path();
        int slash = path.indexOf('/', 1);
        String bucketName = slash == -1 ? path.substring(1) : path.substring(1, slash);
        String key = slash == -1 ? "" : path.substring(slash + 1);
        String subResource = request.rawQuery() == null ? "" : request.rawQuery().split("[=&]")[0];
        Bucket bucket = buckets.get(bucketName);
        boolean anonymous = request.accessKey().equals("anonymous");

        if (key.isEmpty() && request.method().equals("PUT") && subResource.isEmpty()) {
            Bucket created = buckets.putIfAbsent(bucketName, new Bucket(request.accountId()));
            if (created != null) {
                return created.owner.equals(request.accountId())
                    ? error(409, "BucketAlreadyOwnedByYou", "Your previous request to create the named bucket succeeded and you already own it.")
                    : error(409, "BucketAlreadyExists", "The requested bucket name is not available.");
            }
            return new AwsStandIn.Answer(200, "text/xml", new byte[0]);
        }
        if (bucket == null) {
            return error(404, "NoSuchBucket", "The specified bucket does not exist");
        }
        if (anonymous ? !(request.method().equals("GET") && isPublic(bucket)) : !bucket.owner.equals(request.accountId())) {
            return error(403, "AccessDenied", "Access Denied");
        }
        synchronized (bucket) {
            if (key.isEmpty()) {
                if (request.method().equals("PUT") && !subResource.isEmpty()) {
                    bucket.subResources.put(subResource, request.body());
                    return new AwsStandIn.Answer(200, "text/xml", new byte[0]);
                }
                // S3 lists a bucket and returns its sub-resources; this stub refuses both.
                return error(405, "MethodNotAllowed", "The stand-in serves no other bucket operation");
            }
            switch (request.method()) {
                case "PUT":
                    bucket.objects.put(key, new StoredObject(request.body(), request.contentType() == null
                        ? "application/octet-stream" : request.contentType()));
                    return new AwsStandIn.Answer(200, "text/xml", new byte[0]);
                case "GET": {
                    StoredObject object = bucket.objects.get(key);
                    return object == null ? error(404, "NoSuchKey", "The specified key does not exist.")
                        : new AwsStandIn.Answer(200, object.contentType(), object.content());
                }
                case "DELETE":
                    bucket.objects.remove(key);
                    return new AwsStandIn.Answer(204, "text/xml", new byte[0]);
                default:
                    return error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
            }
        }
    }

    /** The content of an object, or null; for the Lambda stand-in, which reads function code. */
    byte[] object(String bucketName, String key) {
        Bucket bucket = buckets.get(bucketName);
        if (bucket == null) {
            return null;
        }
        synchronized (bucket) {
            StoredObject object = bucket.objects.get(key);
            return object == null ? null : object.content();
        }
    }

    private static boolean isPublic(Bucket bucket) {
        byte[] policy = bucket.subResources.get("policy");
        // S3 evaluates the policy and honours the stored publicAccessBlock; this stub only looks
        // for a wildcard principal and s3:GetObject in the text, and never reads
        // publicAccessBlock.
        return policy != null && new String(policy).replace(" ", "").contains("\"Principal\":\"*\"")
            && new String(policy).contains("s3:GetObject");
    }
}
