/*
 * Tests CMNextResult and CMGetResultInfo, which read events queued on CloudMail_ToClient_<type>.
 * event() sends one message carrying every attribute, and results() runs the given calls after
 * CMSetAmazonCredentials. Each test uses its own access key and its own queue type, since queues
 * are shared across accounts. The checks cover reading to the end (1 for a row, 0 when empty),
 * deleting what was read, returning a redelivered message once, and picking up a type again after
 * it ran dry.
 */
package com.nortetix.emailcampaign;

import com.nortetix.aws.Signer;
import com.nortetix.aws.sqs.CreateQueue;
import com.nortetix.aws.sqs.GetQueueAttributes;
import com.nortetix.aws.sqs.SendMessage;
import com.nortetix.aws.sqs.SetQueueAttributes;

import org.junit.jupiter.api.Test;

import java.util.Date;
import java.util.List;
import java.util.Map;

import stubs.WithAwsStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The CloudMail server reports each event as a message on CloudMail_ToClient_&lt;type&gt;; these
 * tests put such messages there themselves.
 */
class ResultsTest extends WithAwsStandIn {

    /** An event with the attributes of every type of row. */
    private static void event(Signer signer, String queueUrl, int n) throws Exception {
        // The casts to Number pick the numeric overload for timestamp and date. The first test
        // expects new Date(1765900000000 + n) to be printed for timestamp; with n = 1 that is
        // 1765900000001.
        new SendMessage(signer, true, queueUrl, "event " + n).setMessageAttribute("email", "user" + n + "@example.com")
            .setMessageAttribute("timestamp", (Number) (1765900000000L + n)).setMessageAttribute("campaign", "spring")
            .setMessageAttribute("messageId", "m" + n).setMessageAttribute("ipAddress", "203.0.113." + n)
            .setMessageAttribute("browserInfo", "Firefox").setMessageAttribute("url", "https://example.com/p" + n)
            .setMessageAttribute("date", (Number) (1765900000000L + n)).setMessageAttribute("source", "news@example.com")
            .setMessageAttribute("destination", "user" + n + "@example.com").call();
    }

    /**
     * Unlike the helper in BlacklistAndResourcesTest, the result keeps the leading "> " of the
     * first call's echo, so asserts can match it with startsWith.
     */
    private static String results(String accessKey, String... calls) throws Exception {
        String[] lines = new String[calls.length + 1];
        lines[0] = "CMSetAmazonCredentials(\"" + accessKey + "\", \"secret\")";
        System.arraycopy(calls, 0, lines, 1, calls.length);
        String output = runPlugin(lines);
        return output.substring(output.indexOf("> " + calls[0]));
    }

    @Test
    void aQueueIsReadToItsEndRowByRowAndEmptied() throws Exception {
        Signer signer = new Signer("AKIARESULTS", "secret");
        // The queue is created before the plug-in runs, so the event is already waiting when
        // CMNextResult is first called.
        String queueUrl = new CreateQueue(signer, true, "CloudMail_ToClient_click").call();
        event(signer, queueUrl, 1);
        // "Click" and "click" both read the click queue, so the type name is matched regardless of
        // case. "nonsense" fails with the message of Enum.valueOf ("No enum constant"), which
        // shows the names map onto QueueType constants.
        String output = results("AKIARESULTS", "CMNextResult(\"Click\")", "CMGetResultInfo(\"email\")", "CMGetResultInfo(\"timestamp\")",
            "CMGetResultInfo(\"campaign\")", "CMGetResultInfo(\"messageid\")", "CMGetResultInfo(\"url\")", "CMNextResult(\"click\")",
            "CMNextResult(\"delivery\")", "CMNextResult(\"nonsense\")");
        // The second click read gives 0 because the only event was consumed. A type whose queue
        // this class never creates ("delivery") also reads as 0 rather than an error.
        assertTrue(output.startsWith("> CMNextResult(\"Click\")\n1\n> CMGetResultInfo(\"email\")\nuser1@example.com\n"
            + "> CMGetResultInfo(\"timestamp\")\n" + new Date(1765900000001L) + "\n> CMGetResultInfo(\"campaign\")\nspring\n"
            + "> CMGetResultInfo(\"messageid\")\nm1\n> CMGetResultInfo(\"url\")\nhttps://example.com/p1\n"
            + "> CMNextResult(\"click\")\n0\n> CMNextResult(\"delivery\")\n0\n> CMNextResult(\"nonsense\")\nError 1: No enum constant"), output);
        Map<String, String> attributes = new GetQueueAttributes(signer, true, queueUrl).call();
        // Both counts are zero after the run: the row that was read was deleted, not just hidden
        // for a visibility timeout.
        assertEquals("0", attributes.get("ApproximateNumberOfMessages"));
        assertEquals("0", attributes.get("ApproximateNumberOfMessagesNotVisible"));
    }

