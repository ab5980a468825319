/*
 * Sets up and drives an AWS-backed bulk email campaign. It takes credentials, finds or launches an
 * EC2 server instance along with its network, security group, IAM role and Elastic IP, queues
 * campaign emails to SQS in chunks, and reads back unsubscribe, view, click and SES notification
 * events one at a time. setAmazonCredentials has to succeed first, because it is the only method
 * that assigns the signer field that checkSigner guards several other calls with. Recipients build
 * up through addRecipient until queueMessage splits them into SQS messages and clears the set.
 * nextResult and getResultInfo act as a cursor: each true result fills the shared row map, a
 * background MessageCollector fills per-type blocking queues, and a single-thread executor deletes
 * consumed messages in batches until shutdown stops both.
 */
package com.nortetix.emailcampaign;

import com.nortetix.aws.Signer;
import com.nortetix.aws.ec2.Address;
import com.nortetix.aws.ec2.AllocateAddress;
import com.nortetix.aws.ec2.AssociateAddressVPC;
import com.nortetix.aws.ec2.AttachInternetGateway;
import com.nortetix.aws.ec2.AuthorizeSecurityGroupIngress;
import com.nortetix.aws.ec2.CreateInternetGateway;
import com.nortetix.aws.ec2.CreateRoute;
import com.nortetix.aws.ec2.CreateSecurityGroup;
import com.nortetix.aws.ec2.CreateSubnet;
import com.nortetix.aws.ec2.CreateTags;
import com.nortetix.aws.ec2.CreateVpc;
import com.nortetix.aws.ec2.DescribeAddresses;
import com.nortetix.aws.ec2.DescribeInstances;
import com.nortetix.aws.ec2.DescribeInternetGateways;
import com.nortetix.aws.ec2.DescribeRouteTables;
import com.nortetix.aws.ec2.DescribeSecurityGroups;
import com.nortetix.aws.ec2.DescribeSubnets;
import com.nortetix.aws.ec2.DescribeVpcs;
import com.nortetix.aws.ec2.DisassociateAddress;
import com.nortetix.aws.ec2.Instance;
import com.nortetix.aws.ec2.InternetGateway;
import com.nortetix.aws.ec2.IpProtocol;
import com.nortetix.aws.ec2.ModifyInstanceMetadataOptions;
import com.nortetix.aws.ec2.ModifyVpcAttribute;
import com.nortetix.aws.ec2.NetworkInterface;
import com.nortetix.aws.ec2.RouteTable;
import com.nortetix.aws.ec2.RunInstances;
import com.nortetix.aws.ec2.StartInstances;
import com.nortetix.aws.ec2.Subnet;
import com.nortetix.aws.ec2.TerminateInstances;
import com.nortetix.aws.ec2.Vpc;
import com.nortetix.aws.ec2.exception.AddressLimitExceededException;
import com.nortetix.aws.exception.AWSRuntimeException;
import com.nortetix.aws.exception.ConditionalCheckFailedException;
import com.nortetix.aws.exception.EntityAlreadyExistsException;
import com.nortetix.aws.exception.InvalidParameterValueException;
import com.nortetix.aws.iam.AddRoleToInstanceProfile;
import com.nortetix.aws.iam.AttachRolePolicyRequest;
import com.nortetix.aws.iam.CreateInstanceProfileRequest;
import com.nortetix.aws.iam.CreatePolicyRequest;
import com.nortetix.aws.iam.CreateRoleRequest;
import com.nortetix.aws.iam.InstanceProfile;
import com.nortetix.aws.iam.Policy;
import com.nortetix.aws.s3.DeleteObjectRequest;
import com.nortetix.aws.s3.PutObjectRequest;
import com.nortetix.aws.s3.S3ObjectResult;
import com.nortetix.aws.ses.GetIdentityVerificationAttributes;
import com.nortetix.aws.ses.GetSendQuota;
import com.nortetix.aws.ses.NotificationType;
import com.nortetix.aws.ses.SendQuota;
import com.nortetix.aws.ses.SetIdentityDkimEnabled;
import com.nortetix.aws.ses.SetIdentityNotificationTopic;
import com.nortetix.aws.ses.VerifyEmailIdentity;
import com.nortetix.aws.simpledb.DeleteAttributesRequest;
import com.nortetix.aws.simpledb.PutAttributesRequest;
import com.nortetix.aws.sns.CreateTopic;
import com.nortetix.aws.sns.Subscribe;
import com.nortetix.aws.sqs.DeleteMessageBatch;
import com.nortetix.aws.sqs.GetQueueAttributes;
import com.nortetix.aws.sqs.Message;
import com.nortetix.aws.sqs.SendMessage;
import com.nortetix.aws.sqs.SendMessageResult;
import com.nortetix.aws.sqs.util.MessageCollector;
import com.nortetix.core.FeedbackException;
import com.nortetix.io.IOUtils;
import com.nortetix.shared.Retry;
import com.nortetix.shared.StringUtils;
import com.nortetix.thread.MyThreadFactory;
import com.nortetix.thread.ThreadUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("WeakerAccess")
public class BulkEmailModel {
    private final static Logger log = Logger.getLogger(BulkEmailModel.class.getName());

    /**
     * Name of the SimpleDB domain that addToBlacklist and removeFromBlacklist write to, with the
     * email address as the item name.
     */
    static final String BLACKLIST = "EmailBlacklist";
    /**
     * Bound for previousMessages and also its initial table capacity.
     */
    private static final int PREVIOUS_MESSAGE_CAPACITY = 1024;
    /**
     * Access key that marks the shared demo account, compared case-insensitively. With it, the
     * instance is never started or replaced, the From address is forced and SNS setup is skipped.
     */
    private static final String DEMO_ACCOUNT_ACCESS_KEY = "YOUR_DEMO_ACCESS_KEY";

