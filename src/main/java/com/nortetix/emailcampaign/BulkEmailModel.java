package com.nortetix.emailcampaign;

import com.fasterxml.jackson.databind.ObjectMapper;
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
import java.util.Iterator;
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

/**
 * Business layer for bulk email sending. It delegates most heavy operations to Amazon AWS.
 */
public class BulkEmailModel {
    /**
     * Thread-safe logger to help us log important information
     */
    private static final Logger log = Logger.getLogger(BulkEmailModel.class.getName());

    /**
     * The SimpleDB domain where the names of blacklisted emails are stored
     */
    static final String BLACKLIST = "EmailBlacklist";

    /**
     * The number of message IDs that will be cached for the purposes of ignore duplicated SQS messages
     */
    private static final int PREVIOUS_MESSAGE_CAPACITY = 1024;
    private static final String DEMO_ACCOUNT_ACCESS_KEY = "YOUR_DEMO_ACCESS_KEY_ID";
    private Signer signer = null;
    private String customUnsubscribeLink = null;

    /**
     * Recipients for the currently queued messages
     */
    private final Set<String> recipients = new LinkedHashSet<>();

    /**
     * Running EC2 instance ID
     */
    private String instanceId;

    /**
     * Public IP address of the running EC2 instance
     */
    private String instanceIpAddress;

    /**
     * Background thread that deletes messages after they is delivered to our client buffer
     */
    private ExecutorService deleteThread = null;

    /**
     * Which queue was last interacted with via the nextResult method
     */
    private QueueType lastRequestedType = null;

    /**
     * Currently active message collector thread
     */
    private MessageCollector messageCollector = null;

    /**
     * Dynamic queue to receive messages that are retrieved by the messageCollector
     */
    private final BlockingQueue<Message>[] queues;

    /**
     * The parsed contents of the last received message that was returned by the nextResult method
     */
    private Map<String, Object> row;

    /**
     * The messages that were received but not returned by the nextResult method
     */
    private final List<Message> messagesToDelete = new ArrayList<>(10);

