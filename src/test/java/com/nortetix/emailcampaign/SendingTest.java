/*
 * Tests CMQueueMessage against SES sender verification and the CloudMail_EmailsToSend queue. An
 * unverified sender is refused before anything is queued, which the queue never existing proves. A
 * verified sender yields one JSON message per recipient on that queue, carrying the subject, from,
 * campaign, HTML and custom unsubscribe link. After a queue succeeds, the recipient list is empty.
 */
package com.nortetix.emailcampaign;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.QueueDoesNotExistException;
import com.nortetix.aws.ses.VerifyEmailIdentity;
import com.nortetix.aws.sqs.GetQueueUrl;
import com.nortetix.aws.sqs.Message;
import com.nortetix.aws.sqs.ReceiveMessage;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.WithAwsStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SendingTest extends WithAwsStandIn {
    /**
     * The arguments are HTML, plain text, subject, from and campaign. The error expected below
     * names only the address inside the angle brackets.
     */
    private static final String QUEUE = "CMQueueMessage(\"<p>Hi</p>\", \"Hi\", \"Hello\", \"Sender <sender@example.com>\", \"spring\")";

    private static String withCredentials(String accessKey, String... calls) throws Exception {
        List<String> lines = new ArrayList<>(List.of("CMSetAmazonCredentials(\"" + accessKey + "\", \"secret\")"));
        lines.addAll(List.of(calls));
        return runPlugin(lines.toArray(String[]::new));
    }

    @Test
    void anUnverifiedSenderIsRefusedAndNothingIsQueued() throws Exception {
        // The message is queued twice. If the first attempt had consumed the recipients, the
        // second would fail with "You must add one or more recipients"; the assertFalse below
        // shows both fail on verification instead.
        String output = withCredentials("AKIAUNVERIFIED", "CMIsProductionMode", "CMAddRecipient(\"a@example.com\")", QUEUE, QUEUE);
        assertTrue(output.contains("> CMIsProductionMode\n0\n"), output);
        assertTrue(output.contains("Error 1: The e-mail address 'sender@example.com' is not in the verified list of senders."), output);
        assertFalse(output.contains("You must add one or more recipients"), output);
        assertThrows(QueueDoesNotExistException.class,
            () -> new GetQueueUrl(new Signer("AKIAUNVERIFIED", "secret"), true, "CloudMail_EmailsToSend").call());
    }

    @Test
    void aVerifiedSenderQueuesOneMessagePerRecipient() throws Exception {
        Signer signer = new Signer("AKIAVERIFIED", "secret");
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // VerifyEmailIdentity prints the verification link to System.out, so output is captured
        // for the "open <url>" line and restored in finally even if the call throws.
        System.setOut(new PrintStream(printed, true));
        try {
            new VerifyEmailIdentity(signer, "sender@example.com").call();
        } finally {
            System.setOut(console);
        }
        Matcher link = Pattern.compile("open (\\S+)").matcher(printed.toString());
        assertTrue(link.find(), printed.toString());
        // Opening the printed link is what marks the sender as verified.
        new URL(link.group(1)).openStream().close();

        // CMClearRecipients drops the first address. A comma-separated argument adds two
        // recipients and a single one adds a third. The second QUEUE fails because a successful
        // queue empties the list.
        String output = withCredentials("AKIAVERIFIED", "CMAddRecipient(\"cleared@example.com\")", "CMClearRecipients",
            "CMAddRecipient(\"a@example.com, b@example.com\")", "CMAddRecipient(\"c@example.com\")",
            "CMSetCustomUnsubscribeLink(\"https://example.com/leave\")", QUEUE, QUEUE);
        assertTrue(output.contains(QUEUE + "\n(no result)\n> " + QUEUE + "\nError 1: You must add one or more recipients"), output);

        String queueUrl = new GetQueueUrl(signer, true, "CloudMail_EmailsToSend").call();
        List<String> recipients = new ArrayList<>();
        // The assertions below need this receive to return all three messages, one per recipient,
        // each with a single address in "recipients".
        for (Message message : new ReceiveMessage(signer, true, queueUrl, 1).call()) {
            Map<?, ?> body = new ObjectMapper().readValue(message.getBody(), Map.class);
            assertEquals("Hello", body.get("subject"));
            assertEquals("Sender <sender@example.com>", body.get("from"));
            assertEquals("spring", body.get("campaign"));
            assertEquals("<p>Hi</p>", body.get("html"));
            assertEquals("https://example.com/leave", body.get("customUnsubscribeLink"));
            recipients.add((String) body.get("recipients"));
        }
        // Messages arrive in no set order, so the recipients are sorted in natural order before
        // comparing.
        recipients.sort(null);
        assertEquals(List.of("a@example.com", "b@example.com", "c@example.com"), recipients);
    }
}
