/*
 * Tests PartExtractor on whole message files and on single MIME parts. main is run on a file and
 * its java.util.logging output is captured. extract is called directly on a raw text part, with
 * and without the alternateDecoding option, and on a part whose content is another part. The
 * results are read back through getPlainText and getAttachmentUrls.
 */
package com.nortetix.emailplugin;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.mail.internet.MimeBodyPart;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PartExtractorTest {

    @Test
    void mainListsTheAttachmentsOfAMessageFile(@TempDir Path dir) throws Exception {
        Path message = dir.resolve("two.eml");
        // Lines end in CRLF as in a real message. The first part has no Content-Disposition and is
        // body text; only the two parts with filenames are attachments, and the second of them is
        // base64 encoded.
        Files.writeString(message, String.join("\r\n",
            "From: a@example.com", "Subject: two attachments", "MIME-Version: 1.0",
            "Content-Type: multipart/mixed; boundary=\"XX\"", "",
            "--XX", "Content-Type: text/plain", "", "Hello.",
            "--XX", "Content-Type: text/plain", "Content-Disposition: attachment; filename=\"notes.txt\"", "", "notes",
            "--XX", "Content-Type: application/octet-stream", "Content-Disposition: attachment; filename=\"data.bin\"",
            "Content-Transfer-Encoding: base64", "", "AAECAwQ=",
            "--XX--", ""));

        List<String> logged = new ArrayList<>();
        Logger logger = Logger.getLogger(PartExtractor.class.getName());
        // The handler records only the message text of each log record from the logger named after
        // PartExtractor.
        Handler handler = new Handler() {
            public void publish(LogRecord record) { logged.add(record.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        logger.addHandler(handler);
        try {
            PartExtractor.main(new String[] {message.toString()});
        } finally {
            // The handler is removed in finally so it does not keep collecting in later tests.
            logger.removeHandler(handler);
        }
        // Exactly one record is logged, with the attachment names joined by "\n" in message order.
        assertEquals(List.of("Got attachments: notes.txt\ndata.bin"), logged);
    }

    @Test
    void partsReadRawKeepTheirLinesAndAPartHoldingAPartIsExtracted() throws Exception {
        // Java knows no such charset, so the text is read from the raw part.
        byte[] raw = String.join("\r\n", "Content-Type: text/plain; charset=x-unknown", "", "line one", "", "line three", "")
            .getBytes(StandardCharsets.US_ASCII);
        PartExtractor plain = new PartExtractor(null);
        plain.extract(new MimeBodyPart(new ByteArrayInputStream(raw)));
        // CRLF becomes "\n", the empty line is kept, and so is the final line break.
        assertEquals("line one\n\nline three\n", plain.getPlainText());
        PartExtractor alternate = new PartExtractor(null);
        alternate.extract(new MimeBodyPart(new ByteArrayInputStream(raw)), Map.of("alternateDecoding", "true"));
        assertEquals("line one\n\nline three\n", alternate.getPlainText());

        MimeBodyPart attachment = new MimeBodyPart();
        attachment.setText("notes");
        attachment.setFileName("notes.txt");
        attachment.setDisposition(MimeBodyPart.ATTACHMENT);
        MimeBodyPart holder = new MimeBodyPart();
        // The holder's content is itself a MimeBodyPart, so the attachment is only found if
        // extract descends into it.
        holder.setContent(attachment, "application/octet-stream");
        PartExtractor nested = new PartExtractor(null);
        nested.extract(holder);
        assertEquals("notes.txt", nested.getAttachmentUrls());
    }
}
