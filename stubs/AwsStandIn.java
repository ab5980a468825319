/*
 * Real AWS reaches each service at its own host name. This class serves all of them from one plain
 * HTTP server on the loopback interface, choosing the service from the request's signature or
 * parameters and forwarding SQS to ElasticMQ.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elasticmq.NodeAddress;
import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;

/**
 * STAND-IN for Amazon Web Services, for runs and tests on this machine. One HTTP server on
 * 127.0.0.1 routes each request by the service name in its signature; the program reaches it
 * through the setting -Dcom.nortetix.aws.endpoint=http://127.0.0.1:PORT. SQS is handed to an
 * embedded ElasticMQ server; EC2, IAM and STS, SimpleDB, S3, SES, SNS and Lambda are the stand-ins
 * beside this file.
 *
 * Start: java -cp ... stubs.AwsStandIn [port]
 */
public class AwsStandIn {

    /** One AWS service: answers a request whose body and query are already read. */
    public interface Service {
        Answer handle(Request request) throws IOException;
    }

    public record Request(String method, String path, String rawQuery, String contentType, Map<String, String> params,
                          byte[] body, String accessKey, String accountId) {
    }

    public record Answer(int status, String contentType, byte[] body) {
        public static Answer xml(int status, String xml) {
            return new Answer(status, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final Pattern SIGNATURE = Pattern.compile("Credential=([^/]+)/[^/]+/[^/]+/([^/]+)/aws4_request");

    private final HttpServer server;
    private final SQSRestServer sqs;
    private final int sqsPort;
    private final HttpClient client = HttpClient.newHttpClient();
    private final Map<String, Service> services = new ConcurrentHashMap<>();
    private final IamStandIn iam;
    private final SesStandIn ses;

    private AwsStandIn(int port) throws IOException {
        sqs = SQSRestServerBuilder.withInterface("127.0.0.1").withDynamicPort().withAWSRegion("us-east-1")
            .withServerAddress(new NodeAddress("http", "127.0.0.1", port, "")).start();
        sqsPort = sqs.waitUntilStarted().localAddress().getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        iam = new IamStandIn();
        addService("iam", iam::iam);
        addService("sts", iam::sts);
        addService("ec2", new Ec2StandIn(iam));
        addService("sdb", new SimpleDbStandIn());
        S3StandIn s3 = new S3StandIn();
        addService("s3", s3);
        addService("lambda", new LambdaStandIn(s3));
        ses = new SesStandIn("http://127.0.0.1:" + server.getAddress().getPort());
        addService("ses", ses);
        addService("sns", new SnsStandIn(this::sendToQueue));
        server.createContext("/", this::handle);
        server.start();
    }

    public static AwsStandIn start(int port) throws IOException {
        return new AwsStandIn(port);
    }

    public static void main(String[] args) throws IOException {
        AwsStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("AWS stand-in listening at " + standIn.getEndpoint());
    }

    /** The base URL for the setting com.nortetix.aws.endpoint. */
    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void addService(String name, Service service) {
        services.put(name, service);
    }

    public void stop() {
        server.stop(0);
        sqs.stopAndWait();
    }

    /**
     * The access key and service of a request: from its Signature Version 4 credential scope; a
     * request signed with Signature Version 2 is for SimpleDB, and one with a signature in its
     * query (a presigned URL) or none at all is for S3.
     */
    static String[] keyAndService(HttpExchange exchange, Map<String, String> params) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null) {
            Matcher matcher = SIGNATURE.matcher(authorization);
            if (matcher.find()) {
                return new String[] {matcher.group(1), matcher.group(2)};
            }
        }
        if ("2".equals(params.get("SignatureVersion"))) {
            return new String[] {params.get("AWSAccessKeyId"), "sdb"};
        }
        // A request with no signature is routed to S3 under the access key "anonymous". Real AWS
        // would route it by host name, so an unsigned request meant for another service is handled
        // here as S3.
        return new String[] {params.getOrDefault("AWSAccessKeyId", "anonymous"), "s3"};
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String rawQuery = exchange.getRequestURI().getRawQuery();
            Map<String, String> params = Params.of(rawQuery, body, contentType);
            String[] keyAndService = keyAndService(exchange, params);
            String service = keyAndService[1];
            Answer answer;
            if (exchange.getRequestURI().getPath().startsWith("/_ses/")) {
                answer = ses.page(exchange.getRequestURI().getPath(), params, iam);
            } else if (service.equals("sqs")) {
                answer = forwardToSqs(exchange, body);
            } else if (services.containsKey(service)) {
                answer = services.get(service).handle(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    rawQuery, contentType, params, body, keyAndService[0], iam.accountOf(keyAndService[0])));
            } else {
                answer = Answer.xml(400, "<ErrorResponse><Error><Code>UnknownService</Code><Message>The stand-in does not serve "
                    + service + "</Message></Error></ErrorResponse>");
            }
            exchange.getResponseHeaders().set("Content-Type", answer.contentType());
            exchange.sendResponseHeaders(answer.status(), answer.body().length == 0 ? -1 : answer.body().length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer.body());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Sends a message to the SQS queue with that ARN (arn:aws:sqs:region:account:name).
     */
    private void sendToQueue(String queueArn, String body) throws IOException {
        String[] arn = queueArn.split(":");
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + sqsPort + "/" + arn[4] + "/" + arn[5]))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString("Action=SendMessage&Version=2012-11-05&MessageBody="
                + URLEncoder.encode(body, StandardCharsets.UTF_8))).build();
        try {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new IOException("Could not deliver to " + queueArn + ": " + response.body());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    private Answer forwardToSqs(HttpExchange exchange, byte[] body) throws IOException {
        URI uri = URI.create("http://127.0.0.1:" + sqsPort + exchange.getRequestURI().getRawPath()
            + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()));
        HttpRequest.Builder request = HttpRequest.newBuilder(uri)
            .method(exchange.getRequestMethod(), HttpRequest.BodyPublishers.ofByteArray(body));
        for (String header : List.of("Content-Type", "Authorization", "X-Amz-Date")) {
            String value = exchange.getRequestHeaders().getFirst(header);
            if (value != null) {
                request.header(header, value);
            }
        }
        try {
            HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            return new Answer(response.statusCode(), response.headers().firstValue("Content-Type").orElse("text/xml"),
                response.body());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
