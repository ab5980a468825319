/*
 * Answers EC2 query actions from per-account maps held in memory: handle finds or creates the
 * Account for the request's account id, locks it, and wraps act's XML fragment in an
 * ActionResponse, or turns an Ec2Error into a 400 Errors document. act reads the flat parameters,
 * using indexed for N-numbered lists and filter for Filter.N, and changes the account's maps. All
 * IDs come from one shared counter. An instance's state is stored once and turned from pending to
 * running by state, only when it is read after BOOT_MILLIS.
 */
package stubs;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Pattern;

import static stubs.Xml.items;
import static stubs.Xml.nest;
import static stubs.Xml.text;

/**
 * STAND-IN for Amazon EC2, part of AwsStandIn: keeps the VPCs, internet gateways, subnets,
 * route tables, security groups, instances and elastic addresses of each account in memory and
 * answers the query API actions the program sends. An instance is pending for two seconds after
 * it is launched or started, then running.
 */
final class Ec2StandIn implements AwsStandIn.Service {
    /**
     * A launched or started instance reads as running a fixed two seconds later here, while EC2's
     * boot time varies.
     */
    private static final long BOOT_MILLIS = 2000;
    private static final int ADDRESS_LIMIT = 5;

    private final IamStandIn iam;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(0x1000);

    Ec2StandIn(IamStandIn iam) {
        this.iam = iam;
    }

    static final class Vpc {
        String id, cidr;
        boolean dnsHostnames, dnsSupport;
    }

    static final class Subnet {
        String id, vpcId, cidr, zone;
        int nextHost = 10;
    }

    static final class SecurityGroup {
        String id, name, description, vpcId;
        final Set<String> rules = new LinkedHashSet<>();
    }

    static final class Instance {
        String id, imageId, type, subnetId, vpcId, privateIp, interfaceId, profileArn, state, publicIp;
        String httpTokens = "required", metadataTags = "disabled";
        long stateSince;
        Instant launchTime;
        final Map<String, String> tags = new LinkedHashMap<>();
        final List<String> groupIds = new ArrayList<>();
    }

    static final class Address {
        String allocationId, publicIp, associationId, instanceId, interfaceId, privateIp;
    }

    static final class Account {
        final String id;
        final Map<String, Vpc> vpcs = new LinkedHashMap<>();
        final Map<String, String> gateways = new LinkedHashMap<>(); // gateway id -> attached VPC id (or null)
        final Map<String, Subnet> subnets = new LinkedHashMap<>();
        final Map<String, String> routeTables = new LinkedHashMap<>(); // route table id -> VPC id
        final Map<String, List<String>> routes = new LinkedHashMap<>();
        final Map<String, SecurityGroup> groups = new LinkedHashMap<>();
        final Map<String, Instance> instances = new LinkedHashMap<>();
        final Map<String, Address> addresses = new LinkedHashMap<>();

        Account(String id) {
            this.id = id;
        }
    }

    private String newId(String prefix) {
        return prefix + "-" + String.format("%017x", ids.incrementAndGet());
    }

    @Override
    public AwsStandIn.Answer handle(AwsStandIn.Request request) {
        Map<String, String> p = request.params();
        String action = p.getOrDefault("Action", "");
        Account account = accounts.computeIfAbsent(request.accountId(), Account::new);
        try {
            synchronized (account) {
                return AwsStandIn.Answer.xml(200, "<" + action + "Response xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\">"
                    + text("requestId", newId("req")) + act(action, p, account) + "</" + action + "Response>");
            }
        } catch (Ec2Error e) {
            return AwsStandIn.Answer.xml(400, nest("Response", nest("Errors", nest("Error", text("Code", e.code),
                text("Message", e.getMessage()))), text("RequestID", newId("req"))));
        }
    }

    static final class Ec2Error extends RuntimeException {
        final String code;

