package com.nortetix.emailcampaign;

import com.nortetix.aws.AwsRequest;
import com.nortetix.core.FeedbackException;
import com.nortetix.fmkit.FMFunction;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.fmkit.QuadChar;
import com.nortetix.fmkit.RegisterablePlugin;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMNumber;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.fmkit.types.InputStreamInfo;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.License;
import com.nortetix.license.client.LicenseExceededException;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * FileMaker JNI Plugin Wrapper
 *
 */

public class CloudMailPlugin extends RegisterablePlugin {

	private BulkEmailModel model = new BulkEmailModel();

	/**
	 * Every change of registration resets this from the registration's demo flag.
	 */
	private boolean demoMode = true;//true by default until we call CMRegister and get a key back
	/**
	 * Filled only by CMAddRecipient while demoMode is true, so addresses added after registration
	 * are never counted.
	 */
	private Set<String> uniqueRecipients = new HashSet<String>(10);

	static {
		// Runs once when the class loads and applies to AwsRequest for every plugin instance.
		AwsRequest.setDebugMode(true);
	}

	@Override
	public QuadChar getShortId() {
		return new QuadChar("blkE");
	}

	@Override
	public String getHelpText() {
		return "Offloads large email broadcasts to Amazon SES.";
	}

	@Override
	public void shutdown() throws IOException {
		// The model is shut down first. An IOException from the parent is printed and swallowed,
		// so it does not propagate to the caller.
		model.shutdown();
		try {
			super.shutdown();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@FMFunction(showInScriptSteps = false)
	public FMText CMLastError() {
		return super.defaultLastError();
	}

	@FMFunction
	public FMType CMVersion() {
		return super.defaultVersion();
	}

	@FMFunction(prototype = "licenseKey; registeredTo")
	public void CMRegister(String licenseKey, String registeredTo) throws InvalidLicenseException {
		super.defaultRegister(licenseKey, registeredTo);
	}

	@Override
	protected void registrationDidChange() {
		// The parent's bookkeeping runs first, so getRegistration() reflects the new registration
		// when demoMode is refreshed.
		super.registrationDidChange();
		demoMode = getRegistration().isDemo();
	}

	@FMFunction(prototype = "isErrorCaptureEnabled", showInScriptSteps = false)
	public void CMSetErrorCapture(boolean errorCapture) {
		super.defaultSetErrorCapture(errorCapture);
	}

	@FMFunction(prototype = "accessKey; secretKey")
	public FMText CMSetAmazonCredentials(String accessKey, String secretKey) throws IOException, FeedbackException {
		try {
			model.setAmazonCredentials(accessKey, secretKey);
			String instanceIpAddress = model.getInstanceIpAddress();
			// The model may report the missing address as the literal text "null" as well as a
			// real null, so both mean the instance has no IP address yet.
			if (null == instanceIpAddress || "null".equals(instanceIpAddress)) {
				return new FMText(
						getContext(),
						"CloudMail is initializing and does not have an IP address yet. This usually takes 1-5 minutes; please wait a minute or two and check again. This will only happen once until CloudMail is upgraded.");
			} else {
				return new FMText(getContext(), "CloudMail is up and running at IP address " + instanceIpAddress);
			}
		} catch (UnknownHostException e) {
			throw new FeedbackException(
					"Your network connection does not appear to be working. You must have a network connection in order to use this plug-in.");
		}
	}

	@FMFunction
	public FMNumber CMIsProductionMode() throws IOException, FeedbackException {
		return new FMNumber(model.isInProductionMode());
	}

	@FMFunction
	public void CMClearRecipients() {
		model.clearRecipients();
	}

	@FMFunction(prototype = "recipient")
	public void CMAddRecipient(String recipient) throws FeedbackException {
		if (StringUtils.isEmpty(recipient)) {
			throw new FeedbackException("CMAddRecipient was called with an empty recipient.");
		}

		// Track unique recipients for the demo-mode limit
		if (demoMode) {
			uniqueRecipients.add(recipient);
		}

		model.addRecipient(recipient);
	}

	@FMFunction(prototype = "customUnsubscribeLink")
	public void CMSetCustomUnsubscribeLink(String customUnsubscribeLink) {
		Logger log = Logger.getLogger("CMSetCustomUnsubscribeLink");
		// An empty value is still handed to the model, which is what reverts the link to the
		// default.
		if (StringUtils.isEmpty(customUnsubscribeLink)) {
			log.warning("Custom Unsubscribe URL was null or empty; setting the unsubscribe link to default.");
		} else {
			log.info("Setting custom unsubscribe link, value: " + customUnsubscribeLink);
		}
		model.setCustomUnsubscribeLink(customUnsubscribeLink);
	}

	/**
	 * Queues a message to Amazon from the specified sender.
	 *
	 * @param htmlMessage The message HTML.
	 * @param plainTextMessage The message as plain text (no HTML).
	 * @param subject The message subject line.
	 * @param fromAddress The email address to send this message From.
	 * @param campaignName The name of this campaign - arbitrary text used by the script.
	 * @param options Optional array of string key value pairs. An empty String or null value is
	 *           acceptable and would be treated the same as not passing in an options parameter
	 *           at all. These function options are only used to adjust the default function
	 *           parameters listed above. Options are delimited by semicolons and in the format
	 *           key=value.</br>
	 *           Example: Passing in a dnsName option with a value leads to the following string: </br>
	 *           "dnsName=myDnsName"</br>
	 *           Other options are as follows:</br>
	 *           <ul>
	 *           <li>"disableLinkTracking"=("1"|"true"|"yes"):
	 *           For this specific message, disables link tracking. Valid values are 1, true, and yes</li>
	 *           <li>"enableSSL"=("1"|"true"|"yes"):
	 *           Parsed and validated, but not currently passed on; messages are queued without SSL.</li>
	 *           </ul>
	 * @throws FeedbackException
	 * @throws IOException
	 * @throws LicenseExceededException
	 * @throws InvalidLicenseException
	 */

	@FMFunction(prototype = "htmlMessage; plainTextMessage; subject; fromAddress; campaignName {; options...}")
	public void CMQueueMessage(String htmlMessage, String plainTextMessage, String subject,
			String fromAddress, String campaignName, String... options) throws IOException,
			FeedbackException, InvalidLicenseException {
		Logger log = Logger.getLogger("CMQueueMessage");

		// Enforce 10-recipient limit for demo mode
		if (demoMode && uniqueRecipients.size() > 10) {
			License license = null;
			try {
				license = getRegistration().getLicense();
			} catch (InvalidLicenseException e) {
				throw new FeedbackException(e);
			}
			throw new LicenseExceededException(
					"In demo mode, you are limited to 10 unique email recipients. Purchase a license key, or quit FileMaker and start it back up to clear the recipient list.",
					license);
		}

		// if they're not in demo mode, they should be using their own credentials
		if (!demoMode && model.isUsingDemoAccount()) {
			throw new FeedbackException("You must set up your own AWS account and call CMSetAmazonCredentials with that AWS account, " +
					"instead of using the demo credentials that come with CloudMail. " +
					"See the CloudMail documentation for steps.");
		}

		/*******************************************************************
		 * Options Extraction
		 *******************************************************************/
		String customDnsName = null;
		boolean disableLinkTracking = false;
		boolean enableSSL = false;
		// Each varargs element is one key=value pair. Keys match case-insensitively, and unknown
		// keys that carry a value are ignored without a warning.
		if(options != null) for(String option : options) {
			// String.split drops trailing empty strings, so "key=" yields one element. "a=b=c"
			// yields three and is rejected. "=value" yields an empty key that matches nothing and
			// is silently skipped.
			String[] split = option.split("=");
			if(split.length == 2) {
				String key = split[0];
				String value = split[1];

				if("dnsName".equalsIgnoreCase(key)) {
					if(!StringUtils.isEmpty(value)) {
						customDnsName = value;
					} else {
						log.warning("dnsName option for CMQueueMessage is empty. Ignoring.");
					}
				}
				
				if("disableLinkTracking".equalsIgnoreCase(key)) {
					if(!StringUtils.isEmpty(value)) {
						// Values are lowercased before comparing, so "TRUE" or "Yes" also enable
						// the option.
						if(List.of("1","true","yes").contains(value.toLowerCase())) {
							log.info("Disabling link tracking for this message.");
							disableLinkTracking = true;
						} else {
							log.warning("Invalid value for disableLinkTracking option in CMQueueMessage options. Must be '1', 'true', or 'yes'. Ignoring and moving on with default function.");
						}
					} else {
						log.warning("disableLinkTracking option for CMQueueMessage is empty. Ignoring.");
					}
				}
				
				if("enableSSL".equalsIgnoreCase(key)) {
					if(!StringUtils.isEmpty(value)) {
						if(List.of("1","true","yes").contains(value.toLowerCase())) {
							log.info("Enabling SSL");
							enableSSL = true;
						} else {
							log.warning("Invalid value for enableSSL option in CMQueueMessage options. Must be '1', 'true', or 'yes'. Ignoring and defaulting to false");
						}
					} else {
						log.warning("enableSSL option for CMQueueMessage is empty. Ignoring.");
					}
				}
			} else if(split.length == 1) {
				// With a single element, a trailing '=' means the key had an empty value. Any
				// other lone token has no '=' at all and is malformed.
				if(option.endsWith("=")) {
					//Key with an empty value; ignored
				} else {
					throw new FeedbackException("'options' parameter is malformed. It should be in the format \"key1=value1;key2=value2\"");
				}
			} else {
				throw new FeedbackException("'options' parameter is malformed. It should be in the format \"key1=value1;key2=value2\"");
			}
		}

		model.queueMessage(htmlMessage, plainTextMessage, subject, fromAddress, campaignName, customDnsName, disableLinkTracking, false);
	}

	/**
	 * Adds an address to the blacklist.
	 *
	 * @param address The bad address to suppress.
	 * @param date The date the address was added.
	 * @param campaignName A campaign name to associate with this blacklist item.
	 * @throws IOException
	 * @throws FeedbackException
	 */
	@FMFunction(prototype = "address; date; campaignName")
	public void CMAddToBlacklist(String address, Date date, String campaignName) throws IOException,
			FeedbackException {
		model.addToBlacklist(address, date, campaignName);
	}

	/**
	 * Removes an address from the blacklist.
	 *
	 * @param emailAddress The address to remove from the blacklist.
	 * @throws IOException
	 * @throws FeedbackException
	 */
	@FMFunction(prototype = "emailAddress")
	public void CMRemoveFromBlackList(String emailAddress) throws IOException, FeedbackException {
		model.removeFromBlacklist(emailAddress);
	}

	/**
	 * Advances to the next result, if possible.
	 *
	 * @return 1 if there is another result, 0 if there are no more results.
	 * @throws IOException
	 * @throws InterruptedException
	 */
	@FMFunction(prototype = "type")
	public FMNumber CMNextResult(String type) throws IOException, InterruptedException {
		// The type is lowercased before valueOf, so only QueueType constants with all-lowercase
		// names can ever match. An unknown name makes valueOf throw IllegalArgumentException.
		boolean result = model.nextResult(QueueType.valueOf(type.toLowerCase()));
		return new FMNumber(result);
	}

	@FMFunction(prototype = "columnName")
	public FMType CMGetResultInfo(String columnName) {
		Object result = model.getResultInfo(columnName);
		return FMType.bestTypeForJavaObject(getContext(), result);
	}

	/**
	 * Sets the template for customized unsubscribe pages. See the CloudMail documentation for more
	 * information.
	 *
	 * @param unsubscribeConfirmTemplate The name of the file on the FileMaker web server to use as
	 *           the base of the unsubscribe page.
	 * @param unsubscribedTemplate The name of the file on the FileMaker web server to use as the
	 *           base of the "you've been unsubscribed" page.
	 * @throws IOException
	 */
	@FMFunction(prototype = "unsubscribeConfirmTemplate; unsubscribeHtmlTemplate")
	public void CMSetUnsubscribeTemplates(String unsubscribeConfirmTemplate,
			String unsubscribedTemplate) throws IOException {
		model.setUnsubscribePageTemplate(unsubscribeConfirmTemplate, unsubscribedTemplate);
	}

	/**
	 * Uploads a file and returns the URL that it can be accessed at.
	 *
	 * @param resource A container field or file path of a file to upload.
	 * @param uploadName The name to save the resource as; defaults to the resource's own name.
	 * @return A URL to the resource pointing to S3.
	 * @throws IOException
	 * @throws FeedbackException
	 */
	@FMFunction(prototype = "resourcePathOrContainer; uploadName")
	public FMText CMUploadResource(FMData resource, String uploadName) throws IOException,
			FeedbackException {
		// Checked before the stream is opened, so a missing argument gives a readable message.
		if (resource == null) {
			throw new FeedbackException("You must supply a container field or file path");
		}
		InputStreamInfo inputStreamInfo = PluginUtils.getInputStreamInfo(resource, this.getContext());

		// Only null falls back to the resource's own name. An empty string is passed through as
		// the upload name.
		if (uploadName == null) {
			uploadName = inputStreamInfo.getName();
		}

		return new FMText(this.getContext(), model.uploadResource(inputStreamInfo.getStream(),
				inputStreamInfo.getLength(), inputStreamInfo.getName(), uploadName,
				inputStreamInfo.getContentType()));
	}

	/**
	 * Deletes an uploaded resource.
	 *
	 * @param resourceUrl The URL to delete. Must be on the originating account.
	 * @throws IOException
	 */
	@FMFunction(prototype = "url")
	public void CMDeleteResource(String resourceUrl) throws IOException {
		model.removeResource(resourceUrl);
	}

	/**
	 * Report problem.
	 * 
	 * @param emailAddress
	 * @param problemDescription
	 * @throws FeedbackException
	 * @throws IOException
	 * @throws InvalidLicenseException
	 */
	@FMFunction(prototype = "emailAddress ; problemDescription")
	public void CMReportProblem(String emailAddress, String problemDescription)
			throws FeedbackException, IOException, InvalidLicenseException {
		// An empty address is rejected before any license lookup.
		if (emailAddress == null || emailAddress.equals("")) {
			throw new FeedbackException("You must enter an email address");

		} else {
			License license = null;
			try {
				// The order ID sent with the report comes from the current license. A failure to
				// read it is wrapped as a FeedbackException.
				license = getRegistration().getLicense();
			} catch (InvalidLicenseException e) {
				throw new FeedbackException(e);
			}
			int orderId = license.getOrderID();
			String licenseInfo = getRegistration().getLicenseInfo();
			reportProblem(emailAddress, problemDescription, "", orderId, licenseInfo, true);
		}
	}
}
