/*
 * Downloads an HTML page and turns it into a multipart/related MIME body that can be set on an
 * outgoing message. loadHtmlMessage rewrites quoted src and href values in the page. Links are
 * made absolute against the page URL. When embedding is requested, images and stylesheet links
 * become cid: references to inline parts attached after the HTML. The main method shows the order
 * of calls a caller needs: connect the model, build the body, create the message, set its content,
 * send, and disconnect in a finally block.
 */
package com.nortetix.emailplugin;

import com.nortetix.aws.exception.SESException;
import com.nortetix.core.FeedbackException;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

public class MessageFromUrl {

    private static final Logger log = Logger.getLogger(MessageFromUrl.class.getName());

    /**
     * The result holds the HTML and its attachments in this order: first an alternative of a fixed
     * plain-text line and the rewritten HTML, then one inline part per embedded resource in page
     * order. Each resource part wraps its URL in a DataHandler, which reads the URL's content when
     * the part's data is needed.
     */
    public MimeMultipart loadHtmlMessage(URL htmlUrl, boolean embedResources) throws IOException, MessagingException {
        String html = IOUtils.getUrlContents(htmlUrl.toString());
        //<a href="products/85/"><img src="product2.jpg" ...
        Pattern p = Pattern.compile("(<[^>]+src=\"|<[^>]+href=\")([^\"]+)(\")", Pattern.MULTILINE|Pattern.CASE_INSENSITIVE);
        // Group 1 is the tag text up to the opening quote and group 3 the closing quote, so
        // replacements of the form "$1...$3" change only the URL in group 2.
        Matcher m = p.matcher(html);
        // Sized ten percent above the page length because locations made absolute usually lengthen
        // the text.
        StringBuffer sb = new StringBuffer((int)(html.length() * 1.1));
        List<MimeBodyPart> resources = new LinkedList<>();
        while (m.find()) {
            String location = m.group(2);
            URL absoluteResourceUrl;
            try {
                absoluteResourceUrl = new URL(htmlUrl, location);
            } catch (MalformedURLException e) {
                // A link whose scheme URL does not know, such as tel:, is left unchanged.
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
                continue;
            }
            boolean didEmbed = false;
            // isEmbeddable receives the whole matched text, which starts at the tag's '<'.
            if (embedResources && isEmbeddable(m.group())) {

                try {
                    log.log(Level.INFO, "Fetching HTML page resource " + location + " from tag " + m.group());

                    // Content IDs count from 1 in page order, so the second embedded resource is
                    // "resource2"; a URL that appears twice is attached twice.
                    String contentId = "resource" + (resources.size()+1);
                    MimeBodyPart resourcePart = new MimeBodyPart();
                    resourcePart.setContentID("<"+contentId+">");
                    resourcePart.setDisposition("inline");
                    resourcePart.setDataHandler(new DataHandler(absoluteResourceUrl));

                    resources.add(resourcePart);
                    // The header value wraps the ID in angle brackets, but the cid: reference in
                    // the HTML uses it bare.
                    m.appendReplacement(sb, "$1cid:" + contentId + "$3");
                    didEmbed = true;
                } catch (Throwable e) {
                    // failing to get a resource should not break the whole message...
                    log.log(Level.WARNING, "Could not get content for message resource " + m.group());
                }
            }

            if (!didEmbed) {
                // quoteReplacement stops '$' or '\' in the URL from being read as group references
                // by appendReplacement.
                m.appendReplacement(sb, "$1" + Matcher.quoteReplacement(absoluteResourceUrl.toString()) + "$3");
            }
        }
        // Copies the text after the last match; without it the page would be cut off at the final
        // link.
        m.appendTail(sb);

        // The "related" subtype groups the HTML with the sibling inline parts that its cid:
        // references point to.
        MimeMultipart multipart = new MimeMultipart("related");

        MimeMultipart body = new MimeMultipart("alternative");

        MimeBodyPart plainTextPart = new MimeBodyPart();
        plainTextPart.setContent("This is a multipart message", "text/plain");
        body.addBodyPart(plainTextPart);
        MimeBodyPart htmlPart = new MimeBodyPart();
        htmlPart.setContent(sb.toString(), "text/html");
        body.addBodyPart(htmlPart);

        // The alternative multipart is wrapped in its own body part because a multipart holds only
        // body parts.
        MimeBodyPart mbpBody = new MimeBodyPart();
        mbpBody.setContent(body);
        multipart.addBodyPart(mbpBody);

        Iterator<MimeBodyPart> iterator = resources.iterator();
        while (iterator.hasNext()) {
            MimeBodyPart eachResourcePart = iterator.next();
            multipart.addBodyPart(eachResourcePart);
        }

        return multipart;
    }

    /**
     * Only tags that start exactly with lower-case "<img " or "<link " qualify, though the pattern
     * matched case-insensitively. A link qualifies only if its text contains "stylesheet" in
     * double quotes.
     */
    private boolean isEmbeddable(String s) {
        if (s.startsWith("<img ")) {
            return true;

        } else if (s.startsWith("<link ") && s.indexOf("\"stylesheet\"") > 0) {
            return true;

        } else {
            return false;

        }

    }

    /**
     * Sends the page at a fixed URL, without embedding, through a fixed SMTP host. Disconnect runs
     * in finally, so the connection closes even when loading or sending throws.
     */
    public static void main(String[] args) throws MessagingException, FeedbackException, IOException, SESException {
        MessageFromUrl messageFromUrl = new MessageFromUrl();

        EmailerModel model = new EmailerModel();
        try {
            model.connectSMTP("mail.vendor.example:27", null, null, false, null, false, true, null);

            MimeMultipart multipart = messageFromUrl.loadHtmlMessage(new URL("http://vendor.example/products/"), false);

            model.create("test-sender@vendor.example", "test-recipient@vendor.example", "testing loadHtmlMessage", null);
            model.getPluginMessage().buildMimeMessage().setContent(multipart);

            model.send();
        }

        finally {
            model.disconnect();
        }
    }
}
