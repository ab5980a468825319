/*
 * Implements outgoing mail, incoming mail and SMS sending over JavaMail and SNS topic calls.
 * Outgoing work runs connectSMTP, then create or createFromRaw to start a message in
 * pluginMessage, then edits such as setBody, addAttachment and setHeader, then send, which builds
 * a MIME message and hands it to the open SMTP transport. Incoming work runs connectInbound, then
 * readMessages or getMessageCount, which open a mailbox, keep it as lastAccessedFolder and search
 * it with terms built from a property map; moveCurrentMessage copies whichever message was set as
 * current. Connection settings travel through JVM-wide system properties that are read when the
 * lazily built session is created. Each connection is reused while its key string of host, user,
 * password and protocol stays the same.
 */
package com.nortetix.emailplugin;

import com.nortetix.aws.Region;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.SESException;
import com.nortetix.aws.sns.CreateTopic;
import com.nortetix.aws.sns.Publish;
import com.nortetix.aws.sns.Subscribe;
import com.nortetix.core.FeedbackException;
import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.security.EncryptionUtils;
import com.nortetix.shared.StringUtils;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.pop3.POP3Folder;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.activation.MimetypesFileTypeMap;
import javax.mail.AuthenticationFailedException;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.SendFailedException;
import javax.mail.Service;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.search.AndTerm;
import javax.mail.search.BodyTerm;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.FromStringTerm;
import javax.mail.search.MessageIDTerm;
import javax.mail.search.OrTerm;
import javax.mail.search.ReceivedDateTerm;
import javax.mail.search.RecipientStringTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SentDateTerm;
import javax.mail.search.SubjectTerm;
import javax.mail.util.ByteArrayDataSource;
import javax.swing.JFileChooser;
import javax.xml.transform.TransformerConfigurationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;

public class EmailerModel implements EmailOutbound, EmailInbound {

    /**
     * Built on demand by getSession from the system properties. disconnect and the SMTP
     * authentication retry set it to null so it is built again.
     */
    protected Session session;
    /**
     * Open SMTP connection that _sendMessage delivers through; null until connectSMTP runs and
     * again after disconnect.
     */
    protected Transport smtpTransport;
    /**
     * Key of the current SMTP connection: host as given, username, password and ssl flag joined
     * with colons, for example "host:587:user:pw:false". connectSMTP reconnects when the new key
     * differs, and null means no connection has been made.
     */
    protected String activeSmtpConnect;

    protected final static Logger log = Logger.getLogger(EmailerModel.class.getName());
    /**
     * Static, so connection setup is serialized across all instances; that setup rewrites JVM-wide
     * system properties which every instance's connect also reads.
     */
    static final Object connectionLock;
    /**
     * Read once in the static block; create and createFromRaw put it into the X-Mailer header.
     */
    public static final String VERSION_NAME;
    public static final boolean DEFAULT_ATTACHMENT_ENABLE = true;
    /**
     * Key strings for the property maps; PROP_SKIP and PROP_MAX match the "skip" and "max" keys
     * read by readMessages.
     */
    public static final String PROP_ATTACHMENTS = "attachments";
    public static final String PROP_SKIP = "skip";
    public static final String PROP_MAX = "max";
    public static final String ATTACHMENTS_DIR = "attachmentsDir";

