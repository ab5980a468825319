/*
 * Walks a MIME message recursively, sorting text bodies into plain-text and HTML accumulators and
 * sending other content to attachment handling, which writes it to a download directory or, with
 * no directory, records only its name. extract branches on the Java type that getContent returns:
 * strings become text or attachments depending on the disposition, multiparts and nested body
 * parts recurse, and streams and encapsulated messages become attachments. When getContent yields
 * null or an empty string, the raw part is serialized and re-read by readContentFromStream, which
 * keeps everything after the first blank line. The plain text, HTML, attachment list and counter
 * stay on the instance between calls, so a second extract adds to the first one's results. The
 * accessors for paths, inline attachments and content IDs read that state, and the inline checks
 * compare content IDs against the collected HTML, so they belong after extract has finished.
 */
package com.nortetix.emailplugin;

import com.nortetix.fm.FMFileUtils;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.io.IOUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

/**
 * Extracts the MIME parts from an email.  MIME parts can be plain text, rich text, or attachments.
 */
public class PartExtractor {
    private final static Logger log = Logger.getLogger(PartExtractor.class.getName());

    /**
     * A null directory turns downloading off; attachments are then recorded by file name only.
     */
    private final File downloadDir;
    private String            plainText;
    /**
     * Numbers the names made up for attachments that have none, so they read attachment1.unknown,
     * attachment2.unknown and so on; it only grows on that path.
     */
    private int attachmentCount;
    /**
     * Set by the two-argument extract and read line by line in readContentFromStream; it stays set
     * for later calls on the same instance.
     */
    private boolean altDecoding;
    /**
     * Holds the most recent non-plain text body; each such part overwrites it.
     */
    private String richText;

    /**
     * Concatenation of every text part whose type contains "html", in the order met;
     * isInlineAttachment searches it for content IDs.
     */
    private String html;

    /**
     * Attachments in the order they are found; every path and content-ID accessor iterates this
     * list.
     */
    private final List<AttachmentInfo> attachmentInfos = new LinkedList<AttachmentInfo>();
    /**
     * Fixed at true, so repeated text/plain parts are joined with a blank line and repeated HTML
     * parts are appended directly.
     */
    private final boolean concatenateMultiplePlaintextParts = true;
    private final boolean concatenateMultipleHtmlParts = true;

    /**
     * A null directory skips all setup; otherwise the directory is created if missing, and a
     * failed mkdirs ends construction with a RuntimeException.
     */
    public PartExtractor(File downloadDir) {
        this.downloadDir = downloadDir;

        if(downloadDir != null) {

            if(!downloadDir.exists()) {
                boolean success = downloadDir.mkdirs();
                if(!success) {
                    throw new RuntimeException("Could not create temporary directory to download attachments to. Please ensure that the directory is writable: " + downloadDir);
                }
            }

            // clear out old and stale files in the attachment download directory
            downloadDir.listFiles(new FileFilter() {
                public boolean accept(File file) {

                    // Only regular files directly inside the directory are deleted; subdirectories
                    // and their contents stay, and a failed delete is only logged.
                    if(file.isFile()) {
                        log.log(Level.INFO, "Deleting old file " + file);
                        boolean deleted = file.delete();
                        if(!deleted) {
                            log.log(Level.WARNING, "Failed to delete file at path: " + file);
                        }
                    }
                    // Returning false keeps every entry out of the listFiles result, which is
                    // discarded anyway; the filter is used only for its deleting side effect.
                    return false;
                }
            });
        }
    }

    /**
     * Reads the "alternateDecoding" entry from the map, with false as the fallback, and stores it
     * on the instance before running the normal extraction.
     */
    public void extract(MimePart part, Map<String,String> p) throws InterruptedException, MessagingException, IOException {
        altDecoding = PluginUtils.booleanForString(p.get("alternateDecoding"), false);
        if (altDecoding) {
            log.log(Level.INFO, "Successfully set flag to use alternate decoding process");
        }
        extract(part);
    }