        Ec2Error(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private String act(String action, Map<String, String> p, Account a) {
        switch (action) {
            case "DescribeVpcs":
                return items("vpcSet", a.vpcs.values().stream().map(this::vpcXml).toList());
            case "CreateVpc": {
                Vpc vpc = new Vpc();
                vpc.id = newId("vpc");
                vpc.cidr = p.get("CidrBlock");
                a.vpcs.put(vpc.id, vpc);
                // EC2 also creates a default security group with each VPC, but here only the main
                // route table and its local route are made, so a launch with no SecurityGroupId.N
                // gets no group.
                String table = newId("rtb");
                a.routeTables.put(table, vpc.id);
                a.routes.put(table, new ArrayList<>(List.of(vpc.cidr + " local")));
                return nest("vpc", vpcXml(vpc));
            }
            case "ModifyVpcAttribute": {
                Vpc vpc = find(a.vpcs, p.get("VpcId"), "InvalidVpcID.NotFound");
                if (p.containsKey("EnableDnsHostnames.Value")) vpc.dnsHostnames = Boolean.parseBoolean(p.get("EnableDnsHostnames.Value"));
                if (p.containsKey("EnableDnsSupport.Value")) vpc.dnsSupport = Boolean.parseBoolean(p.get("EnableDnsSupport.Value"));
                return text("return", true);
            }
            case "DescribeInternetGateways":
                return items("internetGatewaySet", a.gateways.entrySet().stream().map(g -> gatewayXml(g.getKey(), g.getValue())).toList());
            case "CreateInternetGateway": {
                String id = newId("igw");
                a.gateways.put(id, null);
                return nest("internetGateway", gatewayXml(id, null));
            }
            case "AttachInternetGateway": {
                find(a.gateways, p.get("InternetGatewayId"), "InvalidInternetGatewayID.NotFound");
                find(a.vpcs, p.get("VpcId"), "InvalidVpcID.NotFound");
                // EC2 refuses to attach a gateway that is already attached, but here a second
                // attach just replaces the VPC id.
                a.gateways.put(p.get("InternetGatewayId"), p.get("VpcId"));
                return text("return", true);
            }
            case "DescribeSubnets":
                return items("subnetSet", a.subnets.values().stream().map(this::subnetXml).toList());
            case "CreateSubnet": {
                Subnet subnet = new Subnet();
                subnet.id = newId("subnet");
                subnet.vpcId = find(a.vpcs, p.get("VpcId"), "InvalidVpcID.NotFound").id;
                // The CIDR is not checked against the VPC's block or against other subnets,
                // overlaps that EC2 rejects.
                subnet.cidr = p.get("CidrBlock");
                subnet.zone = p.getOrDefault("AvailabilityZone", "us-east-1a");
                a.subnets.put(subnet.id, subnet);
                return nest("subnet", subnetXml(subnet));
            }
            case "DescribeRouteTables":
                return items("routeTableSet", a.routeTables.entrySet().stream().map(t -> text("routeTableId", t.getKey())
                    + text("vpcId", t.getValue()) + items("routeSet", a.routes.get(t.getKey()).stream()
                    .map(r -> text("destinationCidrBlock", r.split(" ")[0]) + text("gatewayId", r.split(" ")[1])).toList())).toList());
            case "CreateRoute": {
                List<String> routes = find(a.routes, p.get("RouteTableId"), "InvalidRouteTableID.NotFound");
                if (routes.stream().anyMatch(r -> r.startsWith(p.get("DestinationCidrBlock") + " "))) {
                    throw new Ec2Error("RouteAlreadyExists", "The route identified by " + p.get("DestinationCidrBlock") + " already exists.");
                }
                routes.add(p.get("DestinationCidrBlock") + " " + p.getOrDefault("GatewayId", p.get("InstanceId")));
                return text("return", true);
            }
            case "CreateSecurityGroup": {
                String vpcId = p.get("VpcId");
                if (a.groups.values().stream().anyMatch(g -> g.name.equals(p.get("GroupName")) && g.vpcId.equals(vpcId))) {
                    throw new Ec2Error("InvalidGroup.Duplicate", "The security group '" + p.get("GroupName") + "' already exists for VPC '" + vpcId + "'");
                }
                SecurityGroup group = new SecurityGroup();
                group.id = newId("sg");
                group.name = p.get("GroupName");
                group.description = p.get("GroupDescription");
                group.vpcId = vpcId;
                a.groups.put(group.id, group);
                return text("return", true) + text("groupId", group.id);
            }
            case "DescribeSecurityGroups":
                // GroupId.N and GroupName.N are ignored, so only Filter.N narrows the list. Each
                // stored rule becomes its own ipPermissions item, whereas EC2 groups ranges that
                // share a protocol and ports.
                return items("securityGroupInfo", filter(p, a.groups.values(), g -> Map.of("group-name", g.name,
                    "group-id", g.id, "vpc-id", g.vpcId)).stream().map(g -> text("ownerId", a.id) + text("groupId", g.id)
                    + text("groupName", g.name) + text("groupDescription", g.description) + text("vpcId", g.vpcId)
                    + items("ipPermissions", g.rules.stream().map(r -> r.split(" ")).map(r -> text("ipProtocol", r[0])
                    + text("fromPort", r[1]) + text("toPort", r[2]) + items("ipRanges", List.of(text("cidrIp", r[3])))).toList())).toList());
            case "AuthorizeSecurityGroupIngress": {
                SecurityGroup group = find(a.groups, p.get("GroupId"), "InvalidGroup.NotFound");
                for (int n = 1; p.containsKey("IpPermissions." + n + ".IpProtocol"); n++) {
                    String prefix = "IpPermissions." + n + ".";
                    for (int r = 1; p.containsKey(prefix + "IpRanges." + r + ".CidrIp"); r++) {
                        String rule = p.get(prefix + "IpProtocol") + " " + p.get(prefix + "FromPort") + " " + p.get(prefix + "ToPort")
                            + " " + p.get(prefix + "IpRanges." + r + ".CidrIp");
                        if (!group.rules.add(rule)) {
                            throw new Ec2Error("InvalidPermission.Duplicate", "the specified rule \"peer: " + rule.split(" ")[3]
                                + ", " + rule.split(" ")[0].toUpperCase() + ", from port: " + rule.split(" ")[1] + ", to port: "
                                + rule.split(" ")[2] + ", ALLOW\" already exists");
                        }
                    }
                }
                return text("return", true);
            }
            case "RunInstances":
                return runInstances(p, a);
            case "DescribeInstances": {
                List<String> ids = indexed(p, "InstanceId.");
                for (String id : ids) {
                    find(a.instances, id, "InvalidInstanceID.NotFound");
                }
                List<Instance> found = filter(p, a.instances.values().stream().filter(i -> ids.isEmpty() || ids.contains(i.id)).toList(),
                    i -> Map.of("iam-instance-profile.arn", String.valueOf(i.profileArn), "instance-id", i.id,
                        "instance-state-name", state(i), "image-id", i.imageId));
                // Each instance gets its own reservation, with a new id on every call, unlike EC2,
                // which keeps the reservation from RunInstances.
                return items("reservationSet", found.stream().map(i -> text("reservationId", newId("r")) + text("ownerId", a.id)
                    + items("instancesSet", List.of(instanceXml(i, a)))).toList());
            }
            case "StartInstances":
            case "StopInstances":
            case "TerminateInstances": {
                List<String> changes = new ArrayList<>();
                for (String id : indexed(p, "InstanceId.")) {
                    Instance instance = find(a.instances, id, "InvalidInstanceID.NotFound");
                    String previous = state(instance);
                    // Stop and terminate jump straight to stopped and terminated, without EC2's
                    // stopping and shutting-down states. Start does not check the current state,
                    // so a terminated instance can be started here, where EC2 fails.
                    instance.state = action.equals("StartInstances") ? "pending" : action.equals("StopInstances") ? "stopped" : "terminated";
                    instance.stateSince = System.currentTimeMillis();
                    if (action.equals("TerminateInstances")) {
                        a.addresses.values().stream().filter(ad -> id.equals(ad.instanceId)).forEach(this::disassociate);
                        instance.publicIp = null;
                    }
                    changes.add(text("instanceId", id) + nest("currentState", stateXml(instance.state))
                        + nest("previousState", stateXml(previous)));
                }
                return items("instancesSet", changes);
            }
            case "CreateTags": {
                for (int n = 1; p.containsKey("ResourceId." + n); n++) {
                    // Tag.n goes only on ResourceId.n, and only instance IDs are accepted, whereas
                    // EC2 puts every given tag on every given resource.
                    find(a.instances, p.get("ResourceId." + n), "InvalidInstanceID.NotFound").tags.put(p.get("Tag." + n + ".Key"), p.get("Tag." + n + ".Value"));
                }
                return text("return", true);
            }
            case "ModifyInstanceMetadataOptions": {
                Instance instance = find(a.instances, p.get("InstanceId"), "InvalidInstanceID.NotFound");
                instance.httpTokens = p.getOrDefault("HttpTokens", instance.httpTokens);
                instance.metadataTags = p.getOrDefault("InstanceMetadataTags", instance.metadataTags);
                return text("instanceId", instance.id) + nest("instanceMetadataOptions", text("httpTokens", instance.httpTokens),
                    text("instanceMetadataTags", instance.metadataTags));
            }
            case "DescribeAddresses":
                return items("addressesSet", filter(p, a.addresses.values(), ad -> Map.of("instance-id", String.valueOf(ad.instanceId),
                    "public-ip", ad.publicIp, "allocation-id", ad.allocationId)).stream().map(this::addressXml).toList());
            case "AllocateAddress": {
                if (a.addresses.size() >= ADDRESS_LIMIT) {
                    throw new Ec2Error("AddressLimitExceeded", "The maximum number of addresses has been reached.");
                }
                Address address = new Address();
                address.allocationId = newId("eipalloc");
                address.publicIp = "198.51.100." + (a.addresses.size() + 10);
                a.addresses.put(address.allocationId, address);
                return text("publicIp", address.publicIp) + text("domain", "vpc") + text("allocationId", address.allocationId);
            }
            case "AssociateAddress": {
                Address address = find(a.addresses, p.get("AllocationId"), "InvalidAllocationID.NotFound");
                Instance instance = a.instances.values().stream().filter(i -> i.interfaceId.equals(p.get("NetworkInterfaceId"))
                    || i.id.equals(p.get("InstanceId"))).findFirst()
                    .orElseThrow(() -> new Ec2Error("InvalidNetworkInterfaceID.NotFound", "No such network interface or instance"));
                if (!state(instance).equals("running")) {
                    throw new Ec2Error("IncorrectInstanceState", "The instance '" + instance.id + "' is not in a valid state for this operation.");
                }
                disassociate(address);
                address.associationId = newId("eipassoc");
                address.instanceId = instance.id;
                address.interfaceId = instance.interfaceId;
                address.privateIp = instance.privateIp;
                instance.publicIp = address.publicIp;
                return text("return", true) + text("associationId", address.associationId);
            }
            case "DisassociateAddress": {
                a.addresses.values().stream().filter(ad -> p.get("AssociationId") != null && p.get("AssociationId").equals(ad.associationId)
                    || p.get("PublicIp") != null && p.get("PublicIp").equals(ad.publicIp)).findFirst()
                    .ifPresentOrElse(ad -> {
                        a.instances.values().stream().filter(i -> i.id.equals(ad.instanceId)).forEach(i -> i.publicIp = null);
                        disassociate(ad);
                    }, () -> {
                        throw new Ec2Error("InvalidAssociationID.NotFound", "The association does not exist");
                    });
                return text("return", true);
            }
            default:
                throw new Ec2Error("InvalidAction", "The action " + action + " is not valid for this web service.");
        }
    }

    private String runInstances(Map<String, String> p, Account a) {
        Subnet subnet = find(a.subnets, p.get("SubnetId"), "InvalidSubnetID.NotFound");
        String profileArn = null;
        if (p.containsKey("IamInstanceProfile.Name")) {
            profileArn = iam.instanceProfileArn(a.id, p.get("IamInstanceProfile.Name"));
            if (profileArn == null) {
                throw new Ec2Error("InvalidParameterValue", "Value (" + p.get("IamInstanceProfile.Name")
                    + ") for parameter iamInstanceProfile.name is invalid. Invalid IAM Instance Profile name");
            }
        }
        // MaxCount is ignored and exactly MinCount instances are launched.
        int count = Integer.parseInt(p.getOrDefault("MinCount", "1"));
        List<String> launched = new ArrayList<>();
        for (int n = 0; n < count; n++) {
            Instance instance = new Instance();
            instance.id = newId("i");
            instance.imageId = p.get("ImageId");
            instance.type = p.get("InstanceType");
            instance.subnetId = subnet.id;
            instance.vpcId = subnet.vpcId;
            // The address keeps the CIDR's first three octets, as for a /24, and subnetXml's count
            // of 251 assumes a /24 whatever the block size.
            instance.privateIp = subnet.cidr.substring(0, subnet.cidr.lastIndexOf('.')) + "." + subnet.nextHost++;
            instance.interfaceId = newId("eni");
            instance.profileArn = profileArn;
            instance.state = "pending";
            instance.stateSince = System.currentTimeMillis();
            instance.launchTime = Instant.now();
            instance.groupIds.addAll(indexed(p, "SecurityGroupId."));
            a.instances.put(instance.id, instance);
            launched.add(instanceXml(instance, a));
        }
        return text("reservationId", newId("r")) + text("ownerId", a.id) + items("instancesSet", launched);
    }

    private static String state(Instance instance) {
        if (instance.state.equals("pending") && System.currentTimeMillis() - instance.stateSince >= BOOT_MILLIS) {
            instance.state = "running";
        }
        return instance.state;
    }

    private static String stateXml(String state) {
        int code = switch (state) {
            case "pending" -> 0;
            case "running" -> 16;
            case "terminated" -> 48;
            default -> 80;
        };
        return text("code", code) + text("name", state);
    }

    private void disassociate(Address address) {
        address.associationId = null;
        address.instanceId = null;
        address.interfaceId = null;
        address.privateIp = null;
    }

    private String vpcXml(Vpc vpc) {
        return text("vpcId", vpc.id) + text("state", "available") + text("cidrBlock", vpc.cidr)
            + text("dhcpOptionsId", "default") + text("instanceTenancy", "default") + text("isDefault", false);
    }

    private String gatewayXml(String id, String vpcId) {
        return text("internetGatewayId", id) + items("attachmentSet", vpcId == null ? List.of()
            : List.of(text("vpcId", vpcId) + text("state", "available")));
    }

    private String subnetXml(Subnet subnet) {
        return text("subnetId", subnet.id) + text("state", "available") + text("vpcId", subnet.vpcId)
            + text("cidrBlock", subnet.cidr) + text("availableIpAddressCount", 251 - (subnet.nextHost - 10))
            + text("availabilityZone", subnet.zone) + text("defaultForAz", false) + text("mapPublicIpOnLaunch", false);
    }

    private String instanceXml(Instance i, Account a) {
        String state = state(i);
        String association = i.publicIp == null ? "" : nest("association", text("publicIp", i.publicIp), text("ipOwnerId", a.id));
        // Architecture is always arm64 here, while EC2 reports the image's.
        return text("instanceId", i.id) + text("imageId", i.imageId) + nest("instanceState", stateXml(state))
            + text("privateDnsName", "ip-" + i.privateIp.replace('.', '-') + ".ec2.internal") + text("dnsName", "")
            + text("reason", "") + text("amiLaunchIndex", 0) + text("productCodes", "") + text("instanceType", i.type)
            + text("launchTime", i.launchTime) + nest("placement", text("availabilityZone", a.subnets.get(i.subnetId).zone),
            text("groupName", ""), text("tenancy", "default")) + text("subnetId", i.subnetId) + text("vpcId", i.vpcId)
            + text("privateIpAddress", i.privateIp) + (i.publicIp == null ? "" : text("ipAddress", i.publicIp))
            + text("sourceDestCheck", true) + items("groupSet", i.groupIds.stream().map(g -> text("groupId", g)).toList())
            + text("architecture", "arm64") + text("rootDeviceType", "ebs") + text("rootDeviceName", "/dev/xvda")
            + text("virtualizationType", "hvm") + (i.profileArn == null ? "" : nest("iamInstanceProfile", text("arn", i.profileArn)))
            + items("tagSet", i.tags.entrySet().stream().map(t -> text("key", t.getKey()) + text("value", t.getValue())).toList())
            + items("networkInterfaceSet", List.of(text("networkInterfaceId", i.interfaceId) + text("subnetId", i.subnetId)
            + text("vpcId", i.vpcId) + text("description", "") + text("ownerId", a.id) + text("status", "in-use")
            + text("macAddress", "02:00:00:00:" + i.interfaceId.substring(i.interfaceId.length() - 4, i.interfaceId.length() - 2)
            + ":" + i.interfaceId.substring(i.interfaceId.length() - 2)) + text("privateIpAddress", i.privateIp)
            + text("sourceDestCheck", true) + association + items("privateIpAddressesSet", List.of(text("privateIpAddress", i.privateIp)
            + text("primary", true) + association)))) + text("ebsOptimized", false)
            + nest("metadataOptions", text("httpTokens", i.httpTokens), text("instanceMetadataTags", i.metadataTags));
    }

    private String addressXml(Address ad) {
        return text("publicIp", ad.publicIp) + text("domain", "vpc") + text("allocationId", ad.allocationId)
            + (ad.instanceId == null ? "" : text("instanceId", ad.instanceId) + text("associationId", ad.associationId)
            + text("networkInterfaceId", ad.interfaceId) + text("privateIpAddress", ad.privateIp));
    }

    private static <T> T find(Map<String, T> map, String id, String errorCode) {
        if (id == null || !map.containsKey(id)) {
            throw new Ec2Error(errorCode, "The ID '" + id + "' does not exist");
        }
        return map.get(id);
    }

    /** The values of prefix1, prefix2, ... */
    private static List<String> indexed(Map<String, String> p, String prefix) {
        List<String> values = new ArrayList<>();
        for (int n = 1; p.containsKey(prefix + n); n++) {
            values.add(p.get(prefix + n));
        }
        return values;
    }

    /** The resources that match every Filter.N of the request; values may hold * and ? wildcards. */
    private static <T> List<T> filter(Map<String, String> p, Collection<T> resources, Function<T, Map<String, String>> attributes) {
        List<T> result = new ArrayList<>();
        outer:
        for (T resource : resources) {
            for (int n = 1; p.containsKey("Filter." + n + ".Name"); n++) {
                // A filter name missing from the attribute map matches nothing, where EC2 rejects
                // an unknown filter name with an error.
                String value = attributes.apply(resource).get(p.get("Filter." + n + ".Name"));
                boolean matches = false;
                for (String wanted : indexed(p, "Filter." + n + ".Value.")) {
                    String regex = Pattern.quote(wanted).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
                    matches |= value != null && value.matches(regex);
                }
                if (!matches) {
                    continue outer;
                }
            }
            result.add(resource);
        }
        return result;
    }
}
