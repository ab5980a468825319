package com.nortetix.aws;

import com.nortetix.aws.exception.AWSRuntimeException;
import com.nortetix.aws.exception.AWSThrottlingException;
import com.nortetix.aws.exception.AwsInternalException;
import com.nortetix.aws.exception.EntityAlreadyExistsException;
import com.nortetix.aws.exception.QueueDoesNotExistException;
import com.nortetix.aws.sns.CreateTopic;
import com.sun.net.httpserver.HttpServer;

import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AwsCoreTest {

    private static class Request extends AwsRequest<Request> {
        Request() {
            super(new Signer("AKIDEXAMPLE", "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY"));
        }

        @Override
        protected AwsResult _send(@Nullable String nextToken) {
            throw new UnsupportedOperationException();
        }
    }

    /** The IAM ListUsers example of AWS's Signature Version 4 documentation. */
    @Test
    void signsTheDocumentedExample() throws IOException {
        Clock original = Signer.clock;
        Signer.clock = Clock.fixed(Instant.parse("2015-08-30T12:36:00Z"), ZoneOffset.UTC);
        try {
            Request request = new Request();
            request.setQueryParam("Action", "ListUsers");
            request.setQueryParam("Version", "2010-05-08");
            request.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            HttpURLConnection connection = (HttpURLConnection) new URL("https://iam.amazonaws.com/?Action=ListUsers&Version=2010-05-08").openConnection();
            request.getSigner().signRequestV4(connection, Region.usEast1, "iam", request, null);
            assertEquals("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/20150830/us-east-1/iam/aws4_request, "
                    + "SignedHeaders=content-type;host;x-amz-date, "
                    + "Signature=5d672d79c15b13162d9279b0855cfba6789a8edb4c82c400e06b5924a6f2b5d7",
                request.getSigningResult().authorization());
        } finally {
            Signer.clock = original;
        }
    }

    /** The query of the last request a server of {@link #serve} received. */
    private static @Nullable String receivedQuery;

    private static HttpServer serve(int status, String contentType, String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            receivedQuery = exchange.getRequestURI().getRawQuery();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** SNS sends its parameters in the body: the signature covers the query its URL carries. */
    @Test
    void signsTheQueryTheUrlCarries() throws IOException {
        HttpServer server = serve(200, "text/xml", "<CreateTopicResponse><CreateTopicResult>"
            + "<TopicArn>arn:aws:sns:us-east-1:123456789012:news</TopicArn></CreateTopicResult></CreateTopicResponse>");
        System.setProperty("com.nortetix.aws.endpoint", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            CreateTopic createTopic = new CreateTopic(new Request().getSigner(), false, "news");
            assertEquals("arn:aws:sns:us-east-1:123456789012:news", createTopic.call());
            assertEquals(Objects.toString(receivedQuery, ""), createTopic.getSigningResult().canonicalRequest().split("\n")[2]);
        } finally {
            System.clearProperty("com.nortetix.aws.endpoint");
            server.stop(0);
        }
    }

    private static AwsResult answer(int status, String contentType, String body) throws IOException {
        HttpServer server = serve(status, contentType, body);
        try {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            ResponseStyle style = contentType.contains("json") ? ResponseStyle.json : ResponseStyle.xml;
            return new AwsResult((HttpURLConnection) url.openConnection(), style, new Request()).download();
        } finally {
            server.stop(0);
        }
    }

    @Test
    void errorAnswersAreKeptForTheCallerAndMappedToTheirTypes() throws IOException {
        AwsResult duplicate = answer(400, "text/xml", "<Response><Errors><Error><Code>InvalidGroup.Duplicate</Code>"
            + "<Message>The security group exists</Message></Error></Errors></Response>");
        assertEquals(400, duplicate.getHttpStatusCode());
        EntityAlreadyExistsException e = assertThrows(EntityAlreadyExistsException.class, duplicate::validate);
        assertEquals("InvalidGroup.Duplicate", e.getCode());
        assertEquals("Error", e.getParsedXml().getElementsByTagName("Error").item(0).getNodeName());

        AwsResult noQueue = answer(400, "text/xml", "<ErrorResponse><Error><Code>AWS.SimpleQueueService.NonExistentQueue</Code>"
            + "<Message>no queue</Message></Error></ErrorResponse>");
        assertInstanceOf(QueueDoesNotExistException.class, noQueue.getError());

        AwsResult json = answer(404, "application/json", "{\"__type\":\"com.amazon#ResourceNotFoundException\",\"message\":\"gone\"}");
        AWSRuntimeException jsonError = assertThrows(AWSRuntimeException.class, json::validate);
        assertEquals("ResourceNotFoundException", jsonError.getCode());
        assertEquals(false, jsonError.isRetry());

        answer(200, "text/xml", "<OkResponse/>").validate();
    }

    @Test
    void throttlingAndInternalErrorsAreThrownAtOnceForRetry() {
        AWSThrottlingException throttled = assertThrows(AWSThrottlingException.class, () -> answer(400, "text/xml",
            "<ErrorResponse><Error><Code>Throttling</Code><Message>Rate exceeded</Message></Error></ErrorResponse>"));
        assertEquals(true, throttled.isRetry());
        assertThrows(AwsInternalException.class, () -> answer(503, "text/plain", "busy"));
    }
}