    /**
     * SQS has an at-least-once semantics in which some messages might occasionally be returned more than once, so we
     * need to intelligently handle these duplicates or we might return them to the user twice. We do this by keeping
     * track of the most recently seen message IDs in this map. A linked has map is a a map in which keys are kept in
     * the order in which they were inserted, which is basically the same thing as a first-in-first-out (FIFO) buffer
     * (except that they can look up existence fast and are also mapped to a value).
     */
    LinkedHashMap<String, Boolean> previousMessages = new LinkedHashMap<String, Boolean>(PREVIOUS_MESSAGE_CAPACITY) {
        /*
         * Drops the oldest message ID once the map reaches PREVIOUS_MESSAGE_CAPACITY entries.
         */
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            return size() >= PREVIOUS_MESSAGE_CAPACITY;
        }
    };

    /**
     * Number of milliseconds to wait for a bulk message before returning, based on whether database scanning is
     * complete or not
     **/
    private int queueWaitMilliseconds;

    /**
     * Public constructor
     */
    public BulkEmailModel() {
        // Create dynamic queues for each type so that we can easily interchange notifications with the polling thread
        //noinspection unchecked
        queues = new BlockingQueue[QueueType.values().length];
        // Each QueueType has its own buffer of up to 10 messages, indexed by ordinal. The array is
        // sized from values(), so adding or reordering constants needs no change here.
        for (int n = 0; n < QueueType.values().length; n++) queues[n] = new ArrayBlockingQueue<>(10);
    }

    /**
     * Returns true if the current signer is using the demo AWS access key
     */
    boolean isUsingDemoAccount() {
        // The key comparison ignores case. The result is false until credentials have been set.
        return signer != null && signer.getAccessKey().equalsIgnoreCase(DEMO_ACCOUNT_ACCESS_KEY);
    }

    /**
     * Sets the credentials for the Amazon account that will be used to send e-mail and store e-mail campaign
     * management data.
     *
     * @param accessKey The 20 character AWS access key
     * @param secretKey The 40 character AWS secret key
     * @throws IOException       Thrown if an unexpected error happens communicating with Amazon
     * @throws FeedbackException Thrown if the parameters are not valid and/or if the AWS credentials are not correct
     */
    @SuppressWarnings("rawtypes")
    void setAmazonCredentials(String accessKey, String secretKey) throws IOException, FeedbackException {
        if (StringUtils.isEmpty(accessKey)) throw new FeedbackException("No access key was provided.");
        if (StringUtils.isEmpty(secretKey)) throw new FeedbackException("No secret key was provided.");

        // The cache is cleared before the new credentials are checked, so even a call that later
        // throws leaves it empty.
        CampaignUtils.clearCache();
        System.setProperty("AWS_ACCESS_KEY", accessKey);
        System.setProperty("AWS_SECRET_ACCESS_KEY", secretKey);
        Signer candidateSigner = Signer.getSignerForRole();
        instanceId = null;

        /* Find a running or stopped EC2 instance associated with the CloudMail instance profile */
        List<Instance> servers = new DescribeInstances(candidateSigner)
            .addFilter("iam-instance-profile.arn", "*/CloudMail_Profile")
            .call();
        Instance theInstance = null;
        boolean isRunning = false;
        for (Instance server : servers) {
            // A running instance ends the search at once. Otherwise the last non-terminated
            // instance in the listing is kept, and isRunning stays false.
            if ("terminated".equals(server.getInstanceStateName())) continue;
            theInstance = server;
            if ("running".equals(server.getInstanceStateName())) {
                isRunning = true;
                break;
            }
        }
        Address elasticIp = null; // if running on production account and a previous instance exists, this IP address should be assigned to the new instance
        // This compares the candidate key rather than calling isUsingDemoAccount, because the
        // field signer is only replaced at the end of this method.
        boolean isDemoMode = DEMO_ACCOUNT_ACCESS_KEY.equalsIgnoreCase(accessKey);
        if (isDemoMode) {
            log.info("Running with demo key; we will not attempt to start or update the CloudMail instance in this mode.");
            if (theInstance == null)
                throw new FeedbackException("The demo CloudMail Server is not running. Please contact support@exampleco.example for assistance.");
        } else {
            if (theInstance == null) {
                log.info("There is no CloudMail EC2 instance; starting it");
                theInstance = runInstance(candidateSigner);
            } else {
                if (theInstance.getImageId().equals(CampaignUtils.IMAGE_ID)) {
                    if (!isRunning) {
                        log.info("There is a CloudMail EC2 instance, but it's not running. Starting it now.");
                        new StartInstances(candidateSigner, theInstance.getInstanceId()).call();
                    } else {
                        log.info("Found a running instance " + theInstance.getInstanceId() + " with AMI ID " + theInstance.getImageId() + " which matches the most recent AMI " + CampaignUtils.IMAGE_ID + "; no need to start or run one.");
                    }
                } else {
                    String oldInstanceId = theInstance.getInstanceId();
                    log.warning("EC2 instance '" + oldInstanceId + "' is obsolete (AMI is " + theInstance.getImageId() + "). It will be terminated and replaced with a new instance running image ID " + CampaignUtils.IMAGE_ID);

                    // We need to get the elastic IP assigned to the current instance and assign it to the new instance that we
                    // will be creating
                    List<Address> elasticIps = new DescribeAddresses(candidateSigner).addFilter("instance-id", oldInstanceId).call();
                    if (elasticIps.size() > 0) {
                        elasticIp = elasticIps.get(0);
                        log.info("Will preserve elastic IP address " + elasticIp.getPublicIp());
                    } else log.info("Instance does not have an elastic IP address; will not be preserved");

                    // The address is detached before termination and kept in elasticIp. The
                    // replacement instance then has no address of its own, so the lookup below
                    // finds none and this same address is reassigned instead of a new one being
                    // allocated.
                    if (elasticIp != null) { // disassociate elastic IP address from the current instance
                        new DisassociateAddress(candidateSigner, true, elasticIp.getAssociationId()).call();
                        log.info("Disassociated elastic IP with old instance");
                    }
                    new TerminateInstances(candidateSigner, oldInstanceId).call();
                    log.info("Terminated old instance");
                    log.info("Launching replacement instance");
                    theInstance = runInstance(candidateSigner);
                    String newInstanceId = theInstance.getInstanceId();
                    log.info("Replacement instance '" + newInstanceId + "' has been launched.");
                }
            }
        }

        // When the signer is unchanged, the running collector, the queue state and the stored IP
        // address are left as they are.
        if (candidateSigner.equals(signer)) return;
        if (messageCollector != null) {
            messageCollector.shutdown(false, false);
            messageCollector = null;
        }
        // Clearing this forces the next nextResult call to build a fresh MessageCollector with the
        // new signer.
        lastRequestedType = null;
        instanceId = theInstance.getInstanceId();

        // instanceIpAddress is also written by the background thread started below, so every write
        // and the getter share this lock.
        synchronized (this) {
            instanceIpAddress = theInstance.getIpAddress();
        }

        List<Address> elasticIps = new DescribeAddresses(candidateSigner).addFilter("instance-id", instanceId).call();
        if (elasticIps.size() == 0) {
            if (isDemoMode)
                throw new IllegalStateException("The ExampleCo CloudMail Demo Server does not have an Elastic IP address assigned to it. Please contact support@exampleco.example for assistance.");
            try {
                NetworkInterface networkInterface = theInstance.getNetworkInterfaces().get(0); // TODO: Should choose the one with DeviceIndex 0
                String networkInterfaceId = networkInterface.getNetworkInterfaceId();

                // A new address is allocated only when none was carried over from a replaced
                // instance.
                if (elasticIp == null)
                    elasticIp = new AllocateAddress(candidateSigner, true).call(); // This will fail with an AddressLimitExceededException if there are already too many associated IP addresses
                Instance finalTheInstance = theInstance;
                Address finalElasticIp = elasticIp;
                // Association runs in the background so this call does not wait for the instance
                // to boot. Until it succeeds, instanceIpAddress holds the instance's own address
                // read above, which may be null for a freshly launched instance.
                new Thread(() -> {
                    try {
                        Instance waitingInstance = finalTheInstance;
                        // Polls once per second with no upper bound, using a fresh
                        // DescribeInstances result each time.
                        while (!waitingInstance.getInstanceStateName().equals("running")) {
                            log.info("Waiting for instance " + waitingInstance.getInstanceId() + " to reaching running state (current state is " + waitingInstance.getInstanceStateName() + ")");
                            ThreadUtil.sleepDebug(1000);
                            waitingInstance = new DescribeInstances(candidateSigner).addInstanceId(waitingInstance.getInstanceId()).call().get(0);
                        }
                        log.info("Instance state is now running; assigning elastic IP " + finalElasticIp.getPublicIp());
                        new AssociateAddressVPC(candidateSigner, finalElasticIp.getAllocationId())
                                .setNetworkInterfaceId(networkInterfaceId)
                                .call();

                        log.info("Elastic IP assigned successfully; instance " + waitingInstance.getInstanceId() + " is fully initialized and ready to go.");
                        synchronized (this) {
                            instanceIpAddress = finalElasticIp.getPublicIp();
                        }
                    } catch (Exception e) {
                        log.log(Level.SEVERE, "Elastic IP address " + finalElasticIp.getPublicIp() + " was allocated, but it could not be assigned to the instance. The instance will lose its IP address if it is stopped.", e);
                    }

                    // The activation message is sent with the elastic address whether or not the
                    // association above succeeded.
                    try {
                        // Notify the activations queue of the new IP address
                        new SendMessage(candidateSigner, true, "https://sqs.us-east-1.amazonaws.com/YOUR_AWS_ACCOUNT_ID/CloudMail_activations", "CloudMail activation")
                            .setMessageAttribute("ipAddress", finalElasticIp.getPublicIp())
                            .setMessageAttribute("registeredToName", "<Unknown>")
                            .setMessageAttribute("orderId", "<Unknown>")
                            .call();
                    } catch (IOException e) {
                        log.log(Level.WARNING, "CloudMail_activation message could not be sent", e);
                    }
                }).start();
            } catch (AddressLimitExceededException e) {
                // The instance is still used and the signer is still installed below; only the
                // fixed address is missing.
                log.log(Level.SEVERE, "Could not allocate Elastic IP address because there are already too many in this account. The instance will lose its IP address if is stopped.", e);
            }
        } else {
            // The instance already has an Elastic IP address; use it
            synchronized (this) {
                instanceIpAddress = elasticIps.get(0).getPublicIp();
            }
            log.info("Elastic IP address " + elasticIps.get(0).getPublicIp() + " is already assigned.");
        }

        // The signer is assigned last, so if any step above throws, the previous signer stays in
        // effect for every other method.
        this.signer = candidateSigner;
    }

    /**
     * @return True if there is an active signer and the account is no sending in sand-box mode
     */
    boolean isInProductionMode() throws FeedbackException, IOException {
        checkSigner();
        //noinspection unchecked
        SendQuota sendQuota = new GetSendQuota(signer).call();
        return sendQuota.isProductionMode();
    }

    /**
     * Starts an Amazon EC2 instance that will handle sending, unsubscribe requests, and
     * click/view/complaint bad/delivery notifications<br>
     * <br>
     * <i>Internal Notes</i><br>
     * <br>
     * This function and all of the functions that it calls will create any required data structures if they don't yet
     * exist. Here is a list of what will be created:<br>
     * <ul>
     * <li>VPC</li>
     * <li>Subnet</li>
     * <li>Security Group</li>
     * <li>IAM role</li>
     * <li>IAM policy</li>
     * <li>Instance profile</li>
     * </ul><br>
     *
     * @param signer Signer instance for the account in which to run the instance
     * @return The launched instance
     */
    private Instance runInstance(Signer signer) throws IOException, FeedbackException {
        log.info("Starting a new EC2 instance");

        /** Create or find VPC **/
        Vpc whichVpc = null;
        // The default VPC wins if present; otherwise the last VPC in the listing is used. A VPC is
        // created only when the account has none at all.
        List<Vpc> vpcList = new DescribeVpcs(signer).call();
        for (Vpc vpc : vpcList) {
            whichVpc = vpc;
            if (vpc.isDefault()) break;
        }

        if (whichVpc == null) {
            // Create a new VPC with DNS hostnames and DNS support enabled
            whichVpc = new CreateVpc(signer, "10.0.0.0/16").call();
            // Each attribute needs its own ModifyVpcAttribute request, because AWS accepts one
            // attribute per call.
            new ModifyVpcAttribute(signer, whichVpc.getVpcId()).setEnableDnsHostnames(true).call();
            new ModifyVpcAttribute(signer, whichVpc.getVpcId()).setEnableDnsSupport(true).call();
        }

        log.info("VPC: " + whichVpc);

        /** Create or find Internet Gateway **/
        List<InternetGateway> gateways = new DescribeInternetGateways(signer).call();
        String internetGatewayId;
        // A new gateway is attached to the chosen VPC. An existing gateway is taken as listed,
        // with no attach call.
        if (gateways.isEmpty()) {
            InternetGateway internetGateway = new CreateInternetGateway(signer).call();
            internetGatewayId = internetGateway.getInternetGatewayId();
            new AttachInternetGateway(signer, internetGatewayId, whichVpc.getVpcId()).call();
        } else {
            internetGatewayId = gateways.get(0).getInternetGatewayId();
        }

        /** Create or find Subnet **/
        List<Subnet> subnetList = new DescribeSubnets(signer).call();
        log.info("Subnet list before filtering: " + subnetList);

        // Exclude subnets in the us-east-1e availability zone
        subnetList = subnetList.stream()
            .filter(subnet -> !subnet.getAvailabilityZone().equals("us-east-1e"))
            .toList();

        log.info("Subnet list after filtering: " + subnetList);

        Subnet subnetForInstance = null;
        // A subnet is only created when no subnet is left after the filter. If subnets exist but
        // none belong to the chosen VPC, the launch is refused instead.
        if (!subnetList.isEmpty()) {
            for (Subnet s : subnetList) {
                if (s.getVpcId().equals(whichVpc.getVpcId())) {
                    subnetForInstance = s;
                    break;
                }
            }
            if (subnetForInstance == null)
                throw new FeedbackException("No subnet was found in the current VPC");
        } else {
            // Create a new subnet. The CidrBlock for the subnet is based on the first IP address of the VPC block
            // E.g. if the VPC block is 172.31.0.0/16 the new subnet block would be 172.31.0.0/24
            String subnetBlock = whichVpc.getCidrBlock();
            subnetBlock = subnetBlock.substring(0, subnetBlock.lastIndexOf('/')) + "/24";
            subnetForInstance = new CreateSubnet(signer, whichVpc.getVpcId(), subnetBlock).call();

            RouteTable routeTable = new DescribeRouteTables(signer).call().get(0);
            new CreateRoute(signer, "0.0.0.0/0", routeTable.getRouteTableId())
                .setGatewayId(internetGatewayId)
                .call();
        }

        log.info("Chosen subnet: " + subnetForInstance);

        /** Create or find security group **/
        String groupId;
        try {
            groupId = new CreateSecurityGroup(signer, "CloudMail", "Supports incoming traffic on port 80 and 443")
                .setVpcId(whichVpc.getVpcId())
                .call();
            log.info("Created new security group: " + groupId);
        } catch (EntityAlreadyExistsException e) {
            // The existing group is found by name, and the first match is used.
            groupId = new DescribeSecurityGroups(signer).addFilter("group-name", "CloudMail").call().get(0).getGroupId();
            log.info("Using existing security group: " + groupId);
        }

        /** Enable incoming traffic on ports 22, 80, and 443 **/
        for (int port : new int[]{22, 80, 443}) {
            try {
                new AuthorizeSecurityGroupIngress(signer, null, groupId)
                    .addPortRange(IpProtocol.tcp, port, port, null) // null means 0.0.0.0/0 (any)
                    .call();
            } catch (EntityAlreadyExistsException e) {
                log.info("Port " + port + " is already configured for this security group.");
            }
        }

        /** Enable incoming traffic on ICMP **/
        try {
            // For ICMP, -1 and -1 stand for every ICMP type and code.
            new AuthorizeSecurityGroupIngress(signer, null, groupId)
                .addPortRange(IpProtocol.icmp,-1,-1,null) // null means 0.0.0.0/0 (any)
                .call();
        } catch (EntityAlreadyExistsException ignore) {
            // ICMP rule already exists
        }

        try {
            // The policy is created and attached only when the role is new. If the role already
            // exists, this whole block is skipped and no policy attachment is attempted.
            new CreateRoleRequest(signer, "CloudMail_Role", null).call();

            log.info("Created new role: CloudMail_Role");
            String policyDocument;
            // This is resolved relative to this class's package on the classpath.
            try (InputStream resource = getClass().getResourceAsStream("CloudMail_Policy.txt")) {
                policyDocument = IOUtils.inputStreamAsString(resource);
            }
            String policyArn;
            try {
                Policy cloudMailPolicy = new CreatePolicyRequest(signer, "CloudMail_Policy", policyDocument)
                    .setDescription("This policy limits what the ExampleCo CloudMail Server can do.")
                    .call();
                log.info("Created new policy: " + cloudMailPolicy);
                policyArn = cloudMailPolicy.getArn();
            } catch (EntityAlreadyExistsException eaee) {
                log.info("Policy 'CloudMail_Policy' already exists.");
                // An existing policy is not fetched; its ARN is built from the account ID and the
                // fixed policy name.
                policyArn = Policy.nameToArn(signer.getAwsAccountId(), "CloudMail_Policy");
            }
            new AttachRolePolicyRequest(signer, "CloudMail_Role", policyArn).call();
            log.info("Attached role to policy '" + policyArn + "'. Role: CloudMail_Role");

        } catch (EntityAlreadyExistsException eaee) {
            log.info("Role CloudMail_Role already exists");
        }

        try {
            // Create the instance profile
            InstanceProfile instanceProfile = new CreateInstanceProfileRequest(signer, "CloudMail_Profile", null).call();
            log.info("Created new instance profile: " + instanceProfile);
        } catch (EntityAlreadyExistsException eaee) {
            log.info("Instance profile 'CloudMail_Profile' already exists; will use that.");
        }

        // Any AWSRuntimeException here is only logged, so the launch goes on even when the role
        // could not be added to the profile.
        try {
            new AddRoleToInstanceProfile(signer, "CloudMail_Role", "CloudMail_Profile").call();
            log.info("Attached role 'CloudMail_Role' to instance profile 'CloudMail_Profile'");
        } catch (AWSRuntimeException ignore) {
            log.log(Level.WARNING, "Ignoring error while attaching role to instance profile", ignore);
        }

        List<Instance> instances = new RunInstances(signer, CampaignUtils.IMAGE_ID, "t4g.micro", Optional.ofNullable(subnetForInstance).map(Subnet::getSubnetId).orElse(null))
            .setTerminateOnShutdown(true)
            .addSecurityGroupId(groupId)
            .setIamInstanceProfileName("CloudMail_Profile")
            .call();
        Instance result = instances.get(0);
        log.info("Launched new instance: " + result);

        final String instanceId = result.getInstanceId();

        log.info("Waiting for instance to be in running state");
        // Throwing from the task marks the instance as not running yet. The task succeeds only
        // when exactly one instance is described and its state is "running".
        new Retry("Wait for instance to be in running state").doTask(8, 2000, RuntimeException.class, (whichAttempt, maxAttempts) -> {
            List<Instance> instanceList = new DescribeInstances(signer, instanceId).call();
            if (instanceList.size() == 1 && "running".equalsIgnoreCase(instanceList.get(0).getInstanceStateName()))
                return null;
            throw new RuntimeException("Instance state is not running yet");
        });
        log.info("Instance is now in a running state");

        // Retry tagging while AWS still reports the new instance ID as not found
        //noinspection ConstantConditions
        new Retry() {
            @Override
            protected void shouldRetry(@NotNull Exception e) throws Exception {
                // Only the not-found code is retried. It can appear right after launch before the
                // new instance ID is visible everywhere. Any other error is rethrown and stops the
                // tagging.
                if (!"InvalidInstanceID.NotFound".equals(((AWSRuntimeException) e).getCode()))
                    throw e;
            }
        }.doTask(3, 1000, AWSRuntimeException.class, (whichAttempt, maxAttempts) -> {
            // Name the instance to make it easier for humans to see what it's used for
            new CreateTags(signer)
                .addTag(instanceId, "Name", "ExampleCo_CloudMail")
                .addTag(instanceId, "Description", "Sends emails and handles clicks, unsubscribes, and other email activity")
                .call();
            return null;
        });
        log.info("Attached tags to new instance " + instanceId);

        log.info("Enabling instance metadata permissions...");
        // With HTTP tokens set to "optional", the instance metadata service also answers requests
        // made without a session token. Enabling metadata tags lets the instance read its own
        // tags, such as Name, through that service.
        new ModifyInstanceMetadataOptions(signer, instanceId)
            .setHttpTokens("optional")
            .setInstanceMetadataTags("enabled")
            .call();
        log.info("Metadata permissions enabled");

        return result;
    }

    /**
     * Queues additional recipients for the bulk email being sent
     *
     * @param recipient The email address of the recipient, or several addresses separated by commas
     */
    void addRecipient(@NotNull String recipient) {
        // The set removes duplicate addresses and keeps their insertion order. Empty pieces, as
        // from a trailing or doubled comma, are skipped.
        String[] recipientsSplit = recipient.split(",");
        for(String eachRecipient : recipientsSplit){
            if (!eachRecipient.trim().isEmpty())
                recipients.add(eachRecipient.trim());
        }
    }

    /**
     * Uploads custom HTML for the unsubscribe confirmation and confirmed pages.
     *
     * @param unsubscribeConfirmTemplate A template for the confirmation page
     * @param unsubscribedTemplate       A template for the unsubscribed page
     * @throws IOException If there is a problem uploading the resources
     */
    void setUnsubscribePageTemplate(String unsubscribeConfirmTemplate, String unsubscribedTemplate) throws IOException {
        // The length passed to the upload is the UTF-8 byte count, not the character count. The
        // two differ for non-ASCII templates.
        byte[] bytes = unsubscribeConfirmTemplate.getBytes(StandardCharsets.UTF_8);
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        //noinspection unchecked
        new PutObjectRequest(signer, true, CampaignUtils.getEmailCampaignBucket(), "CloudMail/templates/unsubscribeConfirm", bais, bytes.length, null).call();
        bais.close();

        bytes = unsubscribedTemplate.getBytes(StandardCharsets.UTF_8);
        bais = new ByteArrayInputStream(bytes);
        //noinspection unchecked
        new PutObjectRequest(signer, true, CampaignUtils.getEmailCampaignBucket(), "CloudMail/templates/unsubscribed", bais, bytes.length, null).call();
        bais.close();
    }

    /**
     * Sets an unsubscribe link that will override the normal unsubscribe page.
     * @param customUnsubscribeUrl The absolute URL to where the recipient should be taken when they click unsubscribe
     */
    void setCustomUnsubscribeLink(String customUnsubscribeUrl) {
        this.customUnsubscribeLink = customUnsubscribeUrl;
    }

    /**
     * Queues a message that will be sent to the current set of recipients. Note that this function must be called once
     * for each message. It will only send to the recipients that were defined most recently. One queue message is sent
     * per recipient, and each recipient is removed from the set once queued.
     *
     * @param htmlMessage           The HTML message that will be sent
     * @param plainTextMessage      The plain text conversational text/plain version of the message
     * @param subject               The message subject that will be sent
     * @param fromAddress           The e-mail address that will appear as the "from" address in the recipient's inbox
     * @param campaignName          An internal name for the campaign that can be used when filtering and grouping
     *                              analytics data
     * @param customDnsName         DNS name that must point to the instance's public IP address (optional)
     * @param disableLinkTracking   If true, the disableLinkTracking flag is sent with each message
     * @param enableSSL             Value of the enableSSL flag sent with each message
     * @throws FeedbackException Special-purpose RuntimeException that always contains information that should be relayed to the user
     */
    void queueMessage(String htmlMessage, String plainTextMessage, String subject, String fromAddress, String campaignName, String customDnsName, boolean disableLinkTracking, boolean enableSSL) throws FeedbackException, IOException {
        checkSigner();

        /* Verify that the DNS name is correctly configured */
        if (customDnsName != null) {
            try {
                String dnsLookup = InetAddress.getByName(customDnsName).getHostAddress();
                // The check is skipped while the instance address is unknown. Only the one address
                // returned by getByName is compared.
                if (instanceIpAddress != null && !instanceIpAddress.equalsIgnoreCase(dnsLookup)) {
                    throw new FeedbackException("The custom DNS name '" + customDnsName + "' points to IP address '" + dnsLookup + "', which does not match the Amazon instance running at public IP address '" + instanceIpAddress + "'. This can sometimes happen when updating to a new version of CloudMail. You must reconfigure your CloudMail DNS record to refer to the CloudMail instance's new public IP before the e-mail can be sent. Once fixed, it may take some time for the change to take effect.");
                }
            } catch (UnknownHostException uhe) {
                throw new FeedbackException("'" + customDnsName + "' does not resolve to an IP address. Check your DNS server to make sure that it is correctly configured. It may take some time for the change to take effect.");
            }
        }

        if (recipients.isEmpty())
            throw new FeedbackException("You must add one or more recipients before queueing a message.");
        if (StringUtils.isEmpty(htmlMessage) && StringUtils.isEmpty(plainTextMessage))
            throw new FeedbackException("You must specify an html message, plain text message, or both.");
        if (StringUtils.isEmpty(subject))
            throw new FeedbackException("You must specify a message subject.");
        if (StringUtils.isEmpty(fromAddress))
            throw new FeedbackException("You must specify a 'from' address");

        // When no campaign name is given, the subject is used as the campaign name.
        if (StringUtils.isEmpty(campaignName))
            campaignName = subject;

        if(htmlMessage==null) htmlMessage = "";
        if(plainTextMessage==null) plainTextMessage = "";
        // replyTo is captured before the demo override below, so replies still reach the caller's
        // own address.
        String replyTo = fromAddress;
        // On the demo account the sender is replaced and never verified. Otherwise
        // validateSendingAddress may throw, and then nothing is queued and the recipients stay
        // set.
        if (isUsingDemoAccount())
            fromAddress = "cloudmaildemo@exampleco.example";
        else
            validateSendingAddress(fromAddress);
        final String toServerQueue = CampaignUtils.createEmailQueue();
        String templateMessageId = null;
        int sequence = 0;
        for (Iterator<String> iterator = recipients.iterator(); iterator.hasNext(); ) {
            String recipient = iterator.next();
            Map<String, Object> jsonBody = new HashMap<>();
            jsonBody.put("recipients", recipient);
            jsonBody.put("sequence", sequence);
            // sequence is never incremented in this loop, so every message takes this branch and
            // carries campaign, from, replyTo and subject itself.
            if (sequence == 0) {
                jsonBody.put("campaign", campaignName);
                jsonBody.put("from", fromAddress);
                jsonBody.put("replyTo", replyTo);
                jsonBody.put("subject", subject);
            } else {
                jsonBody.put("templateMessageId", templateMessageId);
            }
            jsonBody.put("enableSSL", enableSSL);
            if(customDnsName != null)
                jsonBody.put("customDnsName", customDnsName);
            if(!StringUtils.isEmpty(customUnsubscribeLink))
                jsonBody.put("customUnsubscribeLink", customUnsubscribeLink);
            if(htmlMessage.length()>0)
                jsonBody.put("html", htmlMessage);
            if(plainTextMessage.length()>0)
                jsonBody.put("plaintext", plainTextMessage);

            jsonBody.put("finished", 1);
            if(disableLinkTracking)
                jsonBody.put("disableLinkTracking", 1);
            ObjectMapper objectMapper = new ObjectMapper();
            String jsonString = objectMapper.writeValueAsString(jsonBody);
            SendMessage sendMessage = new SendMessage(signer, true, toServerQueue, jsonString);
            SendMessageResult messageResult = sendMessage.call();
            // The SQS message ID of the sequence 0 message is what later messages would reference
            // as templateMessageId.
            if (sequence == 0) templateMessageId = messageResult.getMessageId();
            // Each recipient is removed only after its send returns. If a send throws, the
            // recipients already queued are gone and the remaining ones stay for a retry.
            iterator.remove();
        }

    }

    /**
     * Adds a row to the EmailBlacklist SimpleDB domain
     * @param address       The address to be added
     * @param date          The date added
     * @param campaignName  An internal campaign name or ID specified by the user
     * @throws IOException       If AWS is not accessible
     * @throws FeedbackException If no Amazon credentials have been set
     */
    void addToBlacklist(String address, Date date, String campaignName) throws IOException, FeedbackException {
        checkSigner();
        // SimpleDateFormat is not thread-safe, so a new one is made per call. Dates are stored as
        // zero-padded month/day/year.
        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        CampaignUtils.setupBlacklistDomain();
        try {
            new PutAttributesRequest(signer, false, BLACKLIST, address)
                .setAttribute("date", dateFormat.format(date))
                .setAttribute("campaign", campaignName)
                .call();
        } catch (ConditionalCheckFailedException ccfe) {
            // This should never happen because we do not use conditions
            throw new RuntimeException(ccfe);
        }
    }

    /**
     * Removes a row from the EmailBlacklist SimpleDB domain
     * @param emailAddress  An email address that is on the blacklist
     * @throws IOException  If AWS is not accessible
     * @throws FeedbackException If no Amazon credentials have been set
     */
    void removeFromBlacklist(String emailAddress) throws IOException, FeedbackException {
        checkSigner();
        try {
            new DeleteAttributesRequest(signer, false, BLACKLIST, emailAddress).call();
        } catch (ConditionalCheckFailedException ccfe) {
            // This should never happen because we do not use conditions
            throw new RuntimeException(ccfe);
        }
    }

    /**
     * Retrieves the next result from the queue of the specified type<br>
     * <br>
     * This function will look for any data in the queue. If there is none, then the
     * function will initiate a query to retrieve more.
     *
     * @param type The type of event that is being queued
     * @return True is another row is available, false if there is no more data
     */
    boolean nextResult(QueueType type) throws IOException, InterruptedException {
        // Get the queue for this type and make sure that it's using the correct MessageCollector
        final BlockingQueue<Message> queue = queues[type.ordinal()];
        // Switching types stops the previous collector, because only one collector feeds the
        // queues at a time.
        if (type != lastRequestedType) {
            if (messageCollector != null) {
                messageCollector.shutdown(false, false);
            }
            // Messages still pending deletion came from the previous type's queue.
            if (messagesToDelete.size() > 0)
                deleteBatch(CampaignUtils.createToClientQueue(lastRequestedType));
            String toClientQueue = CampaignUtils.createToClientQueue(type);
            // Both counts are approximate values that SQS returns as strings. Messages in flight
            // are counted as well, so a queue whose messages are all currently received still
            // counts as non-empty.
            Integer messageCount = Integer.valueOf(new GetQueueAttributes(signer, true, toClientQueue).call().get("ApproximateNumberOfMessages"));
            Integer inFlightCount = Integer.valueOf(new GetQueueAttributes(signer, true, toClientQueue).call().get("ApproximateNumberOfMessagesNotVisible"));
            if (messageCount + inFlightCount == 0) {
                // Nothing to do
                lastRequestedType = null;
                return false;
            }
            queueWaitMilliseconds = 5000;

            // For example, 40 visible plus 5 in-flight messages gives a duplicate window of 145.
            int dupeCheckSize = messageCount + inFlightCount + 100;
            messageCollector = new MessageCollector(queue, 8, dupeCheckSize, signer, true, toClientQueue);
            messageCollector.start();
            lastRequestedType = type;
        }

        boolean keepPolling = false;
        try {
            Message queuedMessage = queue.poll(queueWaitMilliseconds, TimeUnit.MILLISECONDS);
            if (log.isLoggable(Level.FINE)) log.fine("result of queue.poll: " + queuedMessage);
            // Only the first poll after a collector starts waits 5000 ms. Later polls give up
            // after 300 ms, and the finally block then ends the run.
            queueWaitMilliseconds = 300; // Wait much less time from now on
            if (queuedMessage != null) {
                // Duplicate SQS messages are skipped
                if (previousMessages.put(queuedMessage.getMessageId(), Boolean.TRUE) != null) {
                    messagesToDelete.add(queuedMessage); // ignore this repeated message
                    keepPolling = true; // tell finally block NOT to remove messageCollector
                    // Each consecutive duplicate adds one level of recursion. Because keepPolling
                    // is true, this frame's finally block leaves the collector running for the
                    // inner call.
                    return nextResult(type); // recursively call this method to get the next real message instead
                }

                switch (type) {
                    case unsubscribe:
                        // Row keys are lower case, matching the lookup in getResultInfo.
                        // Timestamps arrive as epoch milliseconds.
                        row = new HashMap<>(6);
                        row.put("email", queuedMessage.getMessageAttributeStringData("email"));
                        row.put("timestamp", new Date(queuedMessage.getMessageAttributeNumberData("date").longValue()));
                        row.put("campaign", queuedMessage.getMessageAttributeStringData("campaign"));
                        row.put("messageid", queuedMessage.getMessageAttributeStringData("messageId"));
                        row.put("reason", queuedMessage.getMessageAttributeStringData("reason"));
                        break;
                    case view:
                    case click:
                        row = new HashMap<>(8);
                        row.put("email", queuedMessage.getMessageAttributeStringData("email"));
                        row.put("timestamp", new Date(queuedMessage.getMessageAttributeNumberData("timestamp").longValue()));
                        row.put("campaign", queuedMessage.getMessageAttributeStringData("campaign"));
                        row.put("messageid", queuedMessage.getMessageAttributeStringData("messageId"));
                        row.put("ipaddress", queuedMessage.getMessageAttributeStringData("ipAddress"));
                        row.put("browserinfo", queuedMessage.getMessageAttributeStringData("browserInfo"));

                        if (type == QueueType.click) {
                            row.put("url", queuedMessage.getMessageAttributeStringData("url"));
                        }

                        break;
                    default:
                        row = new HashMap<>(10);
                        row.put("source", queuedMessage.getMessageAttributes().get("source").getStringData());
                        row.put("destination", queuedMessage.getMessageAttributes().get("destination").getStringData());
                        row.put("messageid", queuedMessage.getMessageAttributes().get("messageId").getStringData());
                        row.put("timestamp", new Date(queuedMessage.getMessageAttributeNumberData("timestamp").longValue()));
                        row.put("campaign", queuedMessage.getMessageAttributeStringData("campaign"));
                        switch (type) {
                            case delivery:
                                row.put("processingtimemillis", queuedMessage.getMessageAttributeStringData("processingTimeMillis"));
                                row.put("smtpresponse", queuedMessage.getMessageAttributeStringData("smtpResponse"));
                                row.put("reportingmta", queuedMessage.getMessageAttributeStringData("reportingMTA"));
                                break;
                            case complaint:
                                row.put("complaintfeedbacktype", queuedMessage.getMessageAttributeStringData("complaintFeedbackType"));
                                row.put("useragent", queuedMessage.getMessageAttributeStringData("userAgent"));
                                row.put("feedbackid", queuedMessage.getMessageAttributeStringData("feedbackId"));
                                break;
                            case bounce:
                                row.put("feedbackid", queuedMessage.getMessageAttributeStringData("feedbackId"));
                                row.put("bouncetype", queuedMessage.getMessageAttributeStringData("bounceType"));
                                row.put("bouncesubtype", queuedMessage.getMessageAttributeStringData("bounceSubType"));
                                break;
                            default:
                                log.warning("Unexpected notification type: " + type);
                                break;
                        }
                        break;
                }
                messagesToDelete.add(queuedMessage);
                // Ten is the SQS limit on entries per DeleteMessageBatch call.
                if (messagesToDelete.size() >= 10) {
                    String toClientQueue = CampaignUtils.createToClientQueue(type);
                    deleteBatch(toClientQueue);
                }
                keepPolling = true;
                return true;
            }
            return false;
        } finally {
            // This runs on a timeout with no message and on any exception. It flushes pending
            // deletes, stops the collector and stops the delete executor. The next call then
            // starts a new collector, even for the same type.
            if (!keepPolling) {
                // If there are still messages to delete in the batch, do it now. deleteBatch() uses a separate thread
                if (messagesToDelete.size() > 0) {
                    String toClientQueue = CampaignUtils.createToClientQueue(type);
                    deleteBatch(toClientQueue);
                }
                if (messageCollector != null) {
                    messageCollector.shutdown(false, false);
                    messageCollector = null;
                }
                lastRequestedType = null;
                if (deleteThread != null) {
                    // shutdown() still runs delete batches that were already submitted. The next
                    // deleteBatch call creates a new executor.
                    deleteThread.shutdown();
                    deleteThread = null;
                }
            }
        }
    }

    /**
     * Deletes the current batch of messages returned by nextResult
     *
     * @param whichQueue The queue from which the message came and should be deleted
     */
    private void deleteBatch(String whichQueue) {
        if (messagesToDelete.size() > 0) {
            // The batch is copied and the list cleared so that nextResult can keep adding messages
            // while the background task deletes the copy. The single-thread executor runs batches
            // one at a time. A failed batch is only logged.
            final ArrayList<Message> messagesCopy = new ArrayList<>(messagesToDelete);
            messagesToDelete.clear();
            if (deleteThread == null)
                deleteThread = Executors.newSingleThreadExecutor(new MyThreadFactory("Delete received messages"));
            deleteThread.submit(() -> {
                try {
                    // Delete messages
                    new DeleteMessageBatch(signer, true, whichQueue, messagesCopy).call();
                } catch (IOException e) {
                    log.log(Level.SEVERE, "Could not delete message batch: " + messagesCopy, e);
                }
            });
        }
    }

    /**
     * This method can be used to get the value of a given field, i.e. email, campaign, etc. based on the
     * type of the queue that was passed to nextResult(). The column name is case-insensitive.
     */
    Object getResultInfo(String column) {
        // Valid only after a nextResult call that returned true; until then row is null. It
        // returns null for columns that the current queue type does not fill.
        return row.get(column.toLowerCase());
    }

    private void checkSigner() throws FeedbackException {
        // Methods that use signer call this first, so they fail with a message the user can read
        // rather than inside the AWS request classes.
        if (signer == null) throw new FeedbackException("You must set Amazon credentials before using this function");
    }

    /**
     * Uploads an arbitrary image or other resource and returns its publicly-accessible URL.
     * The resource is stored under "CloudMail/" in the email campaign bucket.
     *
     * @param stream     the image stream
     * @param length     the length of the incoming stream
     * @param filename   the filename from which to determine the extension
     * @param uploadName uploaded file name (without path)
     * @param contentType The MIME type of the resource, such as image/png (optional)
     * @return the url of the object that can be used to retrieve it late
     */
    @SuppressWarnings("unchecked")
    public String uploadResource(InputStream stream, long length, String filename, String uploadName, String contentType) throws IOException, FeedbackException {
        checkSigner();
        final int lastDot = filename.lastIndexOf('.');
        // The suffix keeps its dot and is taken after the last dot, so "archive.tar.gz" gives
        // ".gz". A filename without a dot leaves uploadName unchanged.
        String suffix = lastDot == -1 ? null : filename.substring(lastDot);

        // The check ignores case. For example, filename "logo.PNG" with uploadName "header" gives
        // "header.PNG", while uploadName "header.png" is kept as is.
        if (suffix != null && !uploadName.toLowerCase().endsWith(suffix.toLowerCase()))
            uploadName = uploadName + suffix;

        String bucket = CampaignUtils.getEmailCampaignBucket();

        S3ObjectResult result = new PutObjectRequest(signer, true, bucket, "CloudMail/" + uploadName, stream, length, null).setContentType(contentType).call();

        return result.getURL().toExternalForm();
    }

    /**
     * Removes an uploaded asset (image or other resource) from S3.
     *
     * @param url The URL previously returned by uploadResource
     * @throws IOException If the asset cannot be removed
     */
    @SuppressWarnings("unchecked")
    public void removeResource(String url) throws IOException {
        String key = new URL(url).getFile();
        String bucket = CampaignUtils.getEmailCampaignBucket();
        // The bucket name must appear in the URL path. For example,
        // "/mybucket/CloudMail/a%20b.png" yields "CloudMail/a%20b.png", which is decoded below.
        key = key.substring(key.indexOf(bucket) + bucket.length() + 1);
        // URLDecoder also turns '+' into a space.
        key = URLDecoder.decode(key, StandardCharsets.UTF_8);

        new DeleteObjectRequest(signer, true, bucket, key).call();
    }

    /**
     * Used by validateSendingAddress to see if a source address has previously been validated
     */
    private final Set<String> validatedAddresses = new HashSet<>();

    /**
     * Used to validate the 'from' email address before composing and sending a message
     *
     * @param sendingAddress The address that is to be verified
     * @throws IOException       If a problem occurs communicating with AWS
     * @throws FeedbackException If the address has not previously been verified
     */
    void validateSendingAddress(String sendingAddress) throws IOException, FeedbackException {
        if (sendingAddress.endsWith(">")) {
            // Extract the address from a "Name <address>" form
            int indexOfFirstBracket = sendingAddress.indexOf("<");
            sendingAddress = sendingAddress.substring(indexOfFirstBracket + 1, sendingAddress.length() - 1);
        }

        // Only addresses that passed verification are added to this set, so unverified addresses
        // repeat the AWS calls on every attempt. The set lives only as long as this model.
        if (!validatedAddresses.contains(sendingAddress)) {
            // The domain is everything after the first '@'. An address with no '@' is used whole.
            String domain = sendingAddress.substring(sendingAddress.indexOf('@') + 1);

            // Check to see if the address is on the List (either the domain or this specific address)
            Map<String, String> verificationStatuses = new GetIdentityVerificationAttributes(signer, sendingAddress, domain).call();
            log.info(verificationStatuses.toString());
            boolean addressIsVerified = false;
            if (verificationStatuses.size() > 0) {
                for (Map.Entry<String, String> entry : verificationStatuses.entrySet()) {
                    if ("Success".equals(entry.getValue())) {
                        if (entry.getKey().equals(domain)) {
                            // Only the specific address counts as verified
                            //noinspection UnnecessaryContinue
                            continue;
                        }
                        if (entry.getKey().equals(sendingAddress)) addressIsVerified = true;
                    }
                }
            }

            String sqsUrl = CampaignUtils.createToServerQueue();

            // Setup bounce and complaint notifications
            String snsArn = null;
            if (!isUsingDemoAccount()) {
                // SNS CreateTopic returns the existing topic's ARN when the name is already taken.
                // The to-server queue is then subscribed to that topic.
                String toServerArn = new GetQueueAttributes(signer, true, sqsUrl).call().get("QueueArn");
                snsArn = new CreateTopic(signer, true, "CloudMail_notifications").call();
                new Subscribe(signer, true, snsArn, "sqs", toServerArn).call();
            }

            // If the address is not in the verified list, request verification at the address specified by the user
            if (!addressIsVerified) {
                // Verification is requested and the call fails at once, so the caller has to retry
                // after the address owner confirms.
                new VerifyEmailIdentity(signer, sendingAddress).call();
                throw new FeedbackException("The e-mail address '" + sendingAddress + "' is not in the verified list of senders. You will receive a confirmation email soon at that address; click the link to verify the address and then try this function again.");
            } else {
                // Address is verified, but certain aspects of the address may not yet be configured
                new SetIdentityNotificationTopic(signer, sendingAddress, NotificationType.Bounce, snsArn).call();
                new SetIdentityNotificationTopic(signer, sendingAddress, NotificationType.Complaint, snsArn).call();
                new SetIdentityNotificationTopic(signer, sendingAddress, NotificationType.Delivery, snsArn).call();

                try {
                    // Enable DKIM so that spam filters know that the e-mail really came from this domain
                    new SetIdentityDkimEnabled(signer, sendingAddress, true).call();
                } catch (InvalidParameterValueException ex) {
                    // A DKIM failure is only logged; the address is still cached as validated.
                    log.log(Level.WARNING, "Could not enable DKIM signing. This domain is probably not verified yet. " + ex);
                }
            }

            validatedAddresses.add(sendingAddress);
        }
    }

    /**
     * Clears the recipients but keeps the other message content details.
     */
    public void clearRecipients() {
        recipients.clear();
    }

    public String getInstanceIpAddress() {
        synchronized (this) {
            return instanceIpAddress;
        }
    }

    /**
     * Shuts down internal threads and waits up to 30 seconds for pending message deletes. Should be called before application exit.
     */
    public void shutdown() {
        // The delete executor stops taking new work first. Batches it already accepted can still
        // finish during the wait below while the collector is stopped.
        if (deleteThread != null) {
            deleteThread.shutdown();
        }
        if (messageCollector != null) {
            messageCollector.shutdown(true, true);
        }
        if (deleteThread != null) {
            try {
                // Waits at most 30 seconds. Deletes still pending after that are not waited for.
                deleteThread.awaitTermination(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                log.log(Level.WARNING, "Interrupted while waiting for delete thread to shutdown; this may leave the current thread active and prevent auto-update from working.", e);
            }
        }
    }
}
