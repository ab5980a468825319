/*
 * Starts the plug-in's PipeChild the way FileMaker does, through FileMakerHost, and checks the
 * host's output. runHost is shared by the other tests. The tests check the startup lines, function
 * registration, the replies to lifecycle events, call results and the shutdown line. They also
 * check how a failed call is reported, both with and without error capture.
 */
package com.nortetix.fmkit;

import com.nortetix.deployment.DeploymentInfo;

import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import stubs.FileMakerHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the plug-in as FileMaker does: PipeChild started as a child process by the host stand-in.
 */
public class PluginStartTest {

    /** The host's output for these input lines, after the child exited with code 0. */
    public static String runHost(List<String> settings, String... lines) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        FileMakerHost host = new FileMakerHost(settings, new PrintStream(output, true, StandardCharsets.UTF_8));
        // The lines are fed to the host as one input text joined by "\n". Any test going through
        // runHost fails if the child exits with a code other than 0.
        assertEquals(0, host.run(new BufferedReader(new StringReader(String.join("\n", lines)))));
        return output.toString(StandardCharsets.UTF_8);
    }

    @Test
    void startsRegistersAnswersAndShutsDown() throws Exception {
        // Lifecycle events such as idle and guiToBack are mixed with function calls; each event is
        // answered with a line such as "idle: 0".
        String output = runHost(List.of("-Djava.awt.headless=true"), "idle", "CMVersion", "sessionEnded", "fileShutdown",
            "threadEnded", "guiToBack", "CMClearRecipients");
        assertTrue(output.contains("init: ok\n"), output);
        // "5..any parameters" means five required arguments plus any number of options.
        assertTrue(output.contains("Registered CMQueueMessage( htmlMessage; plainTextMessage; subject; fromAddress; "
            + "campaignName {; options...} ) [id 8, 5..any parameters]\n"), output);
        assertTrue(output.contains("idle: 0\n"), output);
        assertTrue(output.contains("guiToBack: 0\n"), output);
        assertTrue(output.contains("> CMVersion\n" + DeploymentInfo.getApplicationInstance().getVersion() + "\n"), output);
        assertTrue(output.contains("> CMClearRecipients\n(no result)\n"), output);
        // The shutdown line comes last, after all input lines have been handled.
        assertTrue(output.endsWith("shutdown: 0\n"), output);
    }

    @Test
    void aFailedCallLeavesItsMessageAsLastErrorAndAsksForTheDialogUnlessCaptured() throws Exception {
        String output = runHost(List.of("-Djava.awt.headless=true"), "CMAddRecipient(\"\")", "CMLastError",
            "CMSetErrorCapture(1)", "CMAddRecipient(\"\")");
        String message = "CMAddRecipient was called with an empty recipient.";
        // The first failure shows its message and asks for the error dialog, and CMLastError then
        // returns that message. After CMSetErrorCapture(1), the same failure prints Error 2 with
        // no dialog line; the next line is shutdown.
        assertTrue(output.contains("> CMAddRecipient(\"\")\nError 1: " + message + "\n(error dialog shown)\n"), output);
        assertTrue(output.contains("> CMLastError\n" + message + "\n"), output);
        assertTrue(output.contains("> CMAddRecipient(\"\")\nError 2: " + message + "\nshutdown: 0\n"), output);
    }
}
