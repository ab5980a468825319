/*
 * Finds or creates, on first use, the shared cloud resources a mail campaign relies on: SQS
 * queues, SimpleDB domains and an S3 bucket. It caches their URLs or names in static fields, and
 * it also holds small string helpers for addresses, template placeholders and zero-padded expiry
 * values. Each queue getter first asks for the queue's URL and creates the queue only when the
 * lookup reports it missing; the result stays cached until clearCache resets every cache. The
 * bucket name is an attribute of a single settings item, and the first read of that item
 * provisions it. Every remote call is signed with the role signer.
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
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CampaignUtils {
  private static final Logger log = Logger.getLogger(CampaignUtils.class.getName());

  static final String BLACKLIST_DOMAIN = "EmailBlacklist";
  private static final String SETTINGS_DOMAIN = "CloudMail_Settings";
  static final String TEMPLATE_DOMAIN = "CloudMail_Templates";
  static final String CAMPAIGN_BY_MESSAGEID_DOMAIN = "CloudMail_CampaignByMessageId";
  static final String UNSUBSCRIBE_CONFIRM_TEMPLATE = "CloudMail/templates/unsubscribeConfirm";
  static final String UNSUBSCRIBED_TEMPLATE = "CloudMail/templates/unsubscribed";

  static final String IMAGE_ID = "ami-0ea483ce37b775dc7";
  static final String CLOUDMAIL_ACTIVATION_QUEUE = "https://sqs.us-east-1.amazonaws.com/123456789012/CloudMail_activations";
  static final String ROLE_NAME = "CloudMail_Role";
  static final String POLICY_NAME = "CloudMail_Policy";
  static final String PROFILE_NAME = "CloudMail_Profile";
  static final String GROUP_NAME = "CloudMail";
  static final String SNS_TOPIC_NAME = "CloudMail_notifications";

  private static final String CLOUD_MAIL_TO_SERVER = "CloudMail_ToServer";
  private static final String CLOUD_MAIL_MESSAGES = "CloudMail_EmailsToSend";
  private static final String CLOUDMAIL_BUCKETNAME_KEY = "cloudMailBucketName";

  /**
   * A run of zeros as long as the digits of Long.MAX_VALUE (19). padZeros prepends it so that
   * stored numbers sort as strings in numeric order.
   */
  private static final String DATE_PADDING;
  /**
   * Queue URLs keyed by message type, filled by createToClientQueue the first time each type is
   * asked for.
   */
  private static final Map<QueueType, String> toClientQueues = new HashMap<>();
  private static String toServerQueue;
  private static String messageQueue;

  private static String emailCampaignBucket = null;

  /**
   * Drops every cached queue URL and the bucket name, so the next getter call asks the services
   * again.
   */
  static void clearCache() {
    toServerQueue = null;
    messageQueue = null;
    emailCampaignBucket = null;
    toClientQueues.clear();
  }

  static {
    // setup the Date padding
    // the Date is used for expiration
    // if the Date is not fixed width numerically we will get
    // silent error in SimpleDB
    int padDigits = String.valueOf(Long.MAX_VALUE).length();
    char[] chars = new char[padDigits];
    Arrays.fill(chars, '0');
    DATE_PADDING = new String(chars);

  }

  @NotNull
  static String createToServerQueue() throws IOException {
    // A cached URL skips all remote calls; null means the queue has not been looked up yet.
    if (toServerQueue == null) {
      try {
        toServerQueue = new GetQueueUrl(Signer.getSignerForRole(), true, CLOUD_MAIL_TO_SERVER).call();
      } catch (QueueDoesNotExistException e) {
        // Both ARNs are built from the role's account id and the us-east-1 region, and they feed
        // the access policy below.
        final String awsAccountId = Signer.getSignerForRole().getAwsAccountId();
        final String snsArn = "arn:aws:sns:us-east-1:" + awsAccountId + ":" + SNS_TOPIC_NAME;
        final String queueArn = "arn:aws:sqs:us-east-1:" + awsAccountId + ":" + CLOUD_MAIL_TO_SERVER;

        try {
          toServerQueue = new CreateQueue(Signer.getSignerForRole(), true, CLOUD_MAIL_TO_SERVER).call();
        } catch (QueueAlreadyExistsException shouldNotHappen) {
          // some other instance must have created this queue in between the 2 calls
          throw new RuntimeException(e);
        }

        // Lets any principal send to this queue only when the request's source is the
        // notifications topic, so SNS can deliver into it. The policy is applied only right after
        // this call creates the queue, not when the lookup found it.
        final String policy = "{\n" +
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

        new SetQueueAttributes(Signer.getSignerForRole(), true, toServerQueue).setAttribute("Policy", policy).call();
      }
    }
    return toServerQueue;
  }

  @NotNull
  static String createEmailQueue() throws IOException {
    if (messageQueue == null) {
      try {
        messageQueue = new GetQueueUrl(Signer.getSignerForRole(), true, CLOUD_MAIL_MESSAGES).call();
      } catch (QueueDoesNotExistException e) {
        try {
          messageQueue = new CreateQueue(Signer.getSignerForRole(), true, CLOUD_MAIL_MESSAGES).call();
        } catch (QueueAlreadyExistsException shouldNotHappen) {
          // some other instance must have created this queue in between the 2 calls
          throw new RuntimeException(e);
        }
      }
    }
    return messageQueue;
  }

  @NotNull
  static String createToClientQueue(QueueType messageType) throws IOException {
    // Cached per type. A failed lookup or creation leaves the map unchanged, so the next call
    // tries again.
    String result = toClientQueues.get(messageType);
    if (result == null) {
      // The type's string form is appended to the prefix, giving one queue per type.
      String queueName = "CloudMail_ToClient_" + messageType;

      try {
        result = new GetQueueUrl(Signer.getSignerForRole(), true, queueName).call();
        toClientQueues.put(messageType, result);
      } catch (QueueDoesNotExistException e) {
        try {
          // New queues keep unread messages for 1209600 seconds, which is 14 days.
          result = new CreateQueue(Signer.getSignerForRole(), true, queueName).setMessageRetentionPeriodSeconds(1209600).call();
          toClientQueues.put(messageType, result);
        } catch (QueueAlreadyExistsException shouldNotHappen) {
          // some other instance must have created this queue in between the 2 calls
          throw new RuntimeException(e);
        }
      }
    }
    return result;
  }

  /**
   * Reads the named attribute of the single item "settings". When the domain, the item or the
   * attribute is missing, it provisions storage and then rereads by calling itself. Provisioning
   * creates the domain and a bucket named with a random UUID whose objects anyone may read, then
   * stores that bucket name under the bucket key, so the second lookup of that key finds it.
   */
  private static String getSetting(String settingName) throws IOException {
    try {
      MultiMap<String, String> collection = new GetAttributesRequest(Signer.getSignerForRole(), true,
          SETTINGS_DOMAIN, "settings", true).call()
          .orElse(null);
      if (collection != null) {
        String result = collection.getFirst(settingName);
        if (result != null) {
          return result;
        }
      }
    } catch (NoSuchDomainException e) {
      // will be created next
      log.log(Level.INFO, "Settings domain does not exist; it will be created.");
    }

    new CreateDomainRequest(Signer.getSignerForRole(), true, SETTINGS_DOMAIN).call();

    String bucketName = "com.nortetix.cloudmail." + UUID.randomUUID();
    // If the bucket already belongs to this account, the exception is ignored and the name is
    // still stored.
    try {
      new CreateBucketRequest(Signer.getSignerForRole(), bucketName, true).call();

      final String anonymousReadOnlyPolicy = "{\n" +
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
      new PutBucketModifierRequest(Signer.getSignerForRole(), true, bucketName, "policy",
          anonymousReadOnlyPolicy).call();
    } catch (BucketAlreadyOwnedByYouException ignore) {
    }

    new PutAttributesRequest(Signer.getSignerForRole(), true, SETTINGS_DOMAIN, "settings")
        .setAttribute(CLOUDMAIL_BUCKETNAME_KEY, bucketName).call();

    return getSetting(settingName);
  }

  /**
   * Writes one attribute onto the same settings item that getSetting reads.
   */
  public static void putSetting(String settingName, String value) throws IOException {
    new PutAttributesRequest(Signer.getSignerForRole(), true, SETTINGS_DOMAIN, "settings").setAttribute(settingName, value).call();
  }

  static String getEmailCampaignBucket() throws IOException {
    // Repeats until a non-null name is read; that name then stays cached until clearCache.
    while (emailCampaignBucket == null) {
      emailCampaignBucket = getSetting(CLOUDMAIL_BUCKETNAME_KEY);
    }
    return emailCampaignBucket;
  }

  @NotNull
  static String parseAddress(String recipient) {
    String result = recipient;
    int openBracket = result.indexOf('<');
    if (openBracket != -1) {
      int closeBracket = result.indexOf('>', openBracket);
      if (closeBracket == -1) {
        closeBracket = result.length();
      }
      result = result.substring(openBracket + 1, closeBracket);
    }
    return result;
  }

  /**
   * Replaces every "[key]" with its value, and a null value becomes empty text; for example,
   * {"n":"5"} turns "Hi [n]" into "Hi 5". A null map leaves the message as it is.
   */
  static String applyReplacements(String message, @Nullable Map<String, String> replace) {
    if (replace != null) {
      for (Map.Entry<String, String> entry : replace.entrySet()) {
        message = message.replace('[' + entry.getKey() + ']', entry.getValue() == null ? "" : entry.getValue());
      }
    }
    return message;
  }

  public static void deleteSettingsDomain() throws IOException {
    new DeleteDomainRequest(Signer.getSignerForRole(), true, SETTINGS_DOMAIN).call();

  }

  /**
   * Creates the domain only when the listing shows it absent.
   */
  static void setupBlacklistDomain() throws IOException {
    if (!doesDomainExist(BLACKLIST_DOMAIN)) {
      new CreateDomainRequest(Signer.getSignerForRole(), true, BLACKLIST_DOMAIN).call();
    }

  }

  /**
   * The item name is the address itself, and a null date is stored as empty text. A new formatter
   * is made on each call because SimpleDateFormat is not thread-safe.
   */
  static void blackList(String address, Date date, String campaign) throws IOException {
    SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yyyy");
    new PutAttributesRequest(Signer.getSignerForRole(), true, BLACKLIST_DOMAIN, address)
        .setAttribute("date", date == null ? "" : dateFormat.format(date))
        .setAttribute("campaign", campaign)
        .call();
  }

  /**
   * Writes one template item holding the campaign, the zero-padded expiration and, for each link
   * in list order, attributes hrefN and dynamicN ("1" or "0") counted from 0. For example, two
   * links give href0, dynamic0, href1 and dynamic1.
   */
  static void storeHrefList(final String templateId, final String campaign, List<Link> hrefList,
                            final long expirationDate) throws IOException {
    // Ensures the domain exists before the item is written.
    createTemplateDomain();
    PutAttributesRequest put = new PutAttributesRequest(Signer.getSignerForRole(), true, TEMPLATE_DOMAIN, templateId)
        .setAttribute("campaign", campaign)
        .setAttribute("expiration", padZeros(String.valueOf(expirationDate)));
    int n = 0;
    for (Link link : hrefList) {
      put.setAttribute("href" + n, link.href);
      put.setAttribute("dynamic" + n, link.dynamic ? "1" : "0");
      ++n;
    }
    put.call();
  }

  static void createTemplateDomain() throws IOException {
    if (!doesDomainExist(TEMPLATE_DOMAIN)) {
      new CreateDomainRequest(Signer.getSignerForRole(), true, TEMPLATE_DOMAIN).call();
    }
  }

  /**
   * Left-pads to 19 characters, or keeps the input whole if it is longer. For example, "12345"
   * joined to 19 zeros is 24 characters long; keeping the last 19 gives 14 zeros then 12345. Equal
   * width makes SimpleDB's string comparison match numeric order for non-negative values.
   */
  static String padZeros(String date) {
    String placeholder = DATE_PADDING + date;
    placeholder = placeholder.substring(placeholder.length() - Math.max(DATE_PADDING.length(), date.length()));
    return placeholder;
  }

  /**
   * Walks the domain listing and returns true at the first exact, case-sensitive match.
   */
  public static boolean doesDomainExist(@NotNull String domain) throws IOException {
    for (Iterator<String> i = new ListDomains(Signer.getSignerForRole(), true).call(); i.hasNext(); ) {
      String next = i.next();
      if (domain.equals(next)) {
        return true;
      }
    }
    return false;
  }
}
