/*
 * Runs SQS requests against the local AWS service started by WithAwsStandIn. One test sends three
 * messages with a string and a number attribute, collects them on MessageCollector's thread, reads
 * the attributes back, and deletes them in one batch. It then expects both message counts of the
 * queue to be zero. A second test checks the exception thrown for a queue name that was never
 * created.
 */
package com.nortetix.aws.sqs;

import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.QueueDoesNotExistException;
import com.nortetix.aws.sqs.util.MessageCollector;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.WithAwsStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SqsThroughStandInTest extends WithAwsStandIn {
    private final Signer signer = new Signer("AKIDEXAMPLE", "secret");

    @Test
    void messagesTravelThroughAQueueWithTheirAttributes() throws Exception {
        String queueUrl = new CreateQueue(signer, true, "roundTrip").call();
        // Looking the queue up by name must return the URL that creation returned.
        assertEquals(queueUrl, new GetQueueUrl(signer, true, "roundTrip").call());
        for (int i = 1; i <= 3; i++) {
            new SendMessage(signer, true, queueUrl, "body " + i)
                .setMessageAttribute("email", "user" + i + "@example.com")
                .setMessageAttribute("timestamp", (Number) (1700000000000L + i))
                .call();
        }

        BlockingQueue<Message> received = new LinkedBlockingQueue<>();
        MessageCollector collector = new MessageCollector(received, 2, 100, signer, true, queueUrl);
        collector.start();
        List<Message> messages = new ArrayList<>();
        while (messages.size() < 3) {
            // poll gives null after 10 seconds without a message, which fails the assertion
            // instead of blocking the test.
            Message message = received.poll(10, TimeUnit.SECONDS);
            assertNotNull(message);
            messages.add(message);
        }
        collector.shutdown(true, true);
        // Arrival order is not assumed. Sorting by body gives "body 1", "body 2", "body 3", so
        // index 1 is the message sent with i=2.
        messages.sort((a, b) -> a.getBody().compareTo(b.getBody()));
        assertEquals("user2@example.com", messages.get(1).getMessageAttributeStringData("email"));
        assertEquals(1700000000002L, messages.get(1).getMessageAttributeNumberData("timestamp").longValue());

        // Deletes all three received messages, which must leave none visible or in flight. The
        // counts come back as strings.
        new DeleteMessageBatch(signer, true, queueUrl, messages).call();
        assertEquals("0", new GetQueueAttributes(signer, true, queueUrl).call().get("ApproximateNumberOfMessagesNotVisible"));
        assertEquals("0", new GetQueueAttributes(signer, true, queueUrl).call().get("ApproximateNumberOfMessages"));
    }

    @Test
    void askingForAMissingQueueThrowsQueueDoesNotExist() {
        assertThrows(QueueDoesNotExistException.class, () -> new GetQueueUrl(signer, true, "noSuchQueue").call());
    }
}