    public void extract(MimePart part) throws MessagingException, IOException, InterruptedException {

        String contentType;
        try {
            contentType = part.getContentType();
        } catch(MessagingException e) {
            // Only the "unable to load bodystructure" failure is recovered; any other
            // MessagingException from getContentType propagates unchanged.
            if((e.getMessage() != null && e.getMessage().toLowerCase().contains("unable to load bodystructure")) ) {

                log.log(Level.WARNING, "Error while loading message.  Will attempt to reconstruct message locally.  This could cause issues when trying to set flags or move this message on the server.  Error message: " + e.getMessage(), e);

                // The copy constructor pulls the whole message into a local MimeMessage, which is
                // then extracted in place of the original.
                MimeMessage msgDownloaded = new MimeMessage( ((MimeMessage) part));

                extract(msgDownloaded);
                return;
            } else {
                throw e;
            }
        }
        // firstHeader gives null when the header is absent, so the disposition checks below treat
        // that as not an attachment.
        String contentDisposition = firstHeader(part.getHeader("content-disposition"));

        if (contentType != null) {
            // Lower-casing with Locale.US makes the prefix and substring checks below independent
            // of the default locale.
            contentType = contentType.toLowerCase(Locale.US);
        }

        Object content;

        // The size is used only in log text and to bound the debug byte buffer below.
        int size = part.getSize();

        try {
            content = part.getContent();
        } catch (OutOfMemoryError e) {
            log.log(Level.SEVERE, "Ran out of memory trying to get content of type " + contentType
                    + " and size " + size + " for message ");
            throw e;

        } catch (UnsupportedEncodingException e) {
            // Builds one diagnostic report from the headers, and for a whole message its subject,
            // sender and date; any failure while gathering it is appended to the report instead of
            // being thrown.
            StringBuilder debugInfo = new StringBuilder();
            debugInfo.append("UnsupportedEncodingException while processing email part:\n");
            debugInfo.append("Content-Type: ").append(contentType).append("\n");
            debugInfo.append("Content-Disposition: ").append(contentDisposition).append("\n");
            debugInfo.append("Size: ").append(size).append(" bytes\n");
            
            // Try to get additional debugging info
            try {
                String[] encodingHeaders = part.getHeader("Content-Transfer-Encoding");
                String[] charsetHeaders = part.getHeader("Content-Type");
                debugInfo.append("Content-Transfer-Encoding: ").append(Arrays.toString(encodingHeaders)).append("\n");
                debugInfo.append("Full Content-Type Header: ").append(Arrays.toString(charsetHeaders)).append("\n");
                
                // Try to get a subject or other identifying info
                if (part instanceof MimeMessage) {
                    MimeMessage message = (MimeMessage) part;
                    debugInfo.append("Subject: ").append(message.getSubject()).append("\n");
                    debugInfo.append("From: ").append(Arrays.toString(message.getFrom())).append("\n");
                    debugInfo.append("Date: ").append(message.getSentDate()).append("\n");
                }
                
                // Try to capture some raw bytes
                try (InputStream is = part.getInputStream()) {
                    // A single read of at most 1024 bytes; bytesRead may be fewer, and bytesToHex
                    // prints only that many bytes.
                    byte[] rawBytes = new byte[Math.min(size, 1024)]; // first 1KB max
                    int bytesRead = is.read(rawBytes);
                    debugInfo.append("First ").append(bytesRead).append(" bytes (hex): ")
                             .append(bytesToHex(rawBytes, bytesRead)).append("\n");
                }
            } catch (Exception ex) {
                debugInfo.append("Error getting additional debug info: ").append(ex.getMessage()).append("\n");
            }
            
            log.log(Level.WARNING, debugInfo.toString(), e);

            // Only text/plain parts recover from this error; their content is set to null so the
            // raw-stream fallback below reads them.
            if (contentType == null || !contentType.toLowerCase().startsWith("text/plain")) {
                throw e;
            }
            log.log(Level.WARNING,
                    "Caught UnsupportedEncodingException while trying to read part contents.  This can happen "
                    + "with text/plain messages.  Will attempt to read in as text/plain.", e);
            content = null;
        }


        // no content was returned, so read the raw part and take its body directly
        if(content == null || "".equals(content)) {
            // writeTo serializes headers and encoded body together, and readContentFromStream
            // skips past the first blank line to reach the body. getEncoding returns the transfer
            // encoding, which that method also tries as a charset name before falling back to the
            // default charset.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            part.writeTo(stream);

            content = readContentFromStream(new ByteArrayInputStream(stream.toByteArray()), part.getEncoding(), contentType);
        }

        if (content instanceof String) {

            // A disposition containing "attachment" anywhere, in any case, sends even text bodies
            // to attachment handling.
            if (contentDisposition != null
                && contentDisposition.toLowerCase().contains("attachment")) {
                String fileName = part.getFileName();
               handleAttachment(part, content, contentType, fileName);

            } else {
                // Plain-text parts are joined with a blank line: parts "Hi" and "Bye" give
                // "Hi\n\nBye".
                if(contentType != null && contentType.toLowerCase().startsWith("text/plain")) {
                    if(concatenateMultiplePlaintextParts) {
                        if(plainText == null) {
                            plainText = (String) content;
                        } else {
                            plainText = (plainText + "\n\n" + content);
                        }
                    } else {
                        plainText = (String) content;
                    }
                } else {
                    // Any other string type, such as text/html or text/enriched, lands in
                    // richText; only types containing "html" also reach html.
                    richText = (String) content;

                    if(contentType != null && contentType.contains("html")) {
                        if(!concatenateMultipleHtmlParts) {
                            html = richText;
                        } else {
                            if(html == null) {
                                html = richText;
                            } else {
                                html = html + richText;
                            }
                        }
                    }
                }
            }
        } else if (content instanceof MimeMultipart) {
            BodyPart eachPart;
            MimeMultipart mmp = (MimeMultipart) content;
            // Children are processed in order, so text and HTML accumulate in document order; the
            // first child that fails is logged and its exception ends the loop and the whole
            // extraction.
            for (int i = 0; i < mmp.getCount(); i++) {
                eachPart = mmp.getBodyPart(i);
                try {
                    extract((MimePart)eachPart);
                } catch(Exception e) {
                    log.log(Level.WARNING, "Could not extract message part for " + eachPart + ": " + e);
                    throw e;
                }
            }

        } else if (content instanceof MimeBodyPart) {

            // A nested body part is processed by the same method, so its text and attachments join
            // this instance's state.
            extract((MimeBodyPart) content);
        } else if (content instanceof InputStream) {
            // Stream content is treated as an attachment whatever its disposition says.
            String fileName = part.getFileName();
            handleAttachment(part, content, contentType, fileName);
        } else {
            // Other objects become attachments when the disposition says so; otherwise an
            // encapsulated message gets a fixed name, and anything else is only logged and
            // dropped.
            if (contentDisposition != null &&
                contentDisposition.toLowerCase().contains("attachment")) {
                String fileName = part.getFileName();
                handleAttachment(part, content, contentType, fileName);
            } else if (content instanceof MimeMessage) {

                // so we don't get extra attachment_N extensions appended
                String fileName = "encapsulated_message.eml";

                handleAttachment(part, content, contentType, fileName);
            } else {
                log.log(Level.WARNING, "Unknown content type: " + content + " (" + content.getClass().getName() + ")");
            }
        }
    }