    @Test
    void aMessageDeliveredAgainIsReturnedOnce() throws Exception {
        Signer signer = new Signer("AKIADUPLICATES", "secret");
        // SQS queues of the stand-in are shared by its accounts, so this test uses the view queue.
        String queueUrl = new CreateQueue(signer, true, "CloudMail_ToClient_view").call();
        // With no visibility timeout, every receive delivers the messages again.
        new SetQueueAttributes(signer, true, queueUrl).setAttribute("VisibilityTimeout", "0").call();
        event(signer, queueUrl, 1);
        event(signer, queueUrl, 2);
        // Both events are delivered again on every receive, yet only two rows come back, then 0.
        // Each message is therefore returned once even when received repeatedly.
        String output = results("AKIADUPLICATES", "CMNextResult(\"view\")", "CMNextResult(\"view\")", "CMNextResult(\"view\")");
        assertTrue(output.startsWith("> CMNextResult(\"view\")\n1\n> CMNextResult(\"view\")\n1\n> CMNextResult(\"view\")\n0\n"), output);
    }

    @Test
    void switchingTypesDeletesWhatWasReadAndAFinishedTypeIsReadAgainLater() throws Exception {
        Signer signer = new Signer("AKIASWITCH", "secret");
        String unsubscribes = new CreateQueue(signer, true, "CloudMail_ToClient_unsubscribe").call();
        String bounces = new CreateQueue(signer, true, "CloudMail_ToClient_bounce").call();
        event(signer, unsubscribes, 1);
        event(signer, unsubscribes, 2);
        event(signer, bounces, 3);
        // The model in this JVM, so that a message can arrive between two calls.
        BulkEmailModel model = new BulkEmailModel();
        try {
            model.setAmazonCredentials("AKIASWITCH", "secret");
            // Reading one unsubscribe row and then asking for bounce switches types. The second
            // unsubscribe event stays unread.
            assertTrue(model.nextResult(QueueType.unsubscribe));
            assertTrue(model.nextResult(QueueType.bounce));
            // The bounce queue held only event 3, so the next read finds it empty.
            assertFalse(model.nextResult(QueueType.bounce));
            // The stopped collector's last receives wait one second; the new event comes after.
            Thread.sleep(1500);
            event(signer, bounces, 4);
            // A type that returned false is read again on the next call, so event 4, sent
            // afterwards, is found.
            assertTrue(model.nextResult(QueueType.bounce));
            assertEquals("m4", model.getResultInfo("messageid"));
            assertFalse(model.nextResult(QueueType.bounce));
        } finally {
            model.shutdown();
            // The two AWS credential properties are cleared so later tests in this JVM do not
            // start with them set.
            System.clearProperty("AWS_ACCESS_KEY");
            System.clearProperty("AWS_SECRET_ACCESS_KEY");
        }
        // The unsubscribe row read before the switch is deleted from its own queue.
        Map<String, String> attributes = new GetQueueAttributes(signer, true, unsubscribes).call();
        // Visible and in-flight counts are added because the unread unsubscribe may be hidden by a
        // collector's receive. A total of 1 means that of the two events, only the one read before
        // the switch was deleted.
        assertEquals(1, Integer.parseInt(attributes.get("ApproximateNumberOfMessages"))
            + Integer.parseInt(attributes.get("ApproximateNumberOfMessagesNotVisible")));
    }
}
