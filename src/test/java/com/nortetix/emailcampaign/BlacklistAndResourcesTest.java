/*
 * Exercises the blacklist, unsubscribe-template and resource functions by running them through the
 * host, with the plug-in's AWS requests going to the local server that WithAwsStandIn starts. Each
 * test then checks what was stored directly. SimpleDB items are read with GetAttributesRequest,
 * and S3 objects are read with a plain GET to the same endpoint. The plug-in and these direct
 * reads use the same access key, so they see the same account's data.
 */
package com.nortetix.emailcampaign;

import com.nortetix.aws.Signer;
import com.nortetix.aws.simpledb.GetAttributesRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import stubs.WithAwsStandIn;

import static com.nortetix.fmkit.PluginStartTest.runHost;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BlacklistAndResourcesTest extends WithAwsStandIn {
    /**
     * Its access key must match the one withCredentials passes to CMSetAmazonCredentials, because
     * the server derives the account from the access key; with another key, item() would read an
     * empty account.
     */
    private static final Signer SIGNER = new Signer("AKIARESOURCES", "secret");

    /** The calls after CMSetAmazonCredentials; the output of each call, by call. */
    private static String[] withCredentials(String... calls) throws Exception {
        List<String> lines = new ArrayList<>(List.of("CMSetAmazonCredentials(\"AKIARESOURCES\", \"secret\")"));
        lines.addAll(List.of(calls));
        String output = runPlugin(lines.toArray(String[]::new));
        // The host echoes each call as "> call" followed by its output. Cutting at the first
        // call's echo and skipping the three characters "\n> " drops the credentials line.
        // Splitting on "\n> " then gives one element per call, "call\nresult...", so element i's
        // second line is call i's result. calls must be non-empty, and its first echo must occur
        // in the output.
        return output.substring(output.indexOf("\n> " + calls[0]) + 3).split("\n> ");
    }

    private static Optional<? extends Map<String, List<String>>> item(String domain, String name) throws Exception {
        // The removal check relies on an absent item coming back as an empty Optional.
        return new GetAttributesRequest(SIGNER, true, domain, name, true).call();
    }

    /** GET of a public S3 URL, sent to the stand-in: status and body. */
    private static String fetch(String s3Url) throws Exception {
        // Only getFile (path plus query) of the given URL is kept and appended to the local
        // endpoint. A path-style S3 URL of the form host/bucket/key therefore reaches the local
        // server unsigned, where it is routed to S3.
        HttpURLConnection connection = (HttpURLConnection) new URL(aws.getEndpoint() + new URL(s3Url).getFile()).openConnection();
        int status = connection.getResponseCode();
        // For a status of 300 or more, getInputStream would throw, so the error stream's body is
        // read instead, such as the NoSuchKey XML of a 404.
        return status + " " + new String((status < 300 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes(),
            StandardCharsets.UTF_8);
    }

    @Test
    void blacklistEntriesAreAddedAndRemovedOnlyWithCredentials() throws Exception {
        // The call runs with no endpoint setting and no credentials, so it must fail on the
        // credentials check before any request is made.
        String output = runHost(List.of("-Djava.awt.headless=true"), "CMAddToBlacklist(\"early@example.com\", date(2026-12-01), \"x\")");
        assertTrue(output.contains("Error 1: You must set Amazon credentials before using this function\n"), output);

        withCredentials("CMAddToBlacklist(\"bad1@example.com\", date(2026-12-01), \"spring\")",
            "CMAddToBlacklist(\"bad2@example.com\", date(2026-12-02), \"winter\")", "CMRemoveFromBlackList(\"bad1@example.com\")");
        // bad1 was added and then removed in the same run, so its item must be gone.
        assertEquals(Optional.empty(), item("EmailBlacklist", "bad1@example.com"));
        Map<String, List<String>> bad2 = item("EmailBlacklist", "bad2@example.com").orElseThrow();
        // The date argument is stored as month/day/year text, and the third argument is stored
        // under the attribute name campaign.
        assertEquals(List.of("12/02/2026"), bad2.get("date"));
        assertEquals(List.of("winter"), bad2.get("campaign"));
    }

    @Test
    void unsubscribeTemplatesGoToTheCampaignBucketRecordedInTheSettings() throws Exception {
        String[] calls = withCredentials("CMSetUnsubscribeTemplates(\"<p>Confirm [email]</p>\", \"<p>Done</p>\")");
        // "(no result)" is what the host prints for a call that returns nothing.
        assertEquals("(no result)", calls[0].split("\n")[1]);
        // The test does not choose the bucket; it finds it in the settings item's
        // cloudMailBucketName attribute, first value.
        String bucket = item("CloudMail_Settings", "settings").orElseThrow().get("cloudMailBucketName").get(0);
        assertEquals("200 <p>Confirm [email]</p>", fetch("https://s3.amazonaws.com/" + bucket + "/CloudMail/templates/unsubscribeConfirm"));
        assertEquals("200 <p>Done</p>", fetch("https://s3.amazonaws.com/" + bucket + "/CloudMail/templates/unsubscribed"));
    }

    @Test
    void resourcesAreUploadedFromPathsAndContainersAndDeleted(@TempDir Path dir) throws Exception {
        Path logo = Files.writeString(dir.resolve("logo.png"), "logo bytes");
        // The same file is uploaded once by a text path and once by a file(...) container
        // reference. The asserts below show a name without an extension ("header") gaining the
        // source's ".png", while "banner.png" is kept as given.
        String[] calls = withCredentials("CMUploadResource(\"" + logo + "\", \"header\")",
            "CMUploadResource(file(" + logo + "), \"banner.png\")");
        String fromPath = calls[0].split("\n")[1];
        String fromContainer = calls[1].split("\n")[1];
        assertTrue(fromPath.endsWith("/CloudMail/header.png"), fromPath);
        assertTrue(fromContainer.endsWith("/CloudMail/banner.png"), fromContainer);
        assertEquals("200 logo bytes", fetch(fromPath));
        assertEquals("200 logo bytes", fetch(fromContainer));

        withCredentials("CMDeleteResource(\"" + fromPath + "\")");
        // Deleting by the returned URL removes only that object; the second upload, with the same
        // bytes, stays readable.
        assertTrue(fetch(fromPath).startsWith("404 <Error><Code>NoSuchKey</Code>"));
        assertEquals("200 logo bytes", fetch(fromContainer));
    }
}