    /**
     * Two lowercase hex digits per byte, negative bytes printed unsigned, with a space after every
     * second byte: 0x48, 0x69, 0x21 with length 3 give "4869 21". A length of zero or less gives
     * an empty string.
     */
    private static String bytesToHex(byte[] bytes, int length) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < length; i++) {
            hex.append(String.format("%02x", bytes[i]));
            if (i % 2 == 1) hex.append(" ");
        }
        return hex.toString();
    }
    // read the content of a part from an input stream
    private String readContentFromStream(InputStream in, String enc, String mimeType) throws IOException {

        BufferedReader r;

        // Without an encoding name, or when the name is not a supported charset, the reader uses
        // the platform default charset.
        if (enc == null) {
            r = new BufferedReader(new InputStreamReader(in));
        } else {
            try {
                r = new BufferedReader(new InputStreamReader(in, enc));
            } catch (UnsupportedEncodingException e) {
                log.log(Level.INFO, e + ", falling back to default encoding for mime type " + mimeType);
                r = new BufferedReader(new InputStreamReader(in));
            }
        }
        String line;

        boolean restIsContent = false;

        StringBuilder content = new StringBuilder();

        // everything after the first empty line is the body, its own empty lines included
        while ((line = r.readLine()) != null) {
            // The first empty line separates headers from body and is itself dropped; empty lines
            // after it are kept.
            if (!restIsContent && line.isEmpty()) {
                restIsContent = true;
                continue;
            }
            if (restIsContent) {
                // Each line keeps its line break, except a quoted-printable soft line break.
                String lineBreak = "\n";
                if (altDecoding) {
                    // Only soft line breaks (a trailing "=") and "=3D" are undone here; other =XX
                    // escapes stay as they are. A part without a transfer encoding is read as it is.
                    if ("quoted-printable".equalsIgnoreCase(enc)) {
                        // A trailing "=" is a soft break, so "abc=" followed by "def" becomes
                        // "abcdef"; "a=3Db" becomes "a=b".
                        if (line.endsWith("=")) {
                            line = line.substring(0, line.length() - 1);
                            lineBreak = "";
                        }
                        if (line.contains("=3D")) {
                            line = line.replace("=3D", "=");
                        }
                    }
                    // Each base64 line is decoded on its own and turned into text with the
                    // platform default charset; the decoded text holds its own line breaks.
                    if ("base64".equalsIgnoreCase(enc)) {
                        try {
                            // Each base64 line is decoded on its own and appended with no line
                            // break added.
                            line = new String(Base64.getMimeDecoder().decode(line));
                        } catch (ArrayIndexOutOfBoundsException e) {
                            line = new String(Base64.getMimeDecoder().decode(line), 0, line.length() * 2);
                            line = line.trim();
                        }
                        content.append(line);
                    } else {
                        content.append(line).append(lineBreak);
                    }
                } else {
                    // Without alternate decoding the body stays in its transfer encoding, with
                    // every line ending in "\n".
                    content.append(line).append(lineBreak);
                }
            }
        }
        return content.toString();
    }

    /**
     * Returns only the first value of a repeated header, and null for a missing or empty array.
     */
    private String firstHeader(String[] header) {
        return header == null || header.length == 0 ? null : header[0];
    }

    private void handleAttachment(MimePart part,
                                  Object content, String contentType,
                                  String fileName) throws MessagingException, InterruptedException, IOException {
        // Parts whose type contains "applefile" are skipped entirely and never appear in the
        // attachment list.
        if (contentType != null && contentType.toLowerCase().contains("applefile")) {
            return;
        }
        if (fileName == null || fileName.isEmpty()) {

            // Falls back to the name parameter of the raw Content-Type header line, taking
            // everything after "name=". For 'Content-Type: image/png; name="a.png"' this gives
            // "\"a.png\"", whose quotes cleanupFilename later removes.
            Enumeration<String> enumeration = part.getAllHeaderLines();
            while(enumeration.hasMoreElements()) {
                String eachHeaderLine = enumeration.nextElement();

                if(eachHeaderLine == null) {
                    continue;
                }
                if(eachHeaderLine.toLowerCase().startsWith("content-type")) {

                    int index = eachHeaderLine.indexOf("name=");
                    if(index != -1) {
                        final String after = eachHeaderLine.substring(index + "name=".length());
                        fileName = MimeUtility.decodeText(after);
                        break;
                    }
                }
            }

            // With no name found anywhere, a numbered name is made, such as attachment1.unknown
            // for the first one.
            if(fileName == null || fileName.isEmpty()) {
                String suffix = "unknown";
                fileName = "attachment" + ++attachmentCount + "." + suffix;
            }
        }

        // decode MIME-encoded filenames
        if(fileName.startsWith("=?")) {
            // Names in MIME encoded-word form, starting with "=?", are decoded; if the charset is
            // unsupported, the raw name is kept and the failure logged.
            try {
                fileName = MimeUtility.decodeText(fileName);
            } catch (UnsupportedEncodingException e) {
                log.log(Level.WARNING, "Unable to decode text for " + fileName, e);
            }
        }

        // Removing "/" and "\" keeps the name from adding directory levels under downloadDir.
        fileName = cleanupFilename(fileName);

        // Cancellation is checked before any file is written, so a cancelled run leaves no partial
        // file for this attachment.
        if (isCancelled()) {
            throw new InterruptedException("Cancelled");
        }


        // With a download directory, the content is written to disk and the converted path is
        // stored; without one, the cleaned file name itself fills the path slot, so the path
        // accessors list names.
        if(downloadAttachmentsEnabled()) {
            File f = new File(downloadDir, fileName);
            f = IOUtils.ensureUniqueFilename(f, true);

            // The written file is marked for deletion when the JVM exits normally.
            f.deleteOnExit();
            log.log(Level.INFO, "Downloading attachment to " + f);
            final FileOutputStream out = new FileOutputStream(f);

            try {
                // Streams are copied in 1024-byte chunks, strings are written as UTF-8 and
                // messages are serialized; any other content type leaves the file empty.
                if (content instanceof InputStream) {
                    IOUtils.writeInputToOutput((InputStream) content, out, 1024);
                } else if (content instanceof String) {
                    out.write(String.valueOf(content).getBytes(StandardCharsets.UTF_8));
                } else if (content instanceof MimeMessage) {
                    MimeMessage msg = (MimeMessage) content;
                    msg.writeTo(out);
                }
            } finally {
                IOUtils.closeQuietly(out);
            }

            // The stored and logged path is the converted form returned by FMFileUtils, not the
            // plain file path.
            String fmPath = FMFileUtils.convertToFileMaker(f);

            log.log(Level.INFO, "Attachment is available at " + fmPath);

            attachmentInfos.add(new AttachmentInfo(part, f, fmPath));
        } else {
            // this just adds the file name to the list of attachment infos without actually doing any
            // work to download the attachment
            attachmentInfos.add(new AttachmentInfo(part, null, fileName));
        }
    }

    /**
     * Returns the internal list itself, so callers see later additions and can change it.
     */
    public List<AttachmentInfo> getAttachmentInfos() {
        return attachmentInfos;
    }

    /**
     * Always false here; a subclass can override it to stop handleAttachment with an
     * InterruptedException.
     */
    protected boolean isCancelled() {
        return false;
    }


    // strip characters that are not safe in file names
    static String cleanupFilename(String fileName) {
        // Removes < > / \ : * ? | and double quotes, so 'a:b?.txt' becomes 'ab.txt'; null passes
        // through as null.
        return fileName == null ? null : fileName.replaceAll("[<>/\\\\:*?|\"]", "");
    }

    public boolean downloadAttachmentsEnabled() {
        return downloadDir != null;
    }

    /**
     * Paths of all attachments, newline-separated in the order found; an empty string when there
     * are none.
     */
    public String getAttachmentUrls() {
        StringBuilder result = new StringBuilder();
        for(AttachmentInfo eachAtt : attachmentInfos) {
            if(!result.isEmpty()) {
                result.append("\n");
            }
            result.append(eachAtt.getFmPath());
        }
        return result.toString();
    }


    /**
     * With downloading on, attachments whose content ID appears in the HTML are left out; without
     * it, every entry is listed.
     */
    public String getAttachmentUrlsExcludingInlineDownloadedAttachments() {
        if(downloadAttachmentsEnabled()) {
            StringBuilder result = new StringBuilder();
            for(AttachmentInfo eachAtt : attachmentInfos) {
                if(!isInlineAttachment(eachAtt)) {
                    if(!result.isEmpty()) {
                        result.append("\n");
                    }
                    result.append(eachAtt.getFmPath());
                }
            }
            return result.toString();
        }
        return getAttachmentUrls();
    }

    /**
     * A part with no content ID makes the strip return null and contains throw, which is caught
     * and reported as not inline; with no HTML collected, the result is false.
     */
    public boolean isInlineAttachment(AttachmentInfo eachAtt) {
        try {
            String contentID = stripAngledBrackets(eachAtt.getPart().getContentID());
            return html != null && html.contains(contentID);
        } catch (Exception e) {
            log.log(Level.WARNING, "Unable to determine whether " + eachAtt + " is an inline attachment");
            return false;
        }
    }

    /**
     * With downloading on, lists only attachments referenced from the HTML; without it, this
     * returns the same list as getAttachmentUrls.
     */
    public String getInlineAttachments() {
        if(downloadAttachmentsEnabled()) {
            StringBuilder result = new StringBuilder();
            for(AttachmentInfo eachAtt : attachmentInfos) {
                if(isInlineAttachment(eachAtt)) {
                    if(!result.isEmpty()) {
                        result.append("\n");
                    }
                    result.append(eachAtt.getFmPath());
                }
            }
            return result.toString();
        }
        return getAttachmentUrls();
    }

    /**
     * Drops the first and last characters when the ID is at least three characters long and starts
     * with '<': "<a@b>" gives "a@b", while "<>" is returned unchanged.
     */
    private String stripAngledBrackets(String contentID) {
        if(contentID != null) {
            if(contentID.length() >= 3 && contentID.charAt(0) == '<') {
                return contentID.substring(1, contentID.length() - 1);
            }
        }
        return contentID;
    }

    public String getPlainText() {
        return plainText;
    }

    /**
     * Parses a raw message file with the default session and logs the attachment names; the null
     * directory means nothing is written to disk. With no argument it logs usage and exits with
     * status 0.
     */
    public static void main(String[] args) throws IOException, MessagingException, InterruptedException {
        if(args.length == 0) {
            log.severe("Usage: PartExtractor /path/to/email/data");
            System.exit(0);
        }

        String path = args[0];
        MimeMessage mimeMessage = new MimeMessage(Session.getDefaultInstance(System.getProperties()), new FileInputStream(path));

        PartExtractor partExtractor = new PartExtractor(null);
        partExtractor.extract(mimeMessage);

        String attachmentUrls = partExtractor.getAttachmentUrls();

        log.info ("Got attachments: " + attachmentUrls);
    }

    public String getHtml() {
        return html;
    }

    /**
     * Content IDs joined with carriage returns, with an empty entry for an attachment that has
     * none, so positions match attachmentInfos: IDs "<a>", none, "<c>" give "<a>\r\r<c>".
     */
    public String getAttachmentContentIds() throws MessagingException {
        StringBuilder result = new StringBuilder();
        for(AttachmentInfo eachAttInfo : attachmentInfos) {
            if(!result.isEmpty()) {
                result.append("\r");
            }
            final String contentID = eachAttInfo.getPart().getContentID();
            result.append(contentID == null ? "" : contentID);
        }
        return result.toString();
    }

    /**
     * Shows the attachment content IDs, and falls back to the default Object text when reading
     * them fails.
     */
    @Override
    public String toString() {
        try {
            return getAttachmentContentIds();
        } catch (MessagingException e) {
            String s = super.toString();

            log.log(Level.WARNING, "Could not get attachment content ids for " + s, e);


            return s;
        }
    }

    /**
     * Accepts the ID bare or in angle brackets, ignoring case, so "img1" matches "<IMG1>"; returns
     * the first match in list order, or null.
     */
    public AttachmentInfo getAttachmentInfoByContentId(String cid) throws MessagingException {
        String cidWithBrackets = "<" + cid + ">";
        for(AttachmentInfo eachAttInfo : attachmentInfos) {
            final String contentID = eachAttInfo.getPart().getContentID();
            if(contentID != null && (contentID.equalsIgnoreCase(cid) ||
               contentID.equalsIgnoreCase(cidWithBrackets))) {
                return eachAttInfo;
            }
        }
        return null;
    }

    /**
     * Deletes the download directory recursively; an IOException is logged rather than thrown.
     */
    public void clearDownloadDirectory() {
        try {
            IOUtils.deleteRecursiveJava8(downloadDir);
        } catch (IOException e) {
            log.warning("Could not delete attachment download directory at: " + downloadDir.getAbsolutePath() + " : Error: " + e.getMessage());
        }
    }
}
