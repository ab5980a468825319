package com.nortetix.emailplugin;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PartExtractorTest {

    @Test
    void mainListsTheAttachmentsOfAMessageFile(@TempDir Path dir) throws Exception {
        Path message = dir.resolve("two.eml");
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
        Handler handler = new Handler() {
            public void publish(LogRecord record) { logged.add(record.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        logger.addHandler(handler);
        try {
            PartExtractor.main(new String[] {message.toString()});
        } finally {
            logger.removeHandler(handler);
        }
        assertEquals(List.of("Got attachments: notes.txt\ndata.bin"), logged);
    }
}
