/*
 * Checks that a java.util.logging record handled by SNSLogHandler arrives as an SNS notification.
 * The test creates a topic and an SQS queue, subscribes the queue, configures the JVM-wide
 * LogManager from in-memory properties, logs one warning, then reads the queue. Because LogManager
 * is shared by the whole JVM, the finally block restores the default configuration.
 */
package com.nortetix.aws.sns;

import com.nortetix.aws.Signer;
import com.nortetix.aws.sqs.CreateQueue;
import com.nortetix.aws.sqs.GetQueueAttributes;
import com.nortetix.aws.sqs.Message;
import com.nortetix.aws.sqs.ReceiveMessage;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import stubs.WithAwsStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SNSLogHandlerTest extends WithAwsStandIn {

    @Test
    void recordsLoggedThroughTheConfiguredHandlerReachTheTopic() throws Exception {
        try {
            Signer signer = new Signer("AKIALOGS", "logsecret");
            String topic = new CreateTopic(signer, true, "plugin-logs").call();
            String queue = new CreateQueue(signer, true, "log-reader").call();
            // The subscription endpoint is the queue's ARN, read from its attributes, not the
            // queue URL.
            new Subscribe(signer, true, topic, "sqs", new GetQueueAttributes(signer, true, queue).call().get("QueueArn")).call();

            // Handler settings are keyed by the handler's full class name plus a suffix.
            // "handlers=" attaches the handler to the root logger, so records from the "plugin"
            // logger reach it.
            String configuration = String.join("\n", "handlers=" + SNSLogHandler.class.getName(),
                SNSLogHandler.class.getName() + ".topicArn=" + topic, SNSLogHandler.class.getName() + ".accessKey=AKIALOGS",
                SNSLogHandler.class.getName() + ".secretKey=logsecret");
            LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(configuration.getBytes(StandardCharsets.UTF_8)));
            Logger.getLogger("plugin").warning("The disk is nearly full");
            // reset closes and removes the configured handlers, so nothing else logged in this JVM
            // goes to the topic.
            LogManager.getLogManager().reset();

            List<Message> messages = new ReceiveMessage(signer, true, queue, 2).call();
            // Exactly one message is expected, from the single warning logged.
            assertEquals(1, messages.size());
            assertTrue(messages.get(0).getBody().contains("WARNING: The disk is nearly full"), messages.get(0).getBody());
            // The body is the SNS notification JSON: the message carries the level and text, and
            // the Subject begins "Log from ".
            assertTrue(messages.get(0).getBody().contains("\"Subject\":\"Log from "), messages.get(0).getBody());
        } finally {
            // Reloads the JVM's default logging configuration.
            LogManager.getLogManager().readConfiguration();
        }
    }
}
