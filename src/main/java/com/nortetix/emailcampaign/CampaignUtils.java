/*
 * Finds or creates the AWS resources the email campaign code relies on: SQS queues, SimpleDB
 * domains and an S3 bucket whose name is kept in a SimpleDB settings item. It also holds small
 * helpers for addresses, template placeholders and storing template links. Each queue method first
 * asks for an existing queue URL and creates the queue only when the service reports it missing.
 * Queue URLs and the bucket name are cached in static fields after their first lookup, and
 * `clearCache` empties these caches so later calls look them up again. Stored link items use a
 * shared chunk size and zero-padded expiration values.
 */
package com.nortetix.emailcampaign;

import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.BucketAlreadyOwnedByYouException;
import com.nortetix.aws.exception.NoSuchDomainException;
import com.nortetix.aws.exception.QueueAlreadyExistsException;
import com.nortetix.aws.exception.QueueDoesNotExistException;
import com.nortetix.aws.s3.CreateBucketRequest;
import com.nortetix.aws.s3.PutBucketModifierRequest;
import com.nortetix.aws.simpledb.CreateDomainRequest;
import com.nortetix.aws.simpledb.DeleteDomainRequest;
import com.nortetix.aws.simpledb.GetAttributesRequest;
import com.nortetix.aws.simpledb.ListDomains;
import com.nortetix.aws.simpledb.PutAttributesRequest;
import com.nortetix.aws.sqs.CreateQueue;
import com.nortetix.aws.sqs.GetQueueUrl;
import com.nortetix.aws.sqs.SetQueueAttributes;
import com.nortetix.data.MultiMap;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CampaignUtils {
    private static final Logger log = Logger.getLogger(CampaignUtils.class.getName());
    final static String BLACKLIST_DOMAIN = "EmailBlacklist";
    private final static String SETTINGS_DOMAIN = "CloudMail_Settings";
    final static String TEMPLATE_DOMAIN = "CloudMail_Templates";
    final static String CAMPAIGN_BY_MESSAGEID_DOMAIN = "CloudMail_CampaignByMessageId";
    final static String UNSUBSCRIBE_CONFIRM_TEMPLATE = "CloudMail/templates/unsubscribeConfirm";
    final static String UNSUBSCRIBED_TEMPLATE = "CloudMail/templates/unsubscribed";
    final static String IMAGE_ID = "ami-0b45dd78feee0f492";
    final static String CLOUDMAIL_ACTIVATION_QUEUE = "https://sqs.us-east-1.amazonaws.com/YOUR_AWS_ACCOUNT_ID/CloudMail_activations";
    final static String ROLE_NAME = "CloudMail_Role";
    final static String POLICY_NAME = "CloudMail_Policy";
    final static String PROFILE_NAME = "CloudMail_Profile";
    final static String GROUP_NAME = "CloudMail";
    final static String SNS_TOPIC_NAME = "CloudMail_notifications";
    /**
     * Chunk size used by `storeHrefList` when splitting links into items. `getItemNumber` also
     * falls back to it when no size is given.
     */
    final static int MAX_LINKS_PER_ITEM = 125;
    private final static String CLOUD_MAIL_TO_SERVER = "CloudMail_ToServer";
    private final static String CLOUD_MAIL_MESSAGES = "CloudMail_EmailsToSend";
    private final static String CLOUDMAIL_BUCKETNAME_KEY = "cloudMailBucketName";
    private final static String DATE_PADDING;

    // A run of zeros as wide as the largest long, used to pad numbers to a fixed width
    static {
        // `Long.MAX_VALUE` has 19 digits, so the padding is 19 zeros.
        int padDigits = String.valueOf(Long.MAX_VALUE).length();
        char[] chars = new char[padDigits];
        Arrays.fill(chars, '0');
        DATE_PADDING = new String(chars);
    }

    /**
     * Queue URLs keyed by message type. `createToClientQueue` fills it and `clearCache` empties
     * it.
     */
    private final static Map<QueueType, String> toClientQueues = new HashMap<>();

    static void clearCache() {
        toServerQueue = null;
        messageQueue = null;
        emailCampaignBucket = null;
        toClientQueues.clear();
    }

    private static String toServerQueue;

    /**
     * Returns the URL of the to-server queue. When the queue is missing, it creates the queue and
     * attaches a policy so the notification topic can send to it. A queue that already exists
     * keeps its current policy, and the URL is cached after the first successful call.
     */
    @NotNull
    static String createToServerQueue() throws IOException {
        if (toServerQueue == null) {
            try {
                toServerQueue = new GetQueueUrl(Signer.getSignerForRole(), true, CLOUD_MAIL_TO_SERVER).call();
            } catch (QueueDoesNotExistException e) {
                // Both ARNs are built for us-east-1 using the account of the role signer.
                String awsAccountId = Signer.getSignerForRole().getAwsAccountId();
                String snsArn = "arn:aws:sns:us-east-1:" + awsAccountId + ":" + SNS_TOPIC_NAME;
                String queueArn = "arn:aws:sqs:us-east-1:" + awsAccountId + ":" + CLOUD_MAIL_TO_SERVER;
                try {
                    toServerQueue = new CreateQueue(Signer.getSignerForRole(), true, CLOUD_MAIL_TO_SERVER).call();
                } catch (QueueAlreadyExistsException e1) {
                    throw new RuntimeException(e);
                }
                // Allows `sqs:SendMessage` on this queue from any principal, but only when the
                // source ARN equals the notifications topic.
                String policyDocument = "{\n" +
                        "  \"Version\":\"2012-10-17\",\n" +
                        "  \"Statement\":[\n" +
                        "    {\n" +
                        "      \"Effect\":\"Allow\",\n" +
                        "      \"Principal\":\"*\",\n" +
                        "      \"Action\":\"sqs:SendMessage\",\n" +
                        "      \"Resource\":\"" + queueArn + "\",\n" +
                        "      \"Condition\":{\n" +
                        "        \"ArnEquals\":{\n" +
                        "          \"aws:SourceArn\":\"" + snsArn + "\"\n" +
                        "        }\n" +
                        "      }\n" +
                        "    }\n" +
                        "  ]\n" +
                        "}";
                new SetQueueAttributes(Signer.getSignerForRole(), true, toServerQueue).setAttribute("Policy", policyDocument).call();
            }
        }
        return toServerQueue;
    }

    private static String messageQueue;

    /**
     * Same find-or-create pattern as `createToServerQueue`, for the queue of emails to send, with
     * no policy attached.
     */
    @NotNull
    static String createEmailQueue() throws IOException {
        if (messageQueue == null) {
            try {
                messageQueue = new GetQueueUrl(Signer.getSignerForRole(), true, CLOUD_MAIL_MESSAGES).call();
            } catch (QueueDoesNotExistException e) {
                try {
                    messageQueue = new CreateQueue(Signer.getSignerForRole(), true, CLOUD_MAIL_MESSAGES).call();
                } catch (QueueAlreadyExistsException e1) {
                    throw new RuntimeException(e);
                }
            }
        }
        return messageQueue;
    }

    /**
     * The queue name is built from the type's string form. A newly created queue gets a retention
     * of 1,209,600 seconds, which is 14 days.
     */
    @NotNull
    static String createToClientQueue(QueueType messageType) throws IOException {
        String result = toClientQueues.get(messageType);
        if (result==null) {
            String queueName = "CloudMail_ToClient_" + messageType;
            try {
                result = new GetQueueUrl(Signer.getSignerForRole(), true, queueName).call();
                toClientQueues.put(messageType, result);
            } catch (QueueDoesNotExistException e) {
                try {
                    result = new CreateQueue(Signer.getSignerForRole(), true, queueName).setMessageRetentionPeriodSeconds(1_209_600).call();
                    toClientQueues.put(messageType, result);
                } catch (QueueAlreadyExistsException e1) {
                    throw new RuntimeException(e);
                }
            }
        }
        return result;
    }

    /**
     * Reads the shared "settings" item and returns the named attribute if it is present. When the
     * domain, item or attribute is missing, it creates the domain and a bucket with a random UUID
     * suffix. It then records that bucket name as the bucket-name setting and calls itself to read
     * the setting back.
     */
    private static String getSetting(String settingName) throws IOException {
        try {
            MultiMap<String, String> settings = new GetAttributesRequest(Signer.getSignerForRole(), true, SETTINGS_DOMAIN, "settings", true).call().orElse(null);
            if (settings != null) {
                String result = settings.getFirst(settingName);
                if (result != null) return result;
            }
        } catch (NoSuchDomainException e) {
            log.log(Level.INFO, "Settings domain does not exist; it will be created.");
        }
        // Runs whether or not the domain already existed, since a missing item or attribute also
        // reaches this point.
        new CreateDomainRequest(Signer.getSignerForRole(), true, SETTINGS_DOMAIN).call();
        String bucketName = "com.example.cloudmail." + UUID.randomUUID();
        try {
            new CreateBucketRequest(Signer.getSignerForRole(), bucketName, true).call();
            // Public ACLs are blocked, but public bucket policies are left allowed so the read
            // policy below can be applied.
            new PutBucketModifierRequest(Signer.getSignerForRole(), true, bucketName, "publicAccessBlock",
                    "<PublicAccessBlockConfiguration xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">\n" +
                            "   <BlockPublicAcls>true</BlockPublicAcls>\n" +
                            "   <IgnorePublicAcls>true</IgnorePublicAcls>\n" +
                            "   <BlockPublicPolicy>false</BlockPublicPolicy>\n" +
                            "   <RestrictPublicBuckets>false</RestrictPublicBuckets>\n" +
                            "</PublicAccessBlockConfiguration>").call();
            // Grants anyone `s3:GetObject` on every object in the new bucket.
            String anonymousReadOnlyPolicy = "{\n" +
            "  \"Version\":\"2012-10-17\",\n" +
            "  \"Statement\":[\n" +
            "    {\n" +
            "      \"Sid\":\"AddPerm\",\n" +
            "      \"Effect\":\"Allow\",\n" +
            "      \"Principal\": \"*\",\n" +
            "      \"Action\":[\"s3:GetObject\"],\n" +
            "      \"Resource\":[\"arn:aws:s3:::" + bucketName + "/*\"]\n" +
            "    }\n" +
            "  ]\n" +
            "}";
            new PutBucketModifierRequest(Signer.getSignerForRole(), true, bucketName, "policy", anonymousReadOnlyPolicy).call();
        } catch (BucketAlreadyOwnedByYouException e) {
            //do nothing
        }
        // Still runs after `BucketAlreadyOwnedByYouException`, in which case the policy steps
        // above were skipped.
        new PutAttributesRequest(Signer.getSignerForRole(), true, SETTINGS_DOMAIN, "settings").setAttribute(CLOUDMAIL_BUCKETNAME_KEY, bucketName).call();
        return getSetting(settingName);
    }

    /**
     * Writes one attribute into the same settings item that `getSetting` reads.
     */
    public static void putSetting(String settingName, String value) throws IOException {
        new PutAttributesRequest(Signer.getSignerForRole(), true, SETTINGS_DOMAIN, "settings").setAttribute(settingName, value).call();
    }

    //cache for the email campaign bucket name.
    private static String emailCampaignBucket = null;

    /**
     * Repeats `getSetting` until it yields a value, then serves the cached name until `clearCache`
     * runs.
     */
    static String getEmailCampaignBucket() throws IOException {
        while (emailCampaignBucket == null) {
            emailCampaignBucket = getSetting(CLOUDMAIL_BUCKETNAME_KEY);
        }
        return emailCampaignBucket;
    }

    @NotNull
    static String parseAddress(String recipient) {
        String recipientAddress = recipient;
        final int openBracket = recipientAddress.indexOf('<');
        if (openBracket != -1) {
            int closeBracket = recipientAddress.indexOf('>', openBracket);
            if (closeBracket == -1)
                closeBracket = recipientAddress.length();
            recipientAddress = recipientAddress.substring(openBracket + 1, closeBracket);
        }
        return recipientAddress;
    }

    /**
     * Replaces every "[key]" with its value, using an empty string for a null value. A null map
     * leaves the template as is. Entries are applied in map iteration order, so a value containing
     * another "[key]" may or may not be replaced.
     */
    static String applyReplacements(String template, @Nullable Map<String, String> replacements) {
        if (replacements != null) {
            for (Map.Entry<String, String> entry : replacements.entrySet()) {
                final String key = entry.getKey();
                template = template.replace("[" + key + "]", entry.getValue() == null ? "" : entry.getValue());
            }
        }
        return template;
    }

    /**
     * After this, the next `getSetting` call recreates the domain and a new bucket, though a
     * cached bucket name stays until `clearCache` runs.
     */
    public static void deleteSettingsDomain() throws IOException {
        new DeleteDomainRequest(Signer.getSignerForRole(), true, SETTINGS_DOMAIN).call();
    }

    static void setupBlacklistDomain() throws IOException {
        if (!doesDomainExist(BLACKLIST_DOMAIN)) {
            new CreateDomainRequest(Signer.getSignerForRole(), true, BLACKLIST_DOMAIN).call();
        }
    }

    /**
     * The item name is the address itself. A null date is stored as an empty string, and other
     * dates are formatted as month/day/year without leading zeros.
     */
    static void blackList(String address, Date date, String campaign) throws IOException {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yyyy");
        new PutAttributesRequest(Signer.getSignerForRole(), true, BLACKLIST_DOMAIN, address).setAttribute("date", date == null ? "" : dateFormat.format(date)).setAttribute("campaign", campaign).call();
    }

    //stores a template's links in the template domain
    static void storeHrefList(String templateId, String campaign, List<Link> hrefList, long expirationDate) throws IOException {
        createTemplateDomain();
        final int totalLinks = hrefList.size();
        //The links are split across several items, at most MAX_LINKS_PER_ITEM per item.
        for (int i = 0; i < totalLinks; i += MAX_LINKS_PER_ITEM) {
            // Item names come from the chunk start. With 300 links, i = 0, 125 and 250 give the
            // names `templateId`, `templateId_1` and `templateId_2`.
            PutAttributesRequest put = new PutAttributesRequest(Signer.getSignerForRole(), true, TEMPLATE_DOMAIN, templateId + getItemNameSuffix(i, MAX_LINKS_PER_ITEM))
                    .setAttribute("campaign", campaign)
                    .setAttribute("expiration", padZeros(String.valueOf(expirationDate)));
            // For example, 300 links give chunks of 125, 125 and 50.
            int chunkSize = Math.min(MAX_LINKS_PER_ITEM, totalLinks - i);
            for (int j = 0; j < chunkSize; ++j) {
                int index = i + j;
                Link link = hrefList.get(index);
                // Attribute names use the overall index, so the second item holds `href125` to
                // `href249`.
                put.setAttribute("href" + index, link.href);
                put.setAttribute("dynamic" + index, link.dynamic ? "1" : "0");
            }
            put.call();
        }
    }

    static void createTemplateDomain() throws IOException {
        if (!doesDomainExist(TEMPLATE_DOMAIN)) {
            new CreateDomainRequest(Signer.getSignerForRole(), true, TEMPLATE_DOMAIN).call();
        }
    }

    /**
     * Prepends 19 zeros and keeps the last max(19, length) characters. For example, "42" becomes
     * 17 zeros followed by "42", while a string of 19 or more characters is returned unchanged.
     */
    static String padZeros(String s) {
        String result = DATE_PADDING + s;
        result = result.substring(result.length() - Math.max(DATE_PADDING.length(), s.length()));
        return result;
    }

    /**
     * Walks the whole `ListDomains` iterator and stops at the first exact match.
     */
    public static boolean doesDomainExist(@NotNull String domain) throws IOException {
        Iterator<String> domains = new ListDomains(Signer.getSignerForRole(), true).call();
        while (domains.hasNext()) {
            String eachDomain = domains.next();
            if (domain.equals(eachDomain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empty for the first item and "_n" for item n, matching the names written by `storeHrefList`.
     */
    public static String getItemNameSuffix(int index, @Nullable Integer maxLinksPerItem) {
        int itemNumber = getItemNumber(index, maxLinksPerItem);
        if (itemNumber == 0)
            return "";
        else
            return "_" + itemNumber;
    }

    /**
     * Floors the index divided by the chunk size, with null meaning `MAX_LINKS_PER_ITEM`. For
     * example, index 130 with size 125 gives item 1.
     */
    public static int getItemNumber(int index, @Nullable Integer maxLinksPerItem) {
        return (int) Math.floor(((double) index) / Optional.ofNullable(maxLinksPerItem).orElse(MAX_LINKS_PER_ITEM));
    }

}
