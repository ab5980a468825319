/*
 * Runs the host through runHost to test licensing and problem reports. A license key that cannot
 * be verified leaves the plug-in in demo mode with its recipient limit. CMReportProblem sends a
 * report to a SupportServer whose URL is passed to the child through -Dcom.nortetix.support.url,
 * and the report arrives only when an email address is given.
 */
package com.nortetix.fmkit;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubs.SupportServer;

import static com.nortetix.fmkit.PluginStartTest.runHost;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicensingTest {

    @Test
    void aKeyThatCannotBeVerifiedIsRefusedAndDemoLimitsStay() throws Exception {
        List<String> lines = new ArrayList<>(List.of("CMRegister(\"ABCD-EFGH-1234\", \"Example Co\")"));
        // Eleven recipients is one over the demo limit of 10. The refusal comes at CMQueueMessage,
        // not at the eleventh CMAddRecipient.
        for (int i = 1; i <= 11; i++) {
            lines.add("CMAddRecipient(\"r" + i + "@example.com\")");
        }
        lines.add("CMQueueMessage(\"<p>Hi</p>\", \"Hi\", \"Hello\", \"sender@example.com\", \"spring\")");
        // No AWS credentials are set, yet the error is the demo limit, so that check comes before
        // the credentials check.
        String output = runHost(List.of("-Djava.awt.headless=true"), lines.toArray(String[]::new));
        assertTrue(output.contains("Error 1: The license key 'ABCD-EFGH-1234' could not be verified."), output);
        assertTrue(output.contains("> CMQueueMessage(\"<p>Hi</p>\", \"Hi\", \"Hello\", \"sender@example.com\", \"spring\")\n"
            + "Error 1: In demo mode, you are limited to 10 unique email recipients."), output);
    }

    @Test
    void problemReportsReachTheSupportServerAndNeedAnAddress() throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Port 0 lets the server take a free port, which getUrl reports; the reports it receives
        // are printed into received.
        SupportServer server = new SupportServer(0, new PrintStream(received, true, StandardCharsets.UTF_8));
        try {
            String output = runHost(List.of("-Djava.awt.headless=true", "-Dcom.nortetix.support.url=" + server.getUrl()),
                "CMReportProblem(\"me@example.com\", \"The send button does nothing\")", "CMReportProblem(\"\", \"No address\")");
            assertTrue(output.contains("> CMReportProblem(\"me@example.com\", \"The send button does nothing\")\n(no result)\n"), output);
            assertTrue(output.contains("> CMReportProblem(\"\", \"No address\")\nError 1: You must enter an email address\n"), output);
        } finally {
            server.stop();
        }
        String report = received.toString(StandardCharsets.UTF_8);
        assertTrue(report.contains("  email: me@example.com\n  description: The send button does nothing\n"), report);
        assertTrue(report.contains("  orderId: 0\n  licenseInfo: Demo mode"), report);
        // The report with an empty address was refused before sending, so nothing of it reaches
        // the server.
        assertFalse(report.contains("No address"), report);
    }
}
