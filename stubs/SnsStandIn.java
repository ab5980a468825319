package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static stubs.Xml.nest;
import static stubs.Xml.text;

/**
 * STAND-IN for Amazon SNS, part of AwsStandIn: topics per account (CreateTopic answers an
 * existing name with its ARN), their attributes and subscriptions. Publish delivers to every SQS
 * subscriber: the SNS notification JSON, or the bare message with RawMessageDelivery.
 */
final class SnsStandIn implements AwsStandIn.Service {
    /** Sends a message body to the SQS queue with the given ARN. */
    interface QueueSender {
        void send(String queueArn, String body) throws IOException;
    }

    private record Subscription(String arn, String protocol, String endpoint, boolean raw) {
    }

    private static final class Topic {
        final Map<String, String> attributes = new LinkedHashMap<>();
        final List<Subscription> subscriptions = new ArrayList<>();
    }

    private final Map<String, Topic> topics = new ConcurrentHashMap<>();
    private final QueueSender queues;
    private final ObjectMapper json = new ObjectMapper();

    SnsStandIn(QueueSender queues) {
        this.queues = queues;
    }

    @Override
    public AwsStandIn.Answer handle(AwsStandIn.Request request) throws IOException {
        Map<String, String> p = request.params();
        String action = p.getOrDefault("Action", "");
        String result;
        switch (action) {
            case "CreateTopic": {
                // The region is always us-east-1 in this stub, while SNS puts the region of the
                // endpoint called into the ARN, and the topic name is not validated.
                String arn = "arn:aws:sns:us-east-1:" + request.accountId() + ":" + p.get("Name");
                topics.putIfAbsent(arn, new Topic());
                result = text("TopicArn", arn);
                break;
            }
            case "Subscribe": {
                Topic topic = topic(p);
                if (topic == null) {
                    return notFound();
                }
                synchronized (topic) {
                    Subscription subscription = topic.subscriptions.stream().filter(s -> s.endpoint().equals(p.get("Endpoint")))
                        .findFirst().orElseGet(() -> {
                            Subscription created = new Subscription(p.get("TopicArn") + ":" + UUID.randomUUID(), p.get("Protocol"),
                                p.get("Endpoint"), "true".equals(attribute(p, "RawMessageDelivery")));
                            topic.subscriptions.add(created);
                            return created;
                        });
                    result = text("SubscriptionArn", subscription.arn());
                }
                break;
            }
            case "Unsubscribe": {
                topics.values().forEach(t -> {
                    synchronized (t) {
                        t.subscriptions.removeIf(s -> s.arn().equals(p.get("SubscriptionArn")));
                    }
                });
                result = "";
                break;
            }
            case "SetTopicAttributes": {
                Topic topic = topic(p);
                if (topic == null) {
                    return notFound();
                }
                // Any attribute name is stored without checks in this stub, unlike SNS, which
                // rejects names it does not know.
                topic.attributes.put(p.get("AttributeName"), p.get("AttributeValue"));
                result = "";
                break;
            }
            case "Publish": {
                Topic topic = topic(p);
                if (topic == null) {
                    return notFound();
                }
                String messageId = UUID.randomUUID().toString();
                Map<String, Object> notification = new LinkedHashMap<>();
                notification.put("Type", "Notification");
                notification.put("MessageId", messageId);
                notification.put("TopicArn", p.get("TopicArn"));
                if (p.containsKey("Subject")) {
                    notification.put("Subject", p.get("Subject"));
                }
                notification.put("Message", p.get("Message"));
                // The JSON lacks the Signature, SignatureVersion, SigningCertURL and
                // UnsubscribeURL fields that SNS adds to a notification.
                notification.put("Timestamp", Instant.now().toString());
                List<Subscription> subscriptions;
                synchronized (topic) {
                    subscriptions = List.copyOf(topic.subscriptions);
                }
                for (Subscription subscription : subscriptions) {
                    // Only sqs subscribers get messages in this stub, and other protocols are
                    // skipped without error; there is also no pending confirmation step as SNS has
                    // for HTTP or email endpoints.
                    if (subscription.protocol().equals("sqs")) {
                        queues.send(subscription.endpoint(), subscription.raw() ? p.get("Message") : json.writeValueAsString(notification));
                    }
                }
                result = text("MessageId", messageId);
                break;
            }
            default:
                return AwsStandIn.Answer.xml(400, error("InvalidAction", "Unknown SNS action " + action));
        }
        return AwsStandIn.Answer.xml(200, nest(action + "Response", nest(action + "Result", result),
            nest("ResponseMetadata", text("RequestId", UUID.randomUUID()))));
    }

    private Topic topic(Map<String, String> p) {
        return p.get("TopicArn") == null ? null : topics.get(p.get("TopicArn"));
    }

    /** The value of a Attributes.entry.N key/value pair. */
    private static String attribute(Map<String, String> p, String key) {
        for (int n = 1; p.containsKey("Attributes.entry." + n + ".key"); n++) {
            if (key.equals(p.get("Attributes.entry." + n + ".key"))) {
                return p.get("Attributes.entry." + n + ".value");
            }
        }
        return null;
    }

    private static AwsStandIn.Answer notFound() {
        return AwsStandIn.Answer.xml(404, error("NotFound", "Topic does not exist"));
    }

    private static String error(String code, String message) {
        return nest("ErrorResponse", nest("Error", text("Type", "Sender"), text("Code", code), text("Message", message)),
            text("RequestId", UUID.randomUUID()));
    }
}