    /**
     * Store of the IMAP or POP3 connection made by connectInbound; the mailbox methods get their
     * folders from it.
     */
    protected Store inboundStore;
    /**
     * Key of the inbound connection: server, username, password and lowercased protocol joined
     * with colons. connectionIsPop reads the protocol from its end.
     */
    protected String activeInboundConnect;
    /**
     * Mailbox opened by the last readMessages or getMessageCount call. It stays open so fetched
     * messages remain readable, and it is closed before the next mailbox opens or at disconnect.
     */
    protected Folder lastAccessedFolder;
    /**
     * Outgoing message being built, set by create or createFromRaw; the editing methods refuse to
     * run while it is null.
     */
    private PluginMessage pluginMessage;
    /**
     * Open mode chosen by the last readMessages call, READ_ONLY or READ_WRITE. It is 0, which is
     * neither mode, until then, and it is reused if fetch closes the folder.
     */
    private int folderMode;
    /**
     * Medium style in the default locale. The setters at the end replace these formats, which are
     * used to parse search dates.
     */
    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    private DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault());
    private DateFormat datetimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
    /**
     * Message that moveCurrentMessage acts on: either an incoming javax.mail Message or an
     * outgoing PluginMessage, set through the two setCurrentMessage overloads.
     */
    protected Object currentMessage;
    /**
     * Message-ID header of the last message delivered by _sendMessage.
     */
    protected String lastSentMessageId;
    @Nullable
    private Boolean expungeOverride;
    /**
     * Time in milliseconds of the last SMTP connect attempt; a connection 30000 ms old or older
     * counts as stale.
     */
    protected long lastSmtpConnectTime;
    /**
     * Set by setStartTLS. preemptivelySetStartTLS turns it into STARTTLS properties on each
     * connect, and when it is true, inbound authentication failures are rethrown instead of
     * retried.
     */
    private boolean startTLS;
    private boolean enableLogging;
    private boolean enableSASLOverIMAP;

    static {
        // get the mailcap command map instance
        MailcapCommandMap mc = (MailcapCommandMap)CommandMap.getDefaultCommandMap();
        // Registers JavaMail's content handlers for text, multipart and embedded-message types in
        // the default command map, so DataHandler can convert these types to and from Java
        // objects. The block runs once, when the class loads.
        mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
        mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");

        CommandMap.setDefaultCommandMap(mc);

        connectionLock = new Object();
        VERSION_NAME = DeploymentInfo.getApplicationInstance().getVersion();
    }

    @Override
    public void setLoggingEnabled(boolean enableLogging) {
        // Only the devmode system property changes here. getSession reads it when it next builds a
        // session, and connectInbound writes it again from this field before connecting.
        this.enableLogging = enableLogging;
        if (this.enableLogging) {
            System.setProperty("com.nortetix.devmode", "true");
        } else {
            System.setProperty("com.nortetix.devmode", "false");
        }
    }

    @Override
    public void setLegacyLoginEnabled(boolean enableLegacyLogin) {
    }


    @Override
    public void setSASLOverIMAP(boolean enableSASLOverIMAP) {
        this.enableSASLOverIMAP = enableSASLOverIMAP;
    }

    @Override
    public boolean isOutboundConnected() {
        // Applies the same 30-second rule as connectSMTP, so a connection opened 30000 ms ago or
        // longer reports false even while the transport is still connected.
        return this.activeSmtpConnect != null && this.smtpTransport.isConnected() && System.currentTimeMillis() - lastSmtpConnectTime < 30000L;
    }

    @Override
    public synchronized void connectSMTP(String smtpHost, String username, String password, boolean ssl, @Nullable Integer timeout, boolean forceTrust, boolean enableLegacyLogin, String heloLocalhost) throws MessagingException, FeedbackException {
        if (smtpHost == null) {
            throw new FeedbackException("smtpHost must not be empty.");
        } else {
            // The instance monitor taken by synchronized and the static connectionLock are both
            // held while properties are written and the connection is opened.
            synchronized(connectionLock) {
                String uniqueCheck = smtpHost + ":" + username + ":" + password + ":" + ssl;
                // A new connection is made when the key differs, when the transport is
                // disconnected, or when 30000 ms or more have passed since the last connect. The
                // key test comes first: with no earlier connection activeSmtpConnect is null,
                // equals fails, and smtpTransport is never touched. Example: the same arguments 10
                // s after a connect reuse the transport; after 31 s it is replaced.
                if (!uniqueCheck.equals(this.activeSmtpConnect) || !this.smtpTransport.isConnected() || System.currentTimeMillis() - lastSmtpConnectTime >= 30000L) {
                    // Any earlier transport is closed before the properties change; an error
                    // during close is only logged.
                    if (this.smtpTransport != null) {
                        log.log(Level.INFO, "Auto-closing SMTP connection which was opened previously");
                        closeQuietly(this.smtpTransport);
                    }

                    int port = -1;
                    // Example: "host:587" connects to "host" on port 587. With no colon, or a colon
                    // at index 0, port stays -1 and the protocol's default port is used. A
                    // non-numeric port throws NumberFormatException.
                    int colonIndex = smtpHost.indexOf(':');
                    if (colonIndex > 0) {
                        String portStr = smtpHost.substring(colonIndex + 1);
                        port = Integer.parseInt(portStr);
                        smtpHost = smtpHost.substring(0, colonIndex);
                    }

                    // Authentication is required only when both username and password are
                    // non-empty. Otherwise the auth keys are removed, so a setting from an earlier
                    // connect does not carry over.
                    if (username != null && password != null && !username.isEmpty() && !password.isEmpty()) {
                        System.setProperty("mail.smtp.auth", "true");
                        System.setProperty("mail.smtps.auth", "true");
                    } else {
                        System.getProperties().remove("mail.smtp.auth");
                        System.getProperties().remove("mail.smtps.auth");
                    }

                    // The timeout is in seconds and the properties take milliseconds: a timeout of
                    // 20 becomes "20000" for the read and connect timeouts of both smtp and smtps.
                    // Null uses 30000.
                    if (timeout != null) {
                        System.setProperty("mail.smtp.timeout", Integer.toString(timeout * 1000));
                        System.setProperty("mail.smtp.connectiontimeout", Integer.toString(timeout * 1000));
                        System.setProperty("mail.smtps.timeout", Integer.toString(timeout * 1000));
                        System.setProperty("mail.smtps.connectiontimeout", Integer.toString(timeout * 1000));
                    } else {
                        System.setProperty("mail.smtp.timeout", Integer.toString(30000));
                        System.setProperty("mail.smtp.connectiontimeout", Integer.toString(30000));
                        System.setProperty("mail.smtps.timeout", Integer.toString(30000));
                        System.setProperty("mail.smtps.connectiontimeout", Integer.toString(30000));
                    }

                    // The name sent in HELO/EHLO is set only when heloLocalhost is non-empty.
                    if (StringUtils.nonEmpty(heloLocalhost)) {
                        System.setProperty("mail.smtp.localhost", heloLocalhost);
                    }

                    // These three steps write the system properties that the session and transport
                    // read, so they must run before getTransport and connect.
                    this.setupForceTrust(smtpHost, forceTrust);
                    this.preemptivelySetStartTLS();
                    this.setupLegacyLogin(enableLegacyLogin);

                    try {
                        // The key is recorded before connecting. If connect then fails with a
                        // non-authentication error, the new transport is not connected, so the
                        // next connectSMTP call still reconnects.
                        this.activeSmtpConnect = uniqueCheck;
                        try {
                            // ssl selects the "smtps" protocol, which uses SSL from the start;
                            // otherwise plain "smtp" is used and STARTTLS depends on the
                            // properties. A port of -1 means the protocol default.
                            this.smtpTransport = this.getSession().getTransport(ssl ? "smtps" : "smtp");
                            this.lastSmtpConnectTime = System.currentTimeMillis();
                            log.info("Connecting to SMTP server " + smtpHost + ", " + "username " + username + ", " + "port=" + port);
                            this.smtpTransport.connect(smtpHost, port, username, password);
                        } catch (AuthenticationFailedException e) {
                            // After a first authentication failure, STARTTLS is turned on for smtp
                            // and smtps and the session is cleared so getSession runs its setup
                            // again; then one more connect is made with the same arguments. A
                            // second failure reaches the outer catch.
                            log.info("Authentication failed, will enable TLS and try again");
                            System.setProperty("mail.smtp.starttls.enable", "true");
                            System.setProperty("mail.smtps.starttls.enable", "true");
                            this.session = null;
                            this.smtpTransport = this.getSession().getTransport(ssl ? "smtps" : "smtp");
                            this.lastSmtpConnectTime = System.currentTimeMillis();
                            log.info("Connecting to SMTP server " + smtpHost + ", " + "username " + username + ", " + "port=" + port);
                            this.smtpTransport.connect(smtpHost, port, username, password);
                        }

                        log.info("Connected.");
                    } catch (AuthenticationFailedException e) {
                        // Authentication failures become a FeedbackException; other
                        // MessagingExceptions, such as connection errors, reach the caller
                        // unchanged.
                        throw new FeedbackException("Authentication failed, please check authentication info.", e);
                    }
                }
            }
        }
    }

    public void sendSMS(@NotNull String accessKey, @NotNull String secretKey, String recipient, String body, @Nullable Region region) throws FeedbackException, IOException {
        // Both checks run before any network call. After them, every entry must still hold at
        // least 11 digits once the formatting is removed.
        if (StringUtils.isEmpty(recipient)) {
            throw new FeedbackException("recipient must not be empty.");
        } else if (StringUtils.isEmpty(body)) {
            throw new FeedbackException("body must not be empty.");
        } else {
            // remove all non-numeric characters from recipient string
            String strippedRecipient = recipient.replaceAll("[^0-9,\n]", "");

            // split up the list into an array
            final String[] allRecipientsNumeric = strippedRecipient.split("[\n,\r]");

            // ensure recipient(s) is/are valid phone numbers of at least 11 digits
            for (String eachRecipient : allRecipientsNumeric) {
                // Example: "+1 (555) 010-1234" strips to "15550101234", which has 11 digits and
                // passes. An empty entry, as in "15550101234,,15550105678", has length 0 and
                // fails; trailing empty entries are dropped by split and are not checked.
                if (eachRecipient.length() < 11) {
                    throw new FeedbackException("Enter a 11-digit phone number for recipient (with country code). Separate multiple values with a comma or newline");
                }
            }

            // One signer built from the keys and region is shared by the topic, subscribe and
            // publish calls below.
            Signer signer = new Signer(accessKey, secretKey, region);

            // sort the recipient array to ensure topicName always generates the same, idempotent result
            Arrays.sort(allRecipientsNumeric);

            // combine the numbers into a long string of the recipient numbers separated by "_"
            String recipList = StringUtils.join(allRecipientsNumeric, "_");
            // Because the array was sorted, the name depends only on the set of numbers:
            // "15550105678,15550101234" and the reverse order give the same topic, so a repeat
            // send to the same group reuses it.
            String topicName;

            // if name is too long, take a SHA-256 cryptographic Digest of the joint list string and encode the result as a base64 string
            if (recipList.length() > 256) {
                // create a byte stream
                InputStream target = new ByteArrayInputStream(recipList.getBytes());
                // Above 256 characters the list is replaced by its digest. With 11-digit numbers,
                // 22 recipients give 22*11+21 = 263 characters and are hashed, while 21 give 251
                // and are used as they are. The 32-byte SHA-256 digest encodes to 44 Base64
                // characters, and removing '+', '/' and '=' leaves at most 43.
                byte[] bytes = EncryptionUtils.generateSHA256Digest(target);
                // note - this uses java.util.Base64
                String hashValue = Base64.getEncoder().encodeToString(bytes);

                // strip characters from hashValue that are not valid SNS topic name character
                topicName = hashValue.replaceAll("[+,=/]", "");
            } else {
                // just use the sorted recipient list as the topic name
                topicName = recipList;
            }

            // output topic name to the log
            log.info("Topic name: " + topicName);

            // attempt to create/get the topic name
            String topicArn = new CreateTopic(signer, false, topicName).call();

            // subscribe each phone number to the topic
            for (String eachRecipient : allRecipientsNumeric) {
                // Every number is subscribed to the topic with the "SMS" protocol before the body
                // is published to the topic once.
                new Subscribe(signer, false, topicArn, "SMS", eachRecipient).call();
            }

            Arrays.sort(allRecipientsNumeric);

            // send message to topic
            new Publish(signer, false, body, false, topicArn).call();
        }
    }

    private void setupLegacyLogin(boolean enableLegacyLogin) {
        // True limits SMTP to the mechanisms listed below and sets the disable properties for
        // PLAIN, NTLM and GSSAPI on IMAP and SMTP. The LOGIN disable properties are not touched in
        // this branch.
        if (enableLegacyLogin) {
            log.log(Level.INFO, "Enabling Legacy Login.");

            // PLAIN: Disabling IMAP "plain" authentication
            System.setProperty("mail.imaps.auth.plain.disable", "true");
            System.setProperty("mail.imap.auth.plain.disable", "true");
            // NTLM: Disabling IMAP "ntlm" (NT Lan Manager)
            System.setProperty("mail.imaps.auth.ntlm.disable", "true");
            System.setProperty("mail.imap.auth.ntlm.disable", "true");
            // Kerberos: Disabling IMAP "kerberos" (GSSAPI)
            System.setProperty("mail.imaps.auth.gssapi.disable", "true");
            System.setProperty("mail.imap.auth.gssapi.disable", "true");
            // PLAIN: Disabling SMTP "plain" authentication
            System.setProperty("mail.smtps.auth.plain.disable", "true");
            System.setProperty("mail.smtp.auth.plain.disable", "true");
            // NTLM: Disabling SMTP "ntlm" (NT Lan Manager)
            System.setProperty("mail.smtps.auth.ntlm.disable", "true");
            System.setProperty("mail.smtp.auth.ntlm.disable", "true");
            // Kerberos V5: Disabling SMTP "kerberos" (GSSAPI)
            System.setProperty("mail.smtps.auth.gssapi.disable", "true");
            System.setProperty("mail.smtp.auth.gssapi.disable", "true");

            // The mechanism lists are cleared first so nothing set by the other branch remains.
            // This branch sets only the SMTP list, which leaves IMAP with no explicit list.
            clearAuthMechanisms();
            System.setProperty("mail.smtp.auth.mechanisms", "LOGIN PLAIN DIGEST-MD5 NTLM CRAM-MD5");
        } else {
            // False clears the disable flag of every mechanism named below, then limits all four
            // protocols to XOAUTH2 through the mechanism lists.
            log.log(Level.INFO, "Disabling Legacy Login.");

            // PLAIN: Enabling IMAP "plain" authentication
            System.setProperty("mail.imaps.auth.plain.disable", "false");
            System.setProperty("mail.imap.auth.plain.disable", "false");
            // LOGIN: Enabling IMAP "login"
            System.setProperty("mail.imap.auth.login.disable", "false");
            System.setProperty("mail.imaps.auth.login.disable", "false");
            // NTLM: Enabling IMAP NTLM (NT Lan Manager)
            System.setProperty("mail.imaps.auth.ntlm.disable", "false");
            System.setProperty("mail.imap.auth.ntlm.disable", "false");
            // Kerberos V5: Enabling IMAP "kerberos" (GSSAPI)
            System.setProperty("mail.imaps.auth.gssapi.disable", "false");
            System.setProperty("mail.imap.auth.gssapi.disable", "false");

            // PLAIN: Enabling SMTP "plain" authentication
            System.setProperty("mail.smtps.auth.plain.disable", "false");
            System.setProperty("mail.smtp.auth.plain.disable", "false");
            // LOGIN: Enabling SMTP "login"
            System.setProperty("mail.smtps.auth.login.disable", "false");
            System.setProperty("mail.smtp.auth.login.disable", "false");
            // NTLM: Enabling SMTP NTLM (NT Lan Manager)
            System.setProperty("mail.smtps.auth.ntlm.disable", "false");
            System.setProperty("mail.smtp.auth.ntlm.disable", "false");
            // Kerberos V5: Enabling SMTP "kerberos" (GSSAPI)
            System.setProperty("mail.smtps.auth.gssapi.disable", "false");
            System.setProperty("mail.smtp.auth.gssapi.disable", "false");

            clearAuthMechanisms();
            System.setProperty("mail.imap.auth.mechanisms", "XOAUTH2");
            System.setProperty("mail.imaps.auth.mechanisms", "XOAUTH2");
            System.setProperty("mail.smtp.auth.mechanisms", "XOAUTH2");
            System.setProperty("mail.smtps.auth.mechanisms", "XOAUTH2");
        }
    }

    public void clearAuthMechanisms() {
        // Public, and also called at the start of each branch of setupLegacyLogin, so each branch
        // starts with no mechanism list set.
        System.clearProperty("mail.imap.auth.mechanisms");
        System.clearProperty("mail.imaps.auth.mechanisms");
        System.clearProperty("mail.smtp.auth.mechanisms");
        System.clearProperty("mail.smtps.auth.mechanisms");
    }

    private void setupForceTrust(String smtpHost, boolean forceTrust) {
        // The given host is written under the SMTP, IMAP and POP key prefixes at once, so any
        // later connect sees the same trust setting until this runs again. False removes all six
        // entries.
        if (forceTrust) {
            System.setProperty("mail.smtp.ssl.trust", smtpHost);
            System.setProperty("mail.smtps.ssl.trust", smtpHost);
            System.setProperty("mail.imap.ssl.trust", smtpHost);
            System.setProperty("mail.imaps.ssl.trust", smtpHost);
            System.setProperty("mail.pop.ssl.trust", smtpHost);
            System.setProperty("mail.pops.ssl.trust", smtpHost);
        } else {
            System.getProperties().remove("mail.smtp.ssl.trust");
            System.getProperties().remove("mail.smtps.ssl.trust");
            System.getProperties().remove("mail.imap.ssl.trust");
            System.getProperties().remove("mail.imaps.ssl.trust");
            System.getProperties().remove("mail.pop.ssl.trust");
            System.getProperties().remove("mail.pops.ssl.trust");
        }

    }

    /**
     * The session is built lazily, once. disconnect and the SMTP authentication retry set it to
     * null, so the next call reapplies these defaults. Debug output depends on "com.nortetix.devmode"
     * at build time, so setLoggingEnabled takes effect only when the session is next built.
     */
    protected Session getSession() {
        // Every property below is written into the System properties, and the session is then
        // created from them.
        if (this.session == null) {
            log.log(Level.INFO, "Setting encoding system properties to correctly encode unicode characters in SMTP headers");
            System.setProperty("mail.mime.decodetext.strict", "false");
            System.setProperty("mail.mime.encodefilename", "true");
            System.setProperty("mail.mime.decodefilename", "true");
            System.setProperty("mail.mime.decodeparameters", "true");
            System.setProperty("mail.mime.encodeparameters", "true");
            System.setProperty("mail.mime.charset", "UTF-8");
            // connectSMTP sets the SMTP timeouts before it builds the session; they are kept.
            System.getProperties().putIfAbsent("mail.smtp.connectiontimeout", "30000");
            System.getProperties().putIfAbsent("mail.smtps.connectiontimeout", "30000");
            System.getProperties().putIfAbsent("mail.smtp.timeout", "30000");
            System.getProperties().putIfAbsent("mail.smtps.timeout", "30000");
            System.setProperty("mail.pop3.connectiontimeout", "30000");
            System.setProperty("mail.pop3s.connectiontimeout", "30000");
            System.setProperty("mail.pop3.timeout", "30000");
            System.setProperty("mail.pop3s.timeout", "30000");
            System.setProperty("mail.imap.connectiontimeout", "30000");
            System.setProperty("mail.imaps.connectiontimeout", "30000");
            System.setProperty("mail.imap.timeout", "30000");
            System.setProperty("mail.imaps.timeout", "30000");
            // Partial fetch is turned off, so IMAP message content is fetched in one piece.
            System.setProperty("mail.imap.partialfetch", "false");
            System.setProperty("mail.imaps.partialfetch", "false");
            // These and the next settings make MIME parsing lenient about broken uuencoding, empty
            // multiparts, boundary parameters, unknown transfer encodings and parameter syntax.
            System.setProperty("mail.mime.uudecode.ignoreerrors", "true");
            System.setProperty("mail.mime.uudecode.ignoremissingbeginend", "true");
            System.setProperty("mail.mime.multipart.allowempty", "true");
            System.setProperty("mail.mime.multipart.ignoreexistingboundaryparameter", "true");
            System.setProperty("mail.mime.ignoreunknownencoding", "true");
            System.setProperty("mail.mime.parameters.strict", "false");

            // The whole System properties object is handed to the session, so every value written
            // above reaches it.
            this.session = Session.getDefaultInstance(System.getProperties());

            // Boolean.getBoolean is true only when the property's text is "true", in any case.
            if (Boolean.getBoolean("com.nortetix.devmode")) {
                log.log(Level.INFO, "Enabling debug mode in javamail");
                this.session.setDebug(true);
                System.setProperty("mail.debug", "true");
            }
        }
        return this.session;
    }


    @Override
    public synchronized Transport getSmtpTransport() {
        return this.smtpTransport;
    }

    protected void closeQuietly(Service service) {
        // A null service is skipped. Every Throwable from close is logged and swallowed, so a
        // failed close does not stop the caller.
        try {
            if (service != null) {
                service.close();
            }
        } catch (Throwable e) {
            log.log(Level.WARNING, "Couldn't close service " + service, e);
        }

    }


    @Override
    public synchronized void disconnect() {
        try {
            // The folder is closed first, while its store is still open, so the expunge choice in
            // closeLastAccessedFolder is applied before the store goes away. A failure there is
            // logged and the rest of the teardown still runs.
            this.closeLastAccessedFolder();
        } catch (Throwable e) {
            log.log(Level.WARNING, "Could not close last accessed folder " + this.lastAccessedFolder, e);
        }

        this.lastAccessedFolder = null;
        this.closeQuietly(this.smtpTransport);
        this.smtpTransport = null;
        this.closeQuietly(this.inboundStore);
        this.inboundStore = null;
        // Clearing both keys makes the next connectSMTP or connectInbound open a new connection.
        // Clearing the session makes getSession build it again from the current properties.
        this.activeSmtpConnect = null;
        this.activeInboundConnect = null;
        this.session = null;
        this.setCurrentMessage((PluginMessage)null);
    }

    protected void closeLastAccessedFolder() throws MessagingException {
        if (this.lastAccessedFolder != null && this.lastAccessedFolder.isOpen()) {
            // Example: with no override, an IMAP folder whose permanent flags include DELETED is
            // closed with expunge, which removes messages flagged by moveCurrentMessage; a folder
            // without that flag is closed without expunge.
            boolean expunge = Objects.requireNonNullElseGet(this.expungeOverride, () -> this.lastAccessedFolder.getPermanentFlags().contains(Flags.Flag.DELETED));
            log.log(Level.INFO, "Closing " + this.lastAccessedFolder.getName() + " Folder," + " expunge=" + expunge);
            this.lastAccessedFolder.close(expunge);
        }

        // Also reached when the folder was already closed. If close throws, the field keeps its
        // value; disconnect and the read methods catch that and replace the field themselves.
        this.lastAccessedFolder = null;
    }


    @Override
    public synchronized void quickSend(String from, String to, String subject, String body, InputStream attachmentStream, String attachmentName) throws MessagingException, IOException, FeedbackException {
        // Checks run in order: from, to, then a body or an attachment, then a name for the
        // attachment. A body alone or an attachment alone is enough.
        if (from == null) {
            throw new FeedbackException("from address must not be empty.");
        } else if (to == null) {
            throw new FeedbackException("to address must not be empty.");
        } else if (body == null && attachmentStream == null) {
            throw new FeedbackException("You must specify either a body or attachment.");
        } else if (attachmentStream != null && attachmentName == null) {
            throw new FeedbackException("attachmentName must not be empty.");
        } else {
            // The message is built apart from pluginMessage, so a message being prepared with
            // create is left untouched; this one still becomes the current message for
            // moveCurrentMessage.
            PluginMessage quickMessage = new PluginMessage(this.getSession());
            quickMessage.setFrom(new InternetAddress(from));
            quickMessage.setRecipients(MimeMessage.RecipientType.TO, to);
            if (subject != null) {
                quickMessage.setSubject(subject);
            }

            if (body != null) {
                quickMessage.setBody(body);
            }


            // The attachment's content type is guessed from attachmentName, and the data source
            // carries that name into the message.
            if (attachmentStream != null) {
                MimeBodyPart attachPart = new MimeBodyPart();
                ByteArrayDataSource ds = this._dataSourceForContainerData(attachmentStream, attachmentName);
                ds.setName(attachmentName);
                attachPart.setDataHandler(new DataHandler(ds));
                attachPart.setFileName(attachmentName);
                quickMessage.addAttachment(ds);
            }

            // _sendMessage needs an open transport from connectSMTP; without one it throws
            // FeedbackException after the current message has already been set.
            this.setCurrentMessage(quickMessage);
            this._sendMessage(quickMessage);
        }
    }

    private ByteArrayDataSource _dataSourceForContainerData(InputStream attachmentStream, String attachmentName) throws IOException {
        // The type comes from the name's extension through the default file type map, which
        // answers "application/octet-stream" for unknown extensions. ByteArrayDataSource reads the
        // whole stream into memory, so the attachment's data is held in full.
        String attachmentContentType = new MimetypesFileTypeMap().getContentType(attachmentName);
        ByteArrayDataSource ds = new ByteArrayDataSource(attachmentStream, attachmentContentType);
        ds.setName(attachmentName);
        return ds;
    }


    @Override
    public void checkForExistingMessage() throws FeedbackException {
        // Every method that edits or sends pluginMessage calls this first.
        if (this.pluginMessage == null) {
            throw new FeedbackException("You must call EmailCreate before calling this function");
        }
    }

    public synchronized void createFromRaw(String raw) {
        // The session built here is the one stored in this.session, which is then passed on for
        // parsing the raw text.
        this.pluginMessage = new PluginMessage(this.getSession());

        try {
            this.pluginMessage.setRawMessageContent(this.session, raw);
            this.pluginMessage.setHeader("X-Mailer", "360Works FileMaker Email Plugin (" + this.getVersionName() + ")");
        } catch (UnsupportedEncodingException | MessagingException e) {
            // Parse and encoding failures are rethrown unchecked, so create, which calls this,
            // does not declare them.
            throw new RuntimeException(e);
        }

        this.setCurrentMessage(this.pluginMessage);
    }


    @Override
    public synchronized void create(String from, String to, String subject, String content) throws MessagingException, FeedbackException {
        // Clearing first means a validation failure below leaves no message, and later editing
        // calls then fail in checkForExistingMessage.
        this.pluginMessage = null;
        boolean fromRaw = false;
        // Content that holds "Content-Type:" is taken as a complete raw MIME message: from and to
        // are not validated, and the parsed body is kept. The to, from and subject arguments are
        // still applied to the parsed message below.
        if (!StringUtils.isEmpty(content) && content.contains("Content-Type:")) {
            this.createFromRaw(content);
            fromRaw = true;
        } else {
            if (from == null) {
                throw new FeedbackException("from address must not be empty.");
            }

            EmailUtils.validateEmailAddress(from);
            if (to != null) {
                EmailUtils.validateEmailAddress(to);
            }

            this.pluginMessage = new PluginMessage(this.getSession());
            this.setCurrentMessage(this.pluginMessage);
            this.pluginMessage.setHeader("X-Mailer", "360Works FileMaker Email Plugin (" + this.getVersionName() + ")");
        }

        // Runs on both paths, so on the raw path these values are also applied to the parsed
        // message.
        if (to != null) {
            this.pluginMessage.setRecipients(Message.RecipientType.TO, to);
        }

        if (from != null) {
            this.pluginMessage.addFroms(from);
        }

        if (subject != null) {
            // The subject is cut to 997 characters, then each LF and CR is replaced by a space;
            // the one-for-one replacement keeps the 997 limit. Example: a 1000-character subject
            // keeps its first 997.
            if (subject.length() > 997) {
                subject = subject.substring(0, 997);
            }

            subject = subject.replaceAll("\n", " ");
            subject = subject.replaceAll("\r", " ");
            this.pluginMessage.setSubject(subject);
        }

        // On the raw path the body comes from the parsed content, so content is not set a second
        // time as the body.
        if (!fromRaw && content != null) {
            this.pluginMessage.setBody(content);
        }

    }

    @Override
    public void setBody(String body, String contentType, String characterSet) throws MessagingException, FeedbackException {
        this.checkForExistingMessage();
        // The "text/" prefix is matched in any case but removed from the text as typed:
        // "text/html" gives "html", while "TEXT/HTML" gives "HTML", which does not equal "html"
        // and falls to the second branch.
        String subtype = contentType;
        if (contentType != null && contentType.toLowerCase().startsWith("text/")) {
            subtype = contentType.substring(5);
        }

        if (characterSet != null) {
            this.pluginMessage.setCharacterSet(characterSet);
        }

        // "html" is HTML. Any other non-null type except "plain" becomes HTML when the body looks
        // like HTML; otherwise it keeps the given content type, as "application/json" would.
        // "plain" or a null type is plain text. So "TEXT/HTML" with an HTML body still ends as
        // HTML.
        if ("html".equals(subtype)) {
            this.pluginMessage.setHtmlText(body);
        } else if (!"plain".equals(subtype) && contentType != null) {
            if (EmailerPlugin.isHtml(body)) {
                this.pluginMessage.setHtmlText(body);
            } else {
                this.pluginMessage.setUnknownText(body, contentType);
            }
        } else {
            this.pluginMessage.setPlainText(body);
        }

    }


    @Override
    public synchronized void setBodyFile(URL url, boolean embedResources) throws FeedbackException, MessagingException, IOException {
        this.checkForExistingMessage();
        this.pluginMessage.setBodyFile(url, embedResources);
    }


    @Override
    public synchronized void clearRecipients() throws MessagingException, FeedbackException {
        this.checkForExistingMessage();
        this.pluginMessage.clearRecipients();
    }

    @Override
    public synchronized void newRecipients(String recipientList, Message.RecipientType type, boolean append) throws MessagingException, FeedbackException {
        this.checkForExistingMessage();
        // With append the list is added to the existing recipients of that type; otherwise it
        // replaces them.
        if (append) {
            this.pluginMessage.addRecipients(type, recipientList);
        } else {
            this.pluginMessage.setRecipients(type, recipientList);
        }

    }


    @Override
    public synchronized void addAttachment(InputStream stream, String name) throws IOException, MessagingException, FeedbackException {
        this.checkForExistingMessage();
        // Stream and name are both required; the name also drives the content type lookup.
        if (stream == null) {
            throw new FeedbackException("stream must not be empty.");
        } else if (name == null) {
            throw new FeedbackException("name must not be empty.");
        } else {
            ByteArrayDataSource ds = this._dataSourceForContainerData(stream, name);
            ds.setName(name);
            this.pluginMessage.addAttachment(ds);
        }
    }


    @Override
    public synchronized void addAttachmentInline(InputStream stream, String name, String contentId) throws FeedbackException, IOException, MessagingException {
        this.checkForExistingMessage();
        if (stream == null) {
            throw new FeedbackException("stream must not be empty.");
        }

        if (name == null) {
            throw new FeedbackException("name must not be empty.");
        }

        // The part is added as inline under contentId, which is passed on without checks.
        ByteArrayDataSource ds = this._dataSourceForContainerData(stream, name);
        this.pluginMessage.addInlineAttachment(contentId, new DataHandler(ds));
    }


    @Override
    public void addAttachment(File attachFile, String attachName) throws FeedbackException {
        this.checkForExistingMessage();
        if (attachFile == null) {
            throw new FeedbackException("attachFile must not be null.");
        } else {
            // The anonymous FileDataSource reports attachName as its name, so the attachment can
            // be named differently from the file on disk while its data is still read from
            // attachFile.
            this.pluginMessage.addAttachment(new FileDataSource(attachFile) {
                @Override
                public String getName() {
                    return attachName;
                }
            });
        }
    }


    @Override
    public synchronized void setHeader(String header, String value) throws MessagingException, FeedbackException {
        this.checkForExistingMessage();
        if (header == null) {
            throw new FeedbackException("header must not be empty.");
        } else {
            if (value != null) {
                // The value is cut to 947 characters, then each LF and tab is replaced by a space,
                // so the length limit still holds. A null value removes the header instead of
                // setting it.
                if (value.length() > 947) {
                    value = value.substring(0, 947);
                }

                value = value.replaceAll("\n", " ");
                value = value.replaceAll("\t", " ");
                this.pluginMessage.setHeader(header, value);
            } else {
                this.pluginMessage.removeHeader(header);
            }

        }
    }


    @Override
    public synchronized void setSubject(String subject) throws MessagingException, FeedbackException {
        this.checkForExistingMessage();
        if (subject == null) {
            // Null becomes an empty subject. Unlike create, no length cap or line-break
            // replacement is applied here.
            subject = "";
        }

        this.pluginMessage.setSubject(subject);
    }


    @Override
    public synchronized void send() throws MessagingException, FeedbackException, IOException, SESException {
        this.checkForExistingMessage();
        // A null list and an empty list both mean there are no recipients.
        if (this.pluginMessage.getAllRecipients() != null && this.pluginMessage.getAllRecipients().length != 0) {
            try {
                this._sendMessage(this.pluginMessage);
            } catch (SendFailedException e) {
                // SendFailedException is caught before its parent MessagingException. When it
                // lists invalid addresses it becomes a FeedbackException naming them; otherwise it
                // is rethrown unchanged.
                if (e.getInvalidAddresses() == null || e.getInvalidAddresses().length == 0) {
                    throw e;
                }

                throw new FeedbackException("Sending failed with error message: " + e.getMessage() + "\n" + "Could not send to these addresses: " + StringUtils.join(", ", e.getInvalidAddresses()), e);
            } catch (MessagingException e) {
                // A failure whose message is exactly "[EOF]" and whose class name ends with
                // SMTPSendFailedException is reported as a dropped connection; the class is
                // matched by its name.
                if (e.getMessage().equals("[EOF]") && e.getClass().getName().endsWith("SMTPSendFailedException")) {
                    throw new FeedbackException("You have been disconnected from the outgoing mail server, try disconnecting and reconnecting", e);
                }

                throw e;
            }

        } else {
            throw new FeedbackException("No recipients were specified in the message");
        }
    }


    @Override
    public PluginMessage getPluginMessage() {
        return this.pluginMessage;
    }

    private void _sendMessage(PluginMessage msg) throws MessagingException, FeedbackException, IOException {
        // Recipients must be present and the transport open; both checks run before the MIME
        // message is built.
        if (msg.getAllRecipients() == null) {
            throw new FeedbackException("No recipients were specified for this e-mail");
        } else {
            log.log(Level.FINE, "Delivering " + msg + " to " + msg.getAllRecipients().length + " recipient(s)");
            if (this.smtpTransport == null) {
                throw new FeedbackException("You must call EmailConnectSMTP before using this function");
            } else {
                // The MIME form is built afresh from the plugin message on each send.
                PluginMessage.MyMimeMessage message = msg.buildMimeMessage();

                // The sent date is set to the time of sending, then saveChanges updates the
                // headers, which assigns the Message-ID read after delivery.
                message.setSentDate(new Date());
                message.saveChanges();


                if (this.smtpTransport != null) {
                    this.smtpTransport.sendMessage(message, msg.getAllRecipients());
                } else {
                    Transport.send(message);
                }

                // Read after sending, so getLastSentMessageId returns the ID of the message just
                // delivered. msg is marked as sent only when sendMessage returned without an
                // error.
                this.lastSentMessageId = message.getMessageID();
                msg.setDidSend(true);
                log.fine("Finished delivering message");
            }
        }
    }


    @Override
    public synchronized String getLastSentMessageId() {
        return this.lastSentMessageId;
    }


    @Override
    public void setStartTLS(boolean enabled) {
        this.startTLS = enabled;
    }

    public synchronized String getVersionName() {
        return VERSION_NAME;
    }

    @Override
    public boolean isInboundConnected() {
        // Unlike isOutboundConnected there is no age limit; only the key and the store's connected
        // state count.
        return this.activeInboundConnect != null && this.inboundStore.isConnected();
    }


    @Override
    public synchronized void connectInbound(String mailServer, String username, String password, String protocol, boolean forceTrust, boolean enableLegacyLogin) throws MessagingException, FeedbackException {
        if (mailServer == null) {
            throw new FeedbackException("mailServer must not be empty.");
        } else if (protocol == null) {
            throw new FeedbackException("protocol must not be empty.");
        } else {
            synchronized(connectionLock) {
                // Lowercasing first makes "IMAPS" and "imaps" give the same key and the same store
                // protocol.
                protocol = protocol.toLowerCase();
                String uniqueCheck = mailServer + ":" + username + ":" + password + ":" + protocol;
                // The same key with a store that is still connected keeps the connection; nothing
                // below runs, and the current message stays set.
                if (uniqueCheck.equals(this.activeInboundConnect) && this.inboundStore.isConnected()) {
                    log.log(Level.INFO, "Already connected to " + protocol + " server " + mailServer + ", " + "username " + username);
                } else {
                    // Otherwise any old store is closed quietly before the properties change.
                    this.closeQuietly(this.inboundStore);
                    boolean retryWithStartTLS = false;

                    // STARTTLS and legacy login properties are written before the session and
                    // store are obtained.
                    this.preemptivelySetStartTLS();
                    this.setupLegacyLogin(enableLegacyLogin);

                    // The devmode property is written again from enableLogging; it affects debug
                    // output only when getSession builds a new session.
                    System.setProperty("mail.mime.encodeeol.strict", "true");

                    if (enableLogging) {
                        System.setProperty("com.nortetix.devmode", "true");
                    } else {
                        System.setProperty("com.nortetix.devmode", "false");
                    }

                    // With SASL on, PLAIN and CRAM-MD5 are the mechanisms listed for imap and
                    // imaps.
                    if (enableSASLOverIMAP) {
                        System.setProperty("mail.imap.sasl.enable", "true");
                        System.setProperty("mail.imaps.sasl.enable", "true");
                        System.setProperty("mail.imap.sasl.mechanisms", "PLAIN CRAM-MD5");
                        System.setProperty("mail.imaps.sasl.mechanisms", "PLAIN CRAM-MD5");
                    }

                    // Port parsing works as in connectSMTP: "host:993" gives host "host" and port
                    // 993, and without a port, -1 selects the protocol default.
                    int port = -1;
                    int colonIndex = mailServer.indexOf(':');
                    if (colonIndex > 0) {
                        String portStr = mailServer.substring(colonIndex + 1);
                        port = Integer.parseInt(portStr);
                        mailServer = mailServer.substring(0, colonIndex);
                    }

                    log.info("Connecting to " + protocol + " server " + mailServer + ", " + "username " + username + ", " + "port=" + port);
                    this.setupForceTrust(mailServer, forceTrust);
                    this.preemptivelySetStartTLS();

                    try {
                        // getStore throws NoSuchProviderException for a protocol name that
                        // JavaMail has no provider for.
                        this.inboundStore = this.getSession().getStore(protocol);
                        this.inboundStore.connect(mailServer, port, username, password);
                    } catch (NoSuchProviderException e) {
                        // Only an unknown protocol reported by getStore ends up here; it is turned
                        // into a message listing the accepted values.
                        throw new RuntimeException("protocol should be one of 'pop3', 'pop3s' (ssl), 'imap', 'imaps' (ssl).", e);
                    } catch (AuthenticationFailedException e) {
                        // An authentication failure leads to one retry with STARTTLS, unless
                        // STARTTLS was already on, in which case it is rethrown. The order of the
                        // catches matters: this exception and NoSuchProviderException are both
                        // MessagingException subclasses.
                        if (this.startTLS) {
                            throw e;
                        }

                        log.info("Inbound Authentication failed, will enable TLS and try again");
                        retryWithStartTLS = true;
                    } catch (MessagingException e) {
                        if (this.startTLS) {
                            throw e;
                        }

                        // Among the other MessagingExceptions, only a message containing "no login
                        // methods supported", in any case, leads to a retry; every other one is
                        // rethrown.
                        if (!e.getMessage().toLowerCase().contains("no login methods supported")) {
                            throw e;
                        }

                        retryWithStartTLS = true;
                    } catch (Exception e) {
                        // Any other exception leads to a retry, whatever the startTLS setting.
                        log.info(e.toString() + ", will enable TLS and try again");
                        retryWithStartTLS = true;
                    }

                    // The retry turns on STARTTLS for the IMAP and POP3 protocols, gets a new
                    // store and connects once more; a failure here goes to the caller.
                    if (retryWithStartTLS) {
                        System.setProperty("mail.imap.starttls.enable", "true");
                        System.setProperty("mail.imaps.starttls.enable", "true");
                        System.setProperty("mail.pop3.starttls.enable", "true");
                        System.setProperty("mail.pop3s.starttls.enable", "true");
                        this.inboundStore = this.getSession().getStore(protocol);
                        log.info("Connecting to inbound server " + mailServer + ", " + "username " + username + ", " + "port=" + port);
                        this.inboundStore.connect(mailServer, port, username, password);
                    }

                    // The key is recorded only after a successful connect. The current message is
                    // cleared, so moveCurrentMessage needs a message set after this connect.
                    this.activeInboundConnect = uniqueCheck;
                    this.setCurrentMessage((PluginMessage)null);
                    log.info("Connected to " + mailServer);

                }
            }
        }
    }

    private void preemptivelySetStartTLS() {
        // Called on every connect: true writes STARTTLS for all six protocol prefixes; false
        // clears them, which also removes a STARTTLS setting turned on by an earlier retry.
        if (this.startTLS) {
            System.setProperty("mail.imap.starttls.enable", "true");
            System.setProperty("mail.imaps.starttls.enable", "true");
            System.setProperty("mail.pop3.starttls.enable", "true");
            System.setProperty("mail.pop3s.starttls.enable", "true");
            System.setProperty("mail.smtp.starttls.enable", "true");
            System.setProperty("mail.smtps.starttls.enable", "true");
        } else {
            System.clearProperty("mail.imap.starttls.enable");
            System.clearProperty("mail.imaps.starttls.enable");
            System.clearProperty("mail.pop3.starttls.enable");
            System.clearProperty("mail.pop3s.starttls.enable");
            System.clearProperty("mail.smtp.starttls.enable");
            System.clearProperty("mail.smtps.starttls.enable");
        }
    }


    @Override
    public synchronized boolean connectionIsPop() {
        // The protocol is the last part of the key, so it is read from the end:
        // "host:user:pw:pop3s" counts as POP and "host:user:pw:imaps" does not. With no inbound
        // connection the answer is false.
        return this.activeInboundConnect != null && (this.activeInboundConnect.endsWith("pop") || this.activeInboundConnect.endsWith("pop3") || this.activeInboundConnect.endsWith("pop3s") || this.activeInboundConnect.endsWith("pops"));
    }

    @Override
    public synchronized List<String> listMailboxes(String whichFolder, boolean recursive) throws MessagingException, FeedbackException {
        this._checkInboundConnection();
        List<String> result = new LinkedList<>();
        // A null name lists from the store's default folder, which is the root of the folder tree.
        Folder folder = whichFolder == null ? this.inboundStore.getDefaultFolder() : this.inboundStore.getFolder(whichFolder);
        // Without recursion only the direct children of the chosen folder are listed; the chosen
        // folder itself is not added.
        Folder[] folders = folder.list();

        for (Folder eachFolder : folders) {
            this._addFolderToList(eachFolder, result, recursive);
        }

        return result;
    }

    private void _addFolderToList(Folder folder, List<String> result, boolean recursive) throws MessagingException {
        String folderName = folder.getFullName();
        result.add(folderName);
        // Only folders that can contain subfolders are descended into. A listing failure is logged
        // and that branch is skipped; the rest of the tree is still returned.
        if (recursive && (folder.getType() & Folder.HOLDS_FOLDERS) > 0) {
            try {
                Folder[] folders = folder.list();

                for (Folder eachFolder : folders) {
                    this._addFolderToList(eachFolder, result, recursive);
                }
            } catch (MessagingException e) {
                log.log(Level.SEVERE, "Could not list subfolders for " + folderName);
            }
        }

    }



    /**
     * Counts search matches in the mailbox, INBOX by default, after opening it read-only.
     * The folder becomes lastAccessedFolder and is closed at the next folder access or at
     * disconnect. Because of the default DELETED term, deleted messages are not counted unless
     * "deleted" is "any".
     */
    public int getMessageCount(Map<String, String> properties) throws FeedbackException, MessagingException {
        // Requires a connected store; the store check runs before the properties check.
        if (this.inboundStore != null && this.inboundStore.isConnected()) {
            if (properties == null) {
                throw new FeedbackException("properties must not be empty.");
            } else {
                String mailboxName = properties.get("mailbox");
                if (mailboxName == null) {
                    mailboxName = "INBOX";
                }

                Folder folder = this.inboundStore.getFolder(mailboxName);

                try {
                    this.closeLastAccessedFolder();
                } catch (Exception e) {
                    log.log(Level.WARNING, "Could not close last accessed folder " + this.lastAccessedFolder, e);
                }

                // Unlike readMessages, this always opens the folder read-only and leaves
                // folderMode unchanged.
                folder.open(Folder.READ_ONLY);
                this.lastAccessedFolder = folder;
                List<SearchTerm> terms = this.createSearchTerms(properties);
                log.log(Level.INFO, "Searching for messages in folder " + folder + " using terms " + terms);
                SearchTerm masterTerm = new AndTerm(terms.toArray(new SearchTerm[terms.size()]));
                Message[] messages = folder.search(masterTerm);

                return messages.length;
            }
        } else {
            throw new FeedbackException("You must call EmailConnectPOP or EmailConnectIMAP before reading messages");
        }
    }

    @Override
    public synchronized Message[] readMessages(Map<String, String> properties) throws MessagingException, IOException, TransformerConfigurationException, SAXException, FeedbackException {
        if (this.inboundStore != null && this.inboundStore.isConnected()) {
            if (properties == null) {
                throw new FeedbackException("properties must not be empty.");
            } else {
                // With no "mailbox" key the read uses INBOX, as getMessageCount does.
                String mailboxName = properties.get("mailbox");
                if (mailboxName == null) {
                    mailboxName = "INBOX";
                }

                Folder folder = this.inboundStore.getFolder(mailboxName);
                // "readonly" defaults to true, except for POP connections
                this.folderMode = PluginUtils.booleanForString(properties.get("readonly"), !this.connectionIsPop()) ? Folder.READ_ONLY : Folder.READ_WRITE;

                try {
                    this.closeLastAccessedFolder();
                } catch (Exception e) {
                    log.log(Level.WARNING, "Could not close last accessed folder " + this.lastAccessedFolder, e);
                }

                // The previous folder is closed, or its close is attempted, before this one opens,
                // so lastAccessedFolder always names the folder just opened.
                folder.open(this.folderMode);

                this.lastAccessedFolder = folder;
                List<SearchTerm> terms = this.createSearchTerms(properties);
                // skip and max are parsed only after the folder is open. Non-numeric text throws
                // NumberFormatException, an empty value counts as absent, and a negative value
                // throws FeedbackException.
                Integer skip = this.stringToInteger(properties.get("skip"));

                if (skip != null && skip < 0) {
                    throw new FeedbackException("skip parameter cannot be a negative number");
                }

                Integer max = this.stringToInteger(properties.get("max"));
                if (max != null && max < 0) {
                    throw new FeedbackException("max parameter cannot be a negative number");
                }

                // Only a non-empty "uid" selects the UID branches below. Those branches use
                // neither the search terms nor skip, and the POP3 branch ignores max as well.
                String uidProperty = properties.get("uid");
                Message[] messages;

                // IMAP
                if (folder instanceof IMAPFolder f && (properties.containsKey("uid") && !StringUtils.isEmpty(uidProperty))) {
                    // 1 is added so the message with the given UID itself is excluded. The UID range up to LASTUID
                    // always contains the last message, even when its UID is below the requested one.
                    long uid = Long.parseLong(uidProperty) + 1;
                    messages = f.getMessagesByUID(uid, UIDFolder.LASTUID);
                    // When a single message comes back and its UID is below the start, it is only
                    // the last message included by the range, so the result is empty. Otherwise
                    // max keeps the first max messages; a max of 0 keeps none.
                    if (messages.length == 1 && f.getUID(messages[0]) < uid) {
                        messages = new Message[0];
                    } else if (max != null && max < messages.length) {
                        messages = Arrays.copyOfRange(messages, 0, max);
                    }
                }

                // POP3
                else if (folder instanceof POP3Folder pop3Folder && (properties.containsKey("uid") && !StringUtils.isEmpty(uidProperty))) {
                    // readMessages has already opened the folder; this opens it read-only only if
                    // it is closed.
                    if (!folder.isOpen())
                        folder.open(POP3Folder.READ_ONLY);
                    log.info("Total messages in folder: " + pop3Folder.getMessageCount());

                    // Every message in the mailbox is loaded and its UID fetched, then each one is
                    // filtered below.
                    messages = pop3Folder.getMessages(1, pop3Folder.getMessageCount());
                    FetchProfile fetchProfile = new FetchProfile();
                    fetchProfile.add(UIDFolder.FetchProfileItem.UID);
                    pop3Folder.fetch(messages, fetchProfile);

                    // keep only messages whose numeric UID part is greater than the requested one
                    LinkedList<Message> messageList = new LinkedList<>();
                    for (Message eachMessage : messages) {
                        String uid = "empty string";
                        try {
                            uid = pop3Folder.getUID(eachMessage);
                            // Example: a message UID "UID42-x" against a requested "UID40-y" gives
                            // 42 > 40, so it is kept. A UID or requested value with no
                            // "UID<digits>-" part is left out, and a failure in getting or parsing
                            // it is logged and only that message skipped.
                            Pattern pattern = Pattern.compile("UID(\\d+)-");
                            Matcher currentMatcher = pattern.matcher(uid);
                            Matcher propertyMatcher = pattern.matcher(uidProperty);

                            if (currentMatcher.find() && propertyMatcher.find()) {
                                int currentUid = Integer.parseInt(currentMatcher.group(1));
                                int propertyUid = Integer.parseInt(propertyMatcher.group(1));

                                if (currentUid > propertyUid) {
                                    messageList.add(eachMessage);
                                }
                            }
                        } catch (Exception e) {
                            log.warning("Invalid UID format: " + uid);
                        }
                    }
                    messages = messageList.toArray(new Message[0]);
                } else if (terms.isEmpty()) {
                    if (skip == null && max == null) {
                        log.log(Level.INFO, "Getting all messages from folder " + folder);
                        messages = folder.getMessages();
                    } else {
                        log.log(Level.INFO, "Getting messages from folder " + folder + ", skip=" + skip + ", max=" + max);
                        // message numbers are 1-based
                        int start = skip == null ? 1 : 1 + skip;
                        // Example: skip=10 and max=5 with 20 messages give start 11 and end 15,
                        // the 11th to 15th messages. With only 8 messages, start exceeds the count
                        // and an empty array is returned at once, without the fetch below.
                        int end = max == null ? Integer.MAX_VALUE : start + max - 1;
                        int messageCount = folder.getMessageCount();
                        if (start > messageCount) {
                            return new Message[0];
                        }

                        // end is capped at the message count: skip=10 and max=20 with 25 messages
                        // read messages 11 to 25.
                        end = Math.min(end, messageCount);
                        messages = folder.getMessages(start, end);
                    }
                } else {
                    log.log(Level.INFO, "Searching for messages in folder " + folder + " using terms " + terms);
                    SearchTerm masterTerm = new AndTerm(terms.toArray(new SearchTerm[terms.size()]));
                    // Every term must match, since the terms are joined with AndTerm.
                    messages = folder.search(masterTerm);
                    if (skip != null || max != null) {
                        int skipInt = skip == null ? 0 : skip;
                        int length = Math.max(0, messages.length - skipInt);
                        // Here skip and max are applied in memory after the search. Example: 10
                        // results with skip 3 and max 4 give length 7, cut to 4, which copies
                        // results 4 to 7. A skip past the end gives length 0, and a max of 0
                        // leaves the length uncut.
                        if (max != null && max < length && max > 0) {
                            length = max;
                        }

                        Message[] tmpMessages = new Message[length];
                        // An empty copy is used directly, so arraycopy is never called with a
                        // start offset past the end of the results.
                        if (tmpMessages.length < 1) {
                            messages = tmpMessages;
                        } else {
                            System.arraycopy(messages, skipInt, tmpMessages, 0, length);
                            messages = tmpMessages;
                        }
                    }
                }

                log.log(Level.INFO, "Fetching found messages");

                /**
                 * Pre-fetch the content info, envelope and flags of the found messages.
                 */
                FetchProfile fetchProfile = new FetchProfile();

                // CONTENT_INFO, ENVELOPE and FLAGS are requested together, so the structure,
                // headers and flags of all found messages can be loaded before they are returned.
                fetchProfile.add(FetchProfile.Item.CONTENT_INFO);

                // The Envelope is a popular set of attributes such as the From, To, Cc, Bcc, ReplyTo, Subject and Date attributes; it does not include the content itself.
                fetchProfile.add(FetchProfile.Item.ENVELOPE);
                fetchProfile.add(FetchProfile.Item.FLAGS);
                try {
                    // When you invoke fetch, the JavaMail(tm) implementation is free to optimize the loading of the message envelopes of the specified Messages.
                    folder.fetch(messages, fetchProfile);
                } catch (MessagingException messagingException) {
                    // If the bulk fetch fails, it is repeated with an empty profile that requests
                    // no items, and each message then loads its own data when read.
                    log.log(Level.WARNING, "Error while reading messages. Disabling fetch profile to fetch only envelopes. This results in slower performance, but errors can be caught on a per-message basis", messagingException);
                    folder.fetch(messages, new FetchProfile());
                }

                // If the fetch closed the folder, it is reopened with the mode chosen above, so
                // the returned messages stay usable.
                if (!folder.isOpen()) {
                    log.log(Level.WARNING, "Calling fetch() closed the folder " + folder + ", re-opening it");
                    folder.open(this.folderMode);
                }

                // The folder stays open as lastAccessedFolder, so the returned messages can be
                // read until the next readMessages, getMessageCount or disconnect closes it.
                return messages;
            }
        } else {
            throw new FeedbackException("You must call EmailConnectPOP or EmailConnectIMAP before reading messages");
        }
    }

    private List<SearchTerm> createSearchTerms(Map<String, String> properties) {
        List<SearchTerm> terms = new LinkedList<>();
        String from = properties.get("from");
        // Each key that is present adds one term, and absent keys add none; the text terms use
        // JavaMail's substring matching.
        if (from != null) {
            terms.add(new FromStringTerm(from));
        }

        String recipient = properties.get("to");
        if (recipient != null) {
            terms.add(new RecipientStringTerm(Message.RecipientType.TO, recipient));
        }

        String subject = properties.get("subject");
        if (subject != null) {
            terms.add(new SubjectTerm(subject));
        }

        String messageId = properties.get("messageId");
        if (messageId != null) {
            // Example: "id1\nid2" gives an OrTerm of two MessageIDTerm values that matches either.
            // The else branch is reached only when split returns nothing, as for a value made only
            // of newlines; the whole value is then used as one ID.
            String[] messageIds = messageId.split("\n");
            if (messageIds.length > 0) {
                MessageIDTerm[] messageIDTerms = new MessageIDTerm[messageIds.length];

                for(int i = 0; i < messageIds.length; ++i) {
                    String id = messageIds[i];
                    messageIDTerms[i] = new MessageIDTerm(id);
                }

                terms.add(new OrTerm(messageIDTerms));
            } else {
                terms.add(new MessageIDTerm(messageId));
            }
        }

        String body = properties.get("body");
        if (body != null) {
            terms.add(new BodyTerm(body));
        }

        String dateFrom = properties.get("dateFrom");
        Date date;
        if (dateFrom != null) {
            date = this.stringToDate(dateFrom);
            // dateFrom and dateTo are inclusive bounds on the sent date. The received-date keys below
            // work the same way.
            terms.add(new SentDateTerm(ComparisonTerm.GE, date));
        }

        String dateTo = properties.get("dateTo");
        if (dateTo != null) {
            date = this.stringToDate(dateTo);
            terms.add(new SentDateTerm(ComparisonTerm.LE, date));
        }

        String sentDateFrom = properties.get("receivedDateFrom");
        if (sentDateFrom != null) {
            date = this.stringToDate(sentDateFrom);
            terms.add(new ReceivedDateTerm(ComparisonTerm.GE, date));
        }

        String sentDateTo = properties.get("receivedDateTo");
        if (sentDateTo != null) {
            date = this.stringToDate(sentDateTo);
            terms.add(new ReceivedDateTerm(ComparisonTerm.LE, date));
        }

        String flagged = properties.get("flagged");
        if (flagged != null) {
            terms.add(new FlagTerm(new Flags(Flags.Flag.FLAGGED), PluginUtils.booleanForString(flagged, false)));
        }

        // The default "false" leaves deleted messages out unless asked for: "true" keeps only
        // deleted messages, and "any" adds no term at all.
        String deleted = properties.getOrDefault("deleted", "false");
        if (deleted != null && !"any".equalsIgnoreCase(deleted)) {
            terms.add(new FlagTerm(new Flags(Flags.Flag.DELETED), PluginUtils.booleanForString(deleted, false)));
        }

        // "read" takes precedence over "viewed" when both are present; its value selects seen or
        // unseen messages.
        String viewed = properties.get("read");
        if (viewed == null) {
            viewed = properties.get("viewed");
        }

        if (viewed != null) {
            terms.add(new FlagTerm(new Flags(Flags.Flag.SEEN), PluginUtils.booleanForString(viewed, false)));
        }

        return terms;
    }

    private void _checkInboundConnection() throws FeedbackException {
        // Checks only that a store exists, not that it is still connected.
        if (this.inboundStore == null) {
            throw new FeedbackException("You must call EmailConnectIMAP or EmailConnectPOP before reading/writing data from an email server");
        }
    }

    public Integer stringToInteger(String s) {
        // Null and "" give null; any other text must parse as an int, or NumberFormatException is
        // thrown.
        return s != null && !s.isEmpty() ? Integer.valueOf(s) : null;
    }

    private Date stringToDate(String dateFrom) {
        Date date;
        // Parse failures are rethrown unchecked, so createSearchTerms need not declare
        // ParseException. The formats used can be changed through setDateFormat, setTimeFormat and
        // setDateTimeFormat.
        try {
            date = this.dateForFmString(dateFrom);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        return date;
    }

    private Date dateForFmString(String dateFrom) throws ParseException {
        Date result;
        // A value holding both a space and a slash is parsed as date and time, first in the medium
        // locale style and then as US "M/d/yyyy h:mm a". A value with only a colon is parsed as a
        // time, and anything else as a date. Parse failures reach the caller of stringToDate as
        // RuntimeException.
        if (dateFrom.indexOf(' ') != -1 && dateFrom.indexOf('/') != -1) {
            try {
                result = this.datetimeFormat.parse(dateFrom);
            } catch (ParseException e) {
                result = (new SimpleDateFormat("M/d/yyyy h:mm a", Locale.US)).parse(dateFrom);
            }
        } else if (dateFrom.indexOf(':') != -1) {
            result = this.timeFormat.parse(dateFrom);
        } else {
            result = this.dateFormat.parse(dateFrom);
        }

        return result;
    }


    @Override
    public synchronized Folder getFolder() {
        // Returns the folder left open by the last read, or null after disconnect or when none has
        // been opened.
        return this.lastAccessedFolder;
    }


    @Override
    public synchronized void bodySubstitute(String searchString, String replaceString) throws FeedbackException, MessagingException {
        this.checkForExistingMessage();
        this.pluginMessage.bodySubstitute(searchString, replaceString);
    }


    @Override
    public synchronized boolean folderModeIsReadOnly() {
        // Reflects only the last readMessages call; before any such call folderMode is 0 and this
        // returns false. getMessageCount does not change it.
        return this.folderMode == Folder.READ_ONLY;
    }

    @Override
    public synchronized void moveCurrentMessage(String folder) throws FeedbackException, MessagingException, IOException {
        // Checks run in order: folder name, inbound connection, POP connection, then current
        // message.
        if (folder == null) {
            throw new FeedbackException("You did not specify a folder to move the message to");
        } else {
            this._checkInboundConnection();
            if (this.connectionIsPop()) {
                throw new FeedbackException("Moving messages is only supported by IMAP mailboxes");
            } else if (this.currentMessage == null) {
                throw new FeedbackException("Before moving a message you must call EmailCreate (for copying outgoing message) or EmailGetNextMessage (for moving incoming messages)");
            } else {
                // The target folder is looked up by name on the connected inbound store.
                Folder f = this.inboundStore.getFolder(folder);
                if (f == null) {
                    throw new FeedbackException("Could not get folder '" + folder + "'");
                } else {
                    if (!f.exists()) {
                        // A missing target folder is created to hold messages only.
                        f.create(Folder.HOLDS_MESSAGES);
                    }

                    Folder oldFolder = null;
                    Message toAppend;
                    // An incoming message keeps its source folder for the delete below. An
                    // outgoing PluginMessage is built into a MIME message, given the current time
                    // as sent date if it has none, and has no source folder.
                    if (this.currentMessage instanceof Message) {
                        toAppend = (Message)this.currentMessage;
                        oldFolder = toAppend.getFolder();
                    } else {
                        if (!(this.currentMessage instanceof PluginMessage)) {
                            throw new IllegalStateException("currentMessage is not a javax.mail.Message or com.nortetix.emailplugin.PluginMessage");
                        }

                        toAppend = ((PluginMessage)this.currentMessage).buildMimeMessage();
                        if (toAppend.getSentDate() == null) {
                            toAppend.setSentDate(new Date());
                        }
                    }

                    // appendMessages copies the message into the target folder; what happens to
                    // the original is decided below.
                    f.appendMessages(new Message[]{toAppend});

                    // Nothing is deleted when the current message is an outgoing PluginMessage, or
                    // when its source folder was opened read-only. In those cases the
                    // appended copy stays, the original is left in place and the details are
                    // logged. Otherwise the original is only flagged DELETED below, and it
                    // disappears when its folder is closed with expunge.
                    if (oldFolder == null || oldFolder.getMode() == Folder.READ_ONLY || !(this.currentMessage instanceof Message)) {

                        if (oldFolder != null) {
                            log.severe("Old Folder name: " + oldFolder.getFullName());
                            log.info("Folder Mode: " + (oldFolder.getMode() == Folder.READ_ONLY ? "READ_ONLY" : "READ_WRITE"));
                        } else {
                            log.severe("Old Folder: null");
                        }
                        if (this.currentMessage instanceof Message) {
                            log.severe("Current Message: " + currentMessage.toString());
                        } else {
                            log.severe("Current Message is not an instance of Message.");
                        }

                        return;
                    }

                    ((Message)this.currentMessage).setFlag(Flags.Flag.DELETED, true);
                    log.info("Old email or label deleted.");
                }
            }
        }
    }

    @Override
    public synchronized void setCurrentMessage(PluginMessage currentMessage) {
        // Both overloads replace whatever message was current, incoming or outgoing; a null
        // argument clears it.
        this.currentMessage = currentMessage;
    }

    @Override
    public synchronized void setCurrentMessage(Message currentMessage) {
        this.currentMessage = currentMessage;
    }


    @Override
    public synchronized void setExpungeOverride(@Nullable Boolean override) {
        // Null returns to deciding by the folder's permanent flags; true or false forces expunge
        // on or off when the folder is closed.
        this.expungeOverride = override;
    }


    @Override
    public synchronized Callable<Integer> getProgressMonitor() throws MessagingException, IOException {
        return this.pluginMessage.getProgressMonitor();
    }

    File chooseFile(Component parent, FileChooserOptions options) throws FeedbackException {
        log.log(Level.FINE, "Showing file chooser dialog");
        // The dialog's selection mode, title and starting directory all come from options.
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(options.getFileSelectionMode());
        chooser.setDialogTitle(options.getTitle());
        chooser.setCurrentDirectory(options.getInitialDir());

        // showOpenDialog blocks until the user closes the dialog.
        int returnVal = chooser.showOpenDialog(parent);
        // Cancelling the dialog, or an error in it, ends in FeedbackException.
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            log.info("File path: " + file.getAbsolutePath());
            return file;
        } else {
            throw new FeedbackException("User cancelled File Chooser");
        }
    }

    @Override
    public void setDateFormat(DateFormat dateFormat) {
        // A replaced format applies to the next dates parsed for search terms; the time and
        // date-time setters below work the same way.
        this.dateFormat = dateFormat;
    }

    @Override
    public void setTimeFormat(DateFormat timeFormat) {
        this.timeFormat = timeFormat;
    }

    @Override
    public void setDateTimeFormat(DateFormat datetimeFormat) {
        this.datetimeFormat = datetimeFormat;
    }
}