    /**
     * Null until setAmazonCredentials completes. It is assigned only as the last step, so a call
     * that throws partway leaves the earlier signer in place; checkSigner and isUsingDemoAccount
     * both test it.
     */
    private Signer signer = null;
    /**
     * Insertion-ordered and duplicate-free, so an address pasted twice is queued once and chunks
     * follow entry order.
     */
    private final Set<String> recipients = new LinkedHashSet<>();
    private String instanceId;
    /**
     * Read and written under this object's monitor, because the Elastic IP thread started by
     * setAmazonCredentials may update it after that method has returned.
     */
    private String instanceIpAddress;
    /**
     * Created lazily by deleteBatch; shut down and nulled when nextResult ends a polling run.
     */
    private ExecutorService deleteThread = null;
    /**
     * The type whose collector is currently running; null makes the next nextResult call build a
     * new collector even for the same type.
     */
    private QueueType lastRequestedType = null;
    private MessageCollector messageCollector = null;
    /**
     * One bounded queue per QueueType, indexed by ordinal; the collector for the current type
     * fills it and nextResult drains it.
     */
    private final BlockingQueue<Message>[] queues;
    /**
     * Fields of the last event returned by nextResult, keyed by the lower-case column names that
     * getResultInfo looks up.
     */
    private Map<String, Object> row;
    /**
     * Consumed messages waiting to be deleted; they are flushed at ten, the most a single SQS
     * batch delete accepts.
     */
    private final List<Message> messagesToDelete = new ArrayList<>(10);
    // Keep track of previously retrieved message IDs so that we can avoid showing duplicates
    LinkedHashMap<String, Boolean> previousMessages = new LinkedHashMap<String, Boolean>(PREVIOUS_MESSAGE_CAPACITY) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            // Because the test is >=, the eldest entry is evicted as soon as an insert brings the
            // size to 1024, so the map holds at most 1023 IDs. In nextResult, a non-null result
            // from put is what marks a duplicate.
            return size() >= PREVIOUS_MESSAGE_CAPACITY;
        }
    };
    /**
     * 5000 ms for the first poll after a collector starts and 300 ms after that, so once a run has
     * begun, a 300 ms gap with no message ends it.
     */
    private int queueWaitMilliseconds;

    @SuppressWarnings({"unchecked"})
    public BulkEmailModel() {
        // Java forbids creating a generic array, hence the raw array and the unchecked
        // suppression; each queue holds at most ten messages.
        queues = new BlockingQueue[QueueType.values().length];
        for (int n = 0; n < QueueType.values().length; n++) {
            queues[n] = new ArrayBlockingQueue<>(10);
        }
    }

    /**
     * True only after credentials have been set and they are the demo key; this checks the stored
     * signer, not the key most recently passed in.
     */
    boolean isUsingDemoAccount() {
        return signer != null &&
                signer.getAccessKey().equalsIgnoreCase(DEMO_ACCOUNT_ACCESS_KEY);
    }

    /**
     * Credentials are set as system properties.
     */
    void setAmazonCredentials(String accessKey, String secretKey) throws IOException, FeedbackException {
        if (StringUtils.isEmpty(accessKey)) throw new FeedbackException("No access key was provided.");
        if (StringUtils.isEmpty(secretKey)) throw new FeedbackException("No secret key was provided.");

        /* Clear AWS caching */
        CampaignUtils.clearCache();

        // System properties are process-wide, so these replace any earlier credentials even if the
        // rest of this method later throws.
        System.setProperty("AWS_ACCESS_KEY", accessKey);
        System.setProperty("AWS_SECRET_ACCESS_KEY", secretKey);

        // Not stored yet: all setup below uses this candidate, and the signer field changes only
        // at the very end.
        Signer candidateSigner = Signer.getSignerForRole();

        instanceId = null;
        // Matches instances by the suffix of their instance profile ARN; runInstance attaches that
        // same profile, so instances it launched are found on later runs.
        List<Instance> ownerInstances =
                new DescribeInstances(candidateSigner)
                        .addFilter("iam-instance-profile.arn", "*/CloudMail_Profile")
                        .call();
        Instance theInstance = null;
        boolean isRunning = false;

        // Keeps the last non-terminated instance unless a running one appears first. For example,
        // [stopped A, stopped B] yields B with isRunning false, while [stopped A, running B,
        // stopped C] yields B with isRunning true.
        for (Instance instance : ownerInstances) {
            if ("terminated".equals(instance.getInstanceStateName())) continue;
            theInstance = instance;
            if ("running".equals(instance.getInstanceStateName())) {
                isRunning = true;
                break;
            }
        }

        final Address elasticIp;
        // Decided from the key passed in, unlike isUsingDemoAccount, which looks at the stored
        // signer.
        boolean isDemoMode = DEMO_ACCOUNT_ACCESS_KEY.equalsIgnoreCase(accessKey);

        // For a non-demo key there are four outcomes: no instance means launch; a different image
        // means replace while keeping any Elastic IP; stopped means start; running with the
        // expected image means no action. elasticIp is non-null only in the replace case and is
        // reused further down.
        if (isDemoMode) {
            log.info("Running with demo key; we will not attempt to start or update the CloudMail instance in this mode.");
            if (theInstance == null) {
                throw new FeedbackException("The demo CloudMail Server is not running. Please contact support@acme.example for assistance.");
            }
            elasticIp = null;
        } else if (theInstance == null) {
            ////////////////////////////////////////////////////////
            // There is no instance, so start a new one
            //
            log.info("There is no CloudMail EC2 instance; starting it");
            theInstance = runInstance(candidateSigner);
            elasticIp = null; // Will be assigned later
            /////////////////////////////////////////////////////////
        } else if (!theInstance.getImageId().equals("ami-0ea483ce37b775dc7")) {
            ////////////////////////////////////////////////////////
            // There is an instance but it does not have the latest AMI
            //
            String oldInstanceId = theInstance.getInstanceId();

            log.warning("EC2 instance '" + oldInstanceId + "' is obsolete (AMI is " + theInstance.getImageId() + "). " +
                    "It will be terminated and replaced with a new instance running image ID ami-0ea483ce37b775dc7");

            // Looked up before termination, while the address is still associated with the old
            // instance ID.
            List<Address> elasticIps = new DescribeAddresses(candidateSigner)
                    .addFilter("instance-id", oldInstanceId)
                    .call();
            if (elasticIps.size() > 0) {
                elasticIp = elasticIps.get(0);
                log.info("Will preserve elastic IP address " + elasticIp.getPublicIp());
            } else {
                elasticIp = null;
                log.info("Instance does not have an elastic IP address; will not be preserved");
            }

            if (elasticIp != null) {
                // Released from the old instance so the Elastic IP thread below can associate it
                // with the replacement once that reaches running state.
                new DisassociateAddress(candidateSigner, true, elasticIp.getAssociationId()).call();
                log.info("Disassociated elastic IP with old instance");
            }

            new TerminateInstances(candidateSigner, oldInstanceId).call();
            log.info("Terminated old instance");

            log.info("Launching replacement instance");
            theInstance = runInstance(candidateSigner);
            String newInstanceId = theInstance.getInstanceId();
            log.info("Replacement instance '" + newInstanceId + "' has been launched.");
            ////////////////////////////////////////////////////////
        } else if (!isRunning) {
            // There is an instance, but it is not running. Start it.
            log.info("There is a CloudMail EC2 instance, but it's not running. Starting it now.");
            // theInstance keeps the state read before this call, so the waiting loop in the
            // Elastic IP thread polls until it reports running.
            new StartInstances(candidateSigner, theInstance.getInstanceId()).call();
            elasticIp = null;
        } else {
            // All is well !!
            log.info("Found a running instance " + theInstance.getInstanceId() + " with AMI ID " +
                    theInstance.getImageId() + " which matches the most recent AMI ami-0ea483ce37b775dc7" +
                    "; no need to start or run one.");
            elasticIp = null;
        }

        // Same credentials as the current signer: the collector and the stored IP address are left
        // as they were.
        if (candidateSigner.equals(signer)) {
            return;
        }

        // A collector built with the previous signer reads the previous account's queues, so it is
        // stopped and lastRequestedType is cleared to make nextResult start a new one.
        if (messageCollector != null) {
            messageCollector.shutdown(false, false);
            messageCollector = null;
        }
        lastRequestedType = null;

        instanceId = theInstance.getInstanceId();
        synchronized (this) {
            instanceIpAddress = theInstance.getIpAddress();
        }

        // Queried by the chosen instance's ID. A fresh or replacement instance has no address yet,
        // so it falls into the branch that allocates or re-associates one.
        List<Address> elasticIps = new DescribeAddresses(candidateSigner)
                .addFilter("instance-id", instanceId)
                .call();

        if (elasticIps.size() == 0) {
            if (isDemoMode) {
                throw new IllegalStateException("The Acme CloudMail Demo Server does not have an Elastic IP address assigned to it. " +
                        "Please contact support@acme.example for assistance.");
            }
            try {
                // The first network interface receives the address; an instance reporting none
                // would make get(0) throw.
                NetworkInterface networkInterface = theInstance.getNetworkInterfaces().get(0);

                final String networkInterfaceId = networkInterface.getNetworkInterfaceId();
                // Reuses the address taken from a replaced instance; otherwise it allocates a new
                // VPC address, which can throw the AddressLimitExceededException caught below.
                final Address theElasticIp = elasticIp != null ? elasticIp :
                        new AllocateAddress(candidateSigner, true).call();

                // Wait for instance to enter running state before assigning the elastic IP
                final Instance finalInstance = theInstance;
                // Runs on its own thread so credential setup returns without waiting for the
                // instance to boot; it re-reads the instance state once a second until it is
                // running, then associates the address.
                new Thread(() -> {
                    try {
                        Instance current = finalInstance;
                        while (!current.getInstanceStateName().equals("running")) {
                            log.info("Waiting for instance " + current.getInstanceId() + " to reaching running state " +
                                    "(current state is " + current.getInstanceStateName() + ")");
                            ThreadUtil.sleepDebug(1000);
                            List<Instance> instances =
                                    new DescribeInstances(candidateSigner)
                                            .addInstanceId(current.getInstanceId())
                                            .call();
                            // Replaces the snapshot so the loop condition tests the latest state.
                            current = instances.get(0);
                        }

                        log.info("Instance state is now running; assigning elastic IP " + theElasticIp.getPublicIp());

                        new AssociateAddressVPC(candidateSigner, theElasticIp.getAllocationId())
                                .setNetworkInterfaceId(networkInterfaceId)
                                .call();
                        log.info("Elastic IP assigned successfully; instance " + current.getInstanceId() + " is fully initialized and ready to go.");
                        // Uses the model's monitor, the same one getInstanceIpAddress and the
                        // other writers of instanceIpAddress hold.
                        synchronized (BulkEmailModel.this) {
                            instanceIpAddress = theElasticIp.getPublicIp();
                        }
                    } catch (Exception ex) {
                        log.log(Level.SEVERE, "Elastic IP address " + theElasticIp.getPublicIp() + " was allocated, but " +
                                "it could not be assigned to the instance. The instance will lose its IP address if it is stopped.", ex);
                    }

                    // Sent whether or not the association succeeded, carrying the public IP as a
                    // message attribute; only IOException is caught here.
                    try {
                        new SendMessage(candidateSigner, true, "https://sqs.us-east-1.amazonaws.com/YOUR_ACCOUNT_ID/CloudMail_activations", "CloudMail activation")
                                .setMessageAttribute("ipAddress", theElasticIp.getPublicIp())
                                .setMessageAttribute("registeredToName", "<Unknown>")
                                .setMessageAttribute("orderId", "<Unknown>")
                                .call();
                    } catch (IOException e) {
                        log.log(Level.WARNING, "CloudMail_activation message could not be sent", e);
                    }
                }).start();
            } catch (AddressLimitExceededException ex) {
                log.log(Level.SEVERE, "Could not allocate Elastic IP address because there are already too many in this account. " +
                        "The instance will lose its IP address if is stopped.", ex);
            }
        } else {
            synchronized (this) {
                instanceIpAddress = elasticIps.get(0).getPublicIp();
            }
            log.info("Elastic IP address " + elasticIps.get(0).getPublicIp() + " is already assigned.");
        }

        // Assign signer field only when everything else has finished
        signer = candidateSigner;
    }

    /**
     * Makes a live SES GetSendQuota call on every invocation; nothing is cached.
     */
    boolean isInProductionMode() throws FeedbackException, IOException {
        checkSigner();
        SendQuota sendQuota = new GetSendQuota(signer).call();
        return sendQuota.isProductionMode();
    }

    /**
     * Builds or reuses each piece the server needs, then launches it: VPC, internet gateway,
     * subnet and default route, a security group open on ports 22, 80, 443 and ICMP, an IAM role,
     * policy and instance profile, and finally the instance with tags and metadata options. Most
     * create steps treat "already exists" as success, so a rerun after a partial failure reuses
     * what was made. It blocks until the instance is running or the retries run out.
     */
    private Instance runInstance(Signer signer) throws IOException {
        log.info("Starting a new EC2 instance");

        Vpc whichVpc = null;
        List<Vpc> vpcList = new DescribeVpcs(signer).call();
        // Takes the default VPC if one is listed, otherwise the last one; for example, [vpc-a,
        // vpc-b] with neither marked default gives vpc-b.
        for (Vpc vpc : vpcList) {
            whichVpc = vpc;
            if (vpc.isDefault()) break;
        }
        // A new VPC gets DNS hostnames and DNS support enabled in two separate calls, since
        // ModifyVpcAttribute accepts one attribute per request.
        if (whichVpc == null) {
            whichVpc = new CreateVpc(signer, "10.0.0.0/16").call();

            new ModifyVpcAttribute(signer, whichVpc.getVpcId())
                    .setEnableDnsHostnames(true)
                    .call();
            new ModifyVpcAttribute(signer, whichVpc.getVpcId())
                    .setEnableDnsSupport(true)
                    .call();
        }
        log.info("VPC: " + whichVpc);

        // The first gateway listed is used as is; only a newly created gateway is attached to the
        // chosen VPC here.
        final List<InternetGateway> gateways = new DescribeInternetGateways(signer)
                .call();
        final String internetGatewayId;
        if (gateways.isEmpty()) {
            InternetGateway internetGateway = new CreateInternetGateway(signer).call();
            internetGatewayId = internetGateway.getInternetGatewayId();
            new AttachInternetGateway(signer, internetGatewayId, whichVpc.getVpcId()).call();
        } else {
            internetGatewayId = gateways.get(0).getInternetGatewayId();
        }

        List<Subnet> subnetList = new DescribeSubnets(signer).call();
        Subnet subnetForInstance = null;
        // A subnet is created only when the account has none; otherwise subnetForInstance stays
        // null and RunInstances receives a null subnet ID.
        if (subnetList.isEmpty()) {
            String subnetBlock = whichVpc.getCidrBlock();
            subnetBlock = subnetBlock.substring(0, subnetBlock.lastIndexOf('/')) + "/24";
            subnetForInstance = new CreateSubnet(signer, whichVpc.getVpcId(), subnetBlock).call();

            List<RouteTable> tables = new DescribeRouteTables(signer).call();
            RouteTable routeTable = tables.get(0);

            new CreateRoute(signer, "0.0.0.0/0", routeTable.getRouteTableId())
                    .setGatewayId(internetGatewayId)
                    .call();
        }
        log.info("Chosen subnet: " + subnetForInstance);

        // Tries to create the group first; a duplicate-name error falls back to looking it up by
        // group name.
        String groupId;
        try {
            groupId = new CreateSecurityGroup(signer, "CloudMail", "Supports incoming traffic on port 80 and 443")
                    .setVpcId(whichVpc.getVpcId())
                    .call();
            log.info("Created new security group: " + groupId);
        } catch (EntityAlreadyExistsException ex) {
            groupId = new DescribeSecurityGroups(signer)
                    .addFilter("group-name", "CloudMail")
                    .call().get(0).getGroupId();
            log.info("Using existing security group: " + groupId);
        }

        // One request per port, so a rule that already exists skips only that port and the loop
        // goes on.
        for (int port : new int[]{22, 80, 443}) {
            try {
                new AuthorizeSecurityGroupIngress(signer, null, groupId)
                        .addPortRange(IpProtocol.tcp, port, port, null)
                        .call();
            } catch (EntityAlreadyExistsException ex) {
                log.info("Port " + port + " is already configured for this security group.");
            }
        }

        // Allow ping
        try {
            // For ICMP, -1 as both the from and to port means every type and code.
            new AuthorizeSecurityGroupIngress(signer, null, groupId)
                    .addPortRange(IpProtocol.icmp, -1, -1, null)
                    .call();
        } catch (EntityAlreadyExistsException ex) {
            // That's okay
        }

        // The policy is created and attached only when the role is new; if the role already
        // exists, this whole block is skipped and the role's policies are left as they are.
        try {
            new CreateRoleRequest(signer, "CloudMail_Role", null)
                    .call();
            log.info("Created new role: CloudMail_Role");

            String policyDocument;
            // The policy document is a classpath resource in the same package as this class.
            try (InputStream resource = getClass().getResourceAsStream("CloudMail_Policy.txt")) {
                policyDocument = IOUtils.inputStreamAsString(resource);
            }
            String policyArn;
            try {
                Policy cloudMailPolicy =
                        new CreatePolicyRequest(signer, "CloudMail_Policy", policyDocument)
                                .setDescription("This policy limits what the Acme CloudMail Server can do.").call();
                log.info("Created new policy: " + cloudMailPolicy);
                policyArn = cloudMailPolicy.getArn();
            } catch (EntityAlreadyExistsException ex) {
                log.info("Policy 'CloudMail_Policy' already exists.");
                // On a name clash, the ARN is built from the account ID and policy name rather
                // than looked up.
                policyArn = Policy.nameToArn(signer.getAwsAccountId(), "CloudMail_Policy");
            }

            new AttachRolePolicyRequest(signer, "CloudMail_Role", policyArn).call();
            log.info("Attached role to policy '" + policyArn + "'. Role: CloudMail_Role");
        } catch (EntityAlreadyExistsException e) {
            log.info("Role CloudMail_Role already exists");
        }

        try {
            final InstanceProfile instanceProfile = new CreateInstanceProfileRequest(signer, "CloudMail_Profile", null).call();

            log.info("Created new instance profile: " + instanceProfile);
        } catch (EntityAlreadyExistsException e) {
            log.info("Instance profile 'CloudMail_Profile' already exists; will use that.");
        }

        // Any AWS error here is logged and ignored, so the launch goes ahead even if the role
        // could not be added to the profile.
        try {
            new AddRoleToInstanceProfile(signer, "CloudMail_Role", "CloudMail_Profile").call();
            log.info("Attached role 'CloudMail_Role' to instance profile 'CloudMail_Profile'");
        } catch (AWSRuntimeException e) {
            log.log(Level.WARNING, "Ignoring error while attaching role to instance profile", e);
        }

        // Launches one instance of the fixed image and type, set to terminate rather than stop on
        // shutdown, with the security group and the instance profile that setAmazonCredentials
        // filters on.
        List<Instance> instances =
                new RunInstances(signer,
                        "ami-0ea483ce37b775dc7",
                        "t4g.micro",
                        Optional.ofNullable(subnetForInstance)
                                .map(Subnet::getSubnetId)
                                .orElse(null))
                        .setTerminateOnShutdown(true)
                        .addSecurityGroupId(groupId)
                        .setIamInstanceProfileName("CloudMail_Profile")
                        .call();
        Instance result = instances.get(0);
        log.info("Launched new instance: " + result);

        String instanceId = result.getInstanceId();

        log.info("Waiting for instance to be in running state");
        // Up to 8 attempts 2000 ms apart; any attempt that does not see exactly one instance in
        // running state throws to ask for another.
        new Retry("Wait for instance to be in running state")
                .doTask(8, 2000, RuntimeException.class, (whichAttempt, maxAttempts) -> {
            List<Instance> instanceList =
                    new DescribeInstances(signer, instanceId)
                            .call();
            if (instanceList.size() == 1 && "running".equalsIgnoreCase(instanceList.get(0).getInstanceStateName())) {
                return null; // Success
            }
            throw new RuntimeException("Instance state is not running yet");
        });
        log.info("Instance is now in a running state");

        // Retries tagging up to 3 times, 1000 ms apart, but only for InvalidInstanceID.NotFound,
        // which EC2 can return while a new instance ID is not yet visible to every API; any other
        // AWS error code is rethrown at once.
        new Retry() {
            @Override
            protected void shouldRetry(@NotNull Exception e) throws Exception {
                if (!"InvalidInstanceID.NotFound".equals(((AWSRuntimeException) e).getCode())) {
                    throw e;
                }
            }
        }.doTask(3, 1000, AWSRuntimeException.class, (whichAttempt, maxAttempts) -> {
            new CreateTags(signer)
                    .addTag(instanceId, "Name", "Acme_CloudMail")
                    .addTag(instanceId, "Description", "Sends emails and handles clicks, unsubscribes, and other email activity")
                    .call();
            return null;
        });
        log.info("Attached tags to new instance " + instanceId);

        log.info("Enabling instance metadata permissions...");
        // Makes IMDSv2 session tokens optional and exposes instance tags through the metadata
        // service.
        new ModifyInstanceMetadataOptions(signer, instanceId)
                .setHttpTokens("optional")
                .setInstanceMetadataTags("enabled").call();
        log.info("Metadata permissions enabled");

        return result;
    }

    void addRecipient(@NotNull String recipient) {
        // If the user pastes multiple CSV values, interpret each one separately
        String[] recipientsSplit = recipient.split(",");
        for (String eachRecipient : recipientsSplit) {
            // Empty pieces, as from a trailing or doubled comma, are skipped
            if (!eachRecipient.trim().isEmpty()) {
                recipients.add(eachRecipient.trim());
            }
        }
    }

    /**
     * Uploads both templates to fixed keys in the campaign bucket, replacing earlier versions.
     * bytes.length is the UTF-8 byte count rather than the string length, so non-ASCII text is
     * sized correctly.
     */
    void setUnsubscribePageTemplate(String unsubscribeConfirmTemplate,
                                    String unsubscribedTemplate) throws IOException {
        byte[] bytes = unsubscribeConfirmTemplate.getBytes(StandardCharsets.UTF_8);
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        new PutObjectRequest(signer, true,
                CampaignUtils.getEmailCampaignBucket(),
                "CloudMail/templates/unsubscribeConfirm",
                bais, bytes.length, null)
                .call();
        bais.close();

        bytes = unsubscribedTemplate.getBytes(StandardCharsets.UTF_8);
        bais = new ByteArrayInputStream(bytes);
        new PutObjectRequest(signer, true,
                CampaignUtils.getEmailCampaignBucket(),
                "CloudMail/templates/unsubscribed",
                bais, bytes.length, null)
                .call();
        bais.close();
    }


    /**
     * Validates the input and the sender, then writes the recipient list to the email queue as
     * newline-separated chunks. Chunk 0 carries campaign, from, reply-to and subject; later chunks
     * carry templateMessageId, the SQS ID of chunk 0. Every chunk carries the non-empty bodies and
     * the custom DNS name when given.
     */
    void queueMessage(String htmlMessage,
                      String plainTextMessage,
                      String subject,
                      String fromAddress,
                      String campaignName,
                      String customDnsName) throws FeedbackException, IOException {
        checkSigner();

        // The custom DNS name must resolve to the instance's current public address; the
        // comparison is skipped while that address is still null.
        if (customDnsName != null) {
            try {
                String dnsLookup = InetAddress.getByName(customDnsName).getHostAddress();
                if ((instanceIpAddress != null) && !instanceIpAddress.equalsIgnoreCase(dnsLookup)) {
                    throw new FeedbackException("The custom DNS name '" + customDnsName +
                            "' points to IP address '" + dnsLookup + "', which does not match the Amazon instance " +
                            "running at public IP address '" + instanceIpAddress + "'. This problem must be fixed before the e-mail can be sent. " +
                            "Once fixed, it may take some time for the change to take effect.");
                }
            } catch (UnknownHostException e) {
                throw new FeedbackException("'" + customDnsName + "' does not resolve to an IP address. " +
                        "Check your DNS server to make sure that it is correctly configured. It may take some time for the change to take effect.");
            }
        }

        if (recipients.size() == 0) {
            throw new FeedbackException("You must add one or more recipients before queueing a message.");
        }
        if (StringUtils.isEmpty(htmlMessage) && StringUtils.isEmpty(plainTextMessage)) {
            throw new FeedbackException("You must specify an html message, plain text message, or both.");
        }
        if (StringUtils.isEmpty(subject)) {
            throw new FeedbackException("You must specify a message subject.");
        }
        if (StringUtils.isEmpty(fromAddress)) {
            throw new FeedbackException("You must specify a 'from' address");
        }
        // An empty campaign name falls back to the subject.
        if (StringUtils.isEmpty(campaignName)) {
            campaignName = subject;
        }

        // Null bodies become empty strings so the size sums and length checks below work.
        if (htmlMessage == null) htmlMessage = "";
        if (plainTextMessage == null) plainTextMessage = "";

        // Reply-To keeps the address the caller gave, even when the demo account replaces the From
        // address.
        String replyTo = fromAddress;

        if (isUsingDemoAccount()) {
            // The demo account always sends from its own address
            fromAddress = "cloudmaildemo@acme.example";
        } else {
            // We cannot send a message unless the 'from address' is verified
            validateSendingAddress(fromAddress);
        }

        String toServerQueue = CampaignUtils.createEmailQueue();

        String templateMessageId = null;
        StringBuilder sb = new StringBuilder();
        // The recipient budget of the early chunks is reduced by the body sizes; for example,
        // 10,000 characters of HTML plus text leaves 240,000 characters for addresses.
        int maxChunkDefault = 250000; // size limit for each queued message
        int messagePayloadSize = htmlMessage.length() + plainTextMessage.length();
        int maxChunk = maxChunkDefault - messagePayloadSize;
        String delimiter = "";
        int sequence = 0;
        int n = -1;
        // A chunk is sent only after its text goes over the budget, so the address that crosses
        // the limit stays in that chunk. The last recipient, counted by n, always forces a send.
        for (String recipient : recipients) {
            n++;
            sb.append(delimiter).append(recipient);
            delimiter = "\n";
            boolean lastRecipient = n == recipients.size() - 1;
            if (sb.length() > maxChunk || lastRecipient) {
                SendMessage sendMessage = new SendMessage(signer, true, toServerQueue, sb.toString())
                        .setMessageAttribute("sequence", sequence);
                delimiter = "";
                sb.delete(0, sb.length());
                if (sequence == 0) {
                    sendMessage.setMessageAttribute("campaign", campaignName)
                            .setMessageAttribute("from", fromAddress)
                            .setMessageAttribute("replyTo", replyTo)
                            .setMessageAttribute("subject", subject);
                } else {
                    sendMessage.setMessageAttribute("templateMessageId", templateMessageId);
                }
                if (customDnsName != null) {
                    sendMessage.setMessageAttribute("customDnsName", customDnsName);
                }
                if (htmlMessage.length() > 0) {
                    sendMessage.setMessageAttribute("html", htmlMessage);
                }
                if (plainTextMessage.length() > 0) {
                    sendMessage.setMessageAttribute("plaintext", plainTextMessage);
                }
                sendMessage.setMessageAttribute("finished", 1d);
                SendMessageResult messageResult = sendMessage.call();
                // Later chunks point back to this first message by its SQS message ID.
                if (sequence == 0) {
                    templateMessageId = messageResult.getMessageId();
                }

                // The sequence test runs before the increment, so the chunk after chunk 0 also
                // gets the reduced budget; for example, with 10,000 characters of bodies, chunks 0
                // and 1 get 240,000 and chunks 2 onward get 250,000.
                maxChunk = maxChunkDefault;
                if (sequence == 0) {
                    maxChunk -= messagePayloadSize;
                }
                sequence++;
            }
        }
        // Cleared only after every send succeeds; if a send throws, all recipients stay in the
        // set, including those already sent.
        recipients.clear();
    }

    /**
     * Writes one SimpleDB item per address holding the date as MM/dd/yyyy and the campaign name. A
     * new SimpleDateFormat is built on each call, since instances of that class must not be shared
     * across threads.
     */
    void addToBlacklist(String address, Date date, String campaignName) throws IOException, FeedbackException {
        checkSigner();

        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        try {
            new PutAttributesRequest(signer, false, BLACKLIST, address)
                    .setAttribute("date", dateFormat.format(date))
                    .setAttribute("campaign", campaignName)
                    .call();
        } catch (ConditionalCheckFailedException e) {
            // We're not expecting this, but just in case...
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes the address's item from the blacklist domain.
     */
    void removeFromBlacklist(String emailAddress) throws IOException, FeedbackException {
        checkSigner();

        try {
            //noinspection UnusedReturnValue
            new DeleteAttributesRequest(signer, false, BLACKLIST, emailAddress)
                    .call();
        } catch (ConditionalCheckFailedException e) {
            // We're not expecting this, but just in case...
            throw new RuntimeException(e);
        }
    }

    /**
     * Cursor over one event type. A change of type stops the previous collector, flushes pending
     * deletions to the previous queue, and starts a collector for the new queue unless SQS reports
     * it empty. Each call polls the local queue: a duplicate ID is deleted and skipped by
     * recursing, a new message fills row and returns true, and a timeout returns false and ends
     * the run.
     */
    boolean nextResult(QueueType type) throws IOException, InterruptedException {
        BlockingQueue<Message> queue = queues[type.ordinal()];
        if (type != lastRequestedType) {
            if (messageCollector != null) {
                messageCollector.shutdown(false, false);
            }

            // Messages still pending deletion came from the previous type's queue
            if (messagesToDelete.size() > 0) {
                deleteBatch(CampaignUtils.createToClientQueue(lastRequestedType));
            }

            String toClientQueue = CampaignUtils.createToClientQueue(type);

            // Visible and in-flight counts come from two separate GetQueueAttributes calls; if
            // both are zero, false is returned without starting a collector.
            Integer messageCount = Integer.valueOf(new GetQueueAttributes(signer, true, toClientQueue).call().get("ApproximateNumberOfMessages"));
            Integer inFlightCount = Integer.valueOf(new GetQueueAttributes(signer, true, toClientQueue).call().get("ApproximateNumberOfMessagesNotVisible"));
            if ((messageCount + inFlightCount) == 0) {
                // No use querying if there are no messages in there
                lastRequestedType = null;
                return false;
            }

            queueWaitMilliseconds = 5000;

            // Give some extra space in case new messages arrive while we're iterating.
            int dupeCheckSize = messageCount + inFlightCount + 100;

            // For example, 40 visible and 5 in-flight messages give a duplicate-check size of 145.
            messageCollector = new MessageCollector(queue, 8, dupeCheckSize, signer, true, toClientQueue);
            messageCollector.start();

            lastRequestedType = type;
        }

        boolean keepPolling = false;

        try {
            // Waits up to 5000 ms on the first poll of a run and 300 ms afterwards; null means the
            // collector delivered nothing in that time.
            Message message = queue.poll(queueWaitMilliseconds, TimeUnit.MILLISECONDS);

            if (log.isLoggable(Level.FINE)) {
                log.fine("result of queue.poll: " + message);
            }
            queueWaitMilliseconds = 300;
            if (message != null) {
                // A message among the last 1023 IDs seen is queued for deletion and skipped.
                // keepPolling is set before the recursive call so this call's finally block leaves
                // the run open.
                if (previousMessages.put(message.getMessageId(), Boolean.TRUE) != null) {
                    messagesToDelete.add(message);
                    keepPolling = true;
                    return nextResult(type); // This message has been seen before
                }
                switch (type) {
                    case unsubscribe:
                        row = new HashMap<>(6);
                        row.put("email", message.getMessageAttributeStringData("email"));
                        // Number attributes hold epoch milliseconds; unsubscribe events name
                        // theirs date, while view, click and notification events use timestamp.
                        row.put("timestamp", new Date(message.getMessageAttributeNumberData("date").longValue()));
                        row.put("campaign", message.getMessageAttributeStringData("campaign"));
                        row.put("messageid", message.getMessageAttributeStringData("messageId"));
                        row.put("reason", message.getMessageAttributeStringData("reason"));
                        break;
                    case view:
                    case click:
                        row = new HashMap<>(8);
                        row.put("email", message.getMessageAttributeStringData("email"));
                        row.put("timestamp", new Date(message.getMessageAttributeNumberData("timestamp").longValue()));
                        row.put("campaign", message.getMessageAttributeStringData("campaign"));
                        row.put("messageid", message.getMessageAttributeStringData("messageId"));
                        row.put("ipaddress", message.getMessageAttributeStringData("ipAddress"));
                        row.put("browserinfo", message.getMessageAttributeStringData("browserInfo"));
                        // A click row is a view row plus the url.
                        if (type == QueueType.click) {
                            row.put("url", message.getMessageAttributeStringData("url"));
                        }
                        break;

                    default:
                        // Delivery, complaint and bounce notifications
                        row = new HashMap<>(10);
                        // Notification rows share source, destination, message ID, timestamp and
                        // campaign, then add the fields specific to their type below.
                        row.put("source", message.getMessageAttributes().get("source").getStringData());
                        row.put("destination", message.getMessageAttributes().get("destination").getStringData());
                        row.put("messageid", message.getMessageAttributes().get("messageId").getStringData());
                        row.put("timestamp", new Date(message.getMessageAttributeNumberData("timestamp").longValue()));
                        row.put("campaign", message.getMessageAttributeStringData("campaign"));

                        switch (type) {
                            case delivery:
                                row.put("processingtimemillis", message.getMessageAttributeStringData("processingTimeMillis"));
                                row.put("smtpresponse", message.getMessageAttributeStringData("smtpResponse"));
                                row.put("reportingmta", message.getMessageAttributeStringData("reportingMTA"));
                                break;
                            case complaint:
                                row.put("complaintfeedbacktype", message.getMessageAttributeStringData("complaintFeedbackType"));
                                row.put("useragent", message.getMessageAttributeStringData("userAgent"));
                                row.put("feedbackid", message.getMessageAttributeStringData("feedbackId"));
                                break;
                            case bounce:
                                row.put("feedbackid", message.getMessageAttributeStringData("feedbackId"));
                                row.put("bouncetype", message.getMessageAttributeStringData("bounceType"));
                                row.put("bouncesubtype", message.getMessageAttributeStringData("bounceSubType"));
                                break;
                            default:
                                log.warning("Unexpected notification type: " + type);
                                break;
                        }
                        break;
                }

                // Returned events are deleted as well, in batches of ten handed to the delete
                // thread.
                messagesToDelete.add(message);
                if (messagesToDelete.size() >= 10) {
                    String toClientQueue = CampaignUtils.createToClientQueue(type);
                    deleteBatch(toClientQueue);
                }

                keepPolling = true;
                return true;
            }
            return false;
        } finally {
            if (!keepPolling) {
                if (messagesToDelete.size() > 0) {
                    String toClientQueue = CampaignUtils.createToClientQueue(type);
                    deleteBatch(toClientQueue);
                }

                if (messageCollector != null) {
                    messageCollector.shutdown(false, false);
                    messageCollector = null;
                }
                // The next call starts a new collector, even for the same type
                lastRequestedType = null;

                if (deleteThread != null) {
                    // shutdown still lets already-submitted deletes finish; only new submissions
                    // are refused, and the next deleteBatch creates a new executor.
                    deleteThread.shutdown();
                    deleteThread = null;
                }
            }
        }

    }

    /**
     * Copies and clears the pending list on the caller's thread, then deletes the copy on the
     * single executor thread so nextResult does not wait on SQS. A failed batch is only logged,
     * and those messages stay undeleted.
     */
    private void deleteBatch(String whichQueue) {
        if (messagesToDelete.size() > 0) {
            final List<Message> messagesCopy = new ArrayList<>(messagesToDelete);
            messagesToDelete.clear();

            if (deleteThread == null) {
                deleteThread = Executors.newSingleThreadExecutor(new MyThreadFactory("Delete received messages"));
            }

            deleteThread.submit(() -> {
                try {
                    new DeleteMessageBatch(signer, true, whichQueue, messagesCopy).call();
                } catch (IOException e) {
                    log.log(Level.SEVERE, "Could not delete message batch: " + messagesCopy, e);
                }
            });
        }
    }


    /**
     * Looks up the column case-insensitively in the last event's row; for example, "Email" reads
     * the email key. row is null until nextResult first returns true.
     */
    Object getResultInfo(String column) {
        return row.get(column.toLowerCase());
    }

    private void checkSigner() throws FeedbackException {
        if (signer == null) {
            throw new FeedbackException("You must set Amazon credentials before using this function");
        }
    }

    /**
     * Uploads under a fixed key prefix in the campaign bucket and returns the object's URL. The
     * original file's extension is appended when uploadName lacks it: filename photo.JPG with
     * uploadName banner gives banner.JPG, while banner.jpg is left unchanged.
     */
    public String uploadResource(InputStream stream,
                                 long length,
                                 String filename,
                                 String uploadName,
                                 String contentType) throws IOException, FeedbackException {
        checkSigner();

        int dotIndex = filename.lastIndexOf('.');
        String suffix = dotIndex == -1 ? null : filename.substring(dotIndex);
        if (suffix != null) {
            if (!uploadName.toLowerCase().endsWith(suffix.toLowerCase())) {
                uploadName += suffix;
            }
        }

        String bucket = CampaignUtils.getEmailCampaignBucket();
        S3ObjectResult result =
                new PutObjectRequest(signer, true,
                        bucket, "CloudMail/" + uploadName, stream, length, null)
                        .setContentType(contentType)
                        .call();

        return result.getURL().toExternalForm();
    }

    /**
     * Reverses the URL that uploadResource returns: it takes the URL path, cuts everything up to
     * and including the bucket name and the character after it, then decodes. For example, path
     * /bkt/CloudMail/a%20b.png with bucket bkt gives CloudMail/a b.png; URLDecoder also turns '+'
     * into a space.
     */
    public void removeResource(String url) throws IOException {
        String key = new URL(url).getFile();
        String bucket = CampaignUtils.getEmailCampaignBucket();
        // Prune off the bucket and other URL pieces, up to and including the namespace
        key = key.substring(key.indexOf(bucket) + bucket.length() + 1);
        // URL-decode the key so that e.g. '%20' becomes a space in the key name
        key = URLDecoder.decode(key, StandardCharsets.UTF_8);

        new DeleteObjectRequest(signer, true, bucket, key).call();
    }

    /**
     * Addresses that have passed validateSendingAddress in this session; a hit skips every SES and
     * SNS call.
     */
    private final Set<String> validatedAddresses = new HashSet<>();

    void validateSendingAddress(String sendingAddress) throws IOException, FeedbackException {
        if (sendingAddress.endsWith(">")) {
            int indexOfFirstBracket = sendingAddress.indexOf("<");
            sendingAddress = sendingAddress.substring(indexOfFirstBracket + 1, sendingAddress.length() - 1);
        }
        if (!validatedAddresses.contains(sendingAddress)) {

            // Everything after the first @; with no @, indexOf returns -1 and the whole address is
            // used as the domain.
            String domain = sendingAddress.substring(sendingAddress.indexOf('@') + 1);

            Map<String, String> verificationAttributes =
                    new GetIdentityVerificationAttributes(signer, sendingAddress, domain)
                            .call();

            log.info(verificationAttributes.toString());
            boolean addressIsVerified = false;

            // Only an entry keyed by the exact address with status Success sets the flag; the
            // domain's own entry never does.
            if (verificationAttributes.size() > 0) {
                for (Map.Entry<String, String> entry : verificationAttributes.entrySet()) {
                    if ("Success".equals(entry.getValue()) && !entry.getKey().equals(domain)) {
                        if (entry.getKey().equals(sendingAddress)) {
                            addressIsVerified = true;
                        }
                    }
                }
            }

            // Make sure our SNS notification topic is subscribed to the to-server SQS queue
            String sqsUrl = CampaignUtils.createToServerQueue();
            String snsArn = null;
            // Skipped for the demo account, which leaves snsArn null for the notification-topic
            // calls further down.
            if (!isUsingDemoAccount()) {
                String toServerArn = (String) new GetQueueAttributes(signer, true, sqsUrl).call().get("QueueArn");

                // Runs on the first validation of each address; SNS returns the existing topic
                // when a topic with this name already exists.
                snsArn = new CreateTopic(signer, true, "CloudMail_notifications").call();

                new Subscribe(signer, true, snsArn, "sqs", toServerArn).call();
            }

            if (!addressIsVerified) {
                // NOTE: Even if we've already verified the domain, this will still get tripped
                // if the particular email address hasn't been validated yet.
                new VerifyEmailIdentity(signer, sendingAddress).call();

                // The address is not cached on this path, so the next call checks SES again.
                throw new FeedbackException("The e-mail address '" + sendingAddress + "' is not in the verified list of senders. " +
                        "You will receive a confirmation email soon at that address; click the link to verify the address " +
                        "and then try this function again.");
            }

            new SetIdentityNotificationTopic(signer, sendingAddress, NotificationType.Bounce, snsArn).call();
            new SetIdentityNotificationTopic(signer, sendingAddress, NotificationType.Complaint, snsArn).call();
            new SetIdentityNotificationTopic(signer, sendingAddress, NotificationType.Delivery, snsArn).call();

            // A DKIM failure is only logged, so validation still succeeds and the address is
            // cached.
            try {
                new SetIdentityDkimEnabled(signer, sendingAddress, true).call();
            } catch (InvalidParameterValueException e) {
                log.log(Level.WARNING, "Could not enable DKIM signing. This domain is probably not verified yet. " + e);
            }
            validatedAddresses.add(sendingAddress);
        }
    }

    /**
     * Drops recipients added since the last successful queueMessage.
     */
    public void clearRecipients() {
        recipients.clear();
    }

    /**
     * Synchronized read, because the Elastic IP thread may replace the value at any time after
     * setAmazonCredentials returns.
     */
    public String getInstanceIpAddress() {
        synchronized (this) {
            return instanceIpAddress;
        }
    }

    /**
     * Stops the delete executor from taking new work, stops the collector with both flags set,
     * then waits up to 30 seconds for pending deletions; the fields are not cleared.
     */
    public void shutdown() {
        if (deleteThread != null) {
            deleteThread.shutdown();
        }
        if (messageCollector != null) {
            messageCollector.shutdown(true, true);
        }
        if (deleteThread != null) {
            try {
                deleteThread.awaitTermination(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                log.log(Level.WARNING, "Interrupted while waiting for delete thread to shutdown; this may leave the " +
                        "current thread active and prevent auto-update from working.", e);
            }
        }
    }
}
