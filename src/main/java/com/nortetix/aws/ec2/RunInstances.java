/*
 * Builds and sends an EC2 RunInstances query that launches instances from an image and returns
 * them parsed from the response. The constructor fixes the action, image, instance type, a client
 * token and a count of one. It also decides whether the launch targets a VPC subnet and keeps that
 * decision in a field that later setters check. Builder methods add optional query parameters,
 * numbering repeated ones from 1. call() sends the request inside a retry that tolerates only
 * instance-profile errors, then turns each element of instancesSet into an Instance.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.AWSRuntimeException;
import com.nortetix.shared.Retry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RunInstances extends EC2Request<RunInstances> {
    /**
     * Counts the security group ids added so far, and the next one is sent under this count plus
     * one.
     */
    private int securityGroupCount = 0;
    private int networkInterfaceCount = 0;
    /**
     * True when a subnet id was given to the constructor. It gates the t2 check and
     * setPrivateIpAddress.
     */
    private final boolean vpc;

    // Constructors ***********************************************************************************************************************

    public RunInstances(@NotNull Signer signer, @NotNull String imageId, @NotNull String instanceType, @Nullable String vpcSubnetId) {
        super(signer);
        setQueryParam("Action", "RunInstances");
        setQueryParam("ImageId", imageId);
        // The token is created once per object, so every attempt made inside call() sends the same
        // value.
        setQueryParam("ClientToken", UUID.randomUUID().toString());  // This ensures idempotency of the request.
        // Until setInstanceCounts is called again, the request asks for exactly one instance.
        setInstanceCounts(1, 1); // default to 1-1
        if (vpcSubnetId==null)
            vpc = false;
        else {
            vpc = true;
            setQueryParam("SubnetId", vpcSubnetId);
        }

        // Lowercasing first lets the t2 check below also catch input such as T2.micro.
        instanceType = instanceType.toLowerCase();
        setQueryParam("InstanceType", instanceType);

        // Handle a special case for T2 instances
        if (!vpc && instanceType.startsWith("t2"))
            throw new IllegalArgumentException("The " + instanceType + " instance type is only valid for VPC subnets. Try again with a different instance type, or with a vpcSubnetId parameter.");
    }

    // Builder ****************************************************************************************************************************

    public RunInstances setInstanceCounts(int min, int max) {
        setQueryParam("MinCount", String.valueOf(min));
        setQueryParam("MaxCount", String.valueOf(max));
        return this;
    }

    public RunInstances setKeyName(String keyPairName) {
        setQueryParam("KeyName", keyPairName);
        return this;
    }

    public RunInstances setMonitoring(boolean monitoring) {
        setQueryParam("Monitoring.Enabled", String.valueOf(monitoring));
        return this;
    }

    public RunInstances setAvailabilityZone(String availabilityZone) {
        setQueryParam("Placement.AvailabilityZone", availabilityZone);
        return this;
    }

    public RunInstances setPlacementGroupName(String placementGroupName) {
        setQueryParam("Placement.GroupName", placementGroupName);
        return this;
    }

    public RunInstances setDedicatedTenancy(boolean dedicatedTenancy) {
        setQueryParam("Placement.Tenancy", (dedicatedTenancy?"dedicated":"default"));
        return this;
    }

    public RunInstances addSecurityGroupId(String securityGroupId) {
        // The pre-increment makes indices start at 1, so the first id goes out as
        // SecurityGroupId.1 and the second as SecurityGroupId.2.
        int index = ++securityGroupCount;
        setQueryParam("SecurityGroupId." + index, securityGroupId);
        return this;
    }

    public RunInstances setAccidentalTerminationProtection(boolean accidentalTerminationProtection) {
        // The flag is sent unchanged as DisableApiTermination, so true turns termination
        // protection on.
        setQueryParam("DisableApiTermination", String.valueOf(accidentalTerminationProtection));
        return this;
    }

    public RunInstances setEbsOptimized(boolean ebsOptimized) {
        setQueryParam("EbsOptimized", String.valueOf(ebsOptimized));
        return this;
    }

    public RunInstances setIamInstanceProfileArn(String iamInstanceProfileArn) {
        setQueryParam("IamInstanceProfile.Arn", iamInstanceProfileArn);
        return this;
    }

    public RunInstances setIamInstanceProfileName(String iamInstanceProfileName) {
        setQueryParam("IamInstanceProfile.Name", iamInstanceProfileName);
        return this;
    }

    public RunInstances setTerminateOnShutdown(boolean terminateOnShutdown) {
        // true maps to terminate and false maps to stop.
        setQueryParam("InstanceInitiatedShutdownBehavior", (terminateOnShutdown?"terminate":"stop"));
        return this;
    }

    public RunInstances addNetworkInterface(NetworkInterface networkInterface) {
        ++networkInterfaceCount;

        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    public RunInstances setPrivateIpAddress(String privateIpAddress) {
        // Throws unless the constructor was given a subnet id.
        if (!vpc) throw new IllegalStateException("This is only applicable to VPC instances");  // TODO: verify that this is true

        setQueryParam("PrivateIpAddress", privateIpAddress);
        return this;
    }

    // API ********************************************************************************************************************************

    public List<Instance> call() throws IOException {
        AwsResult awsResult = new Retry() {
            @Override
            protected void shouldRetry(@NotNull Exception e) throws Exception {
                // Lowercasing makes the message checks below case-insensitive.
                String msg = e.getMessage().toLowerCase();

                // Only errors about the IAM instance profile not being usable yet are retried; anything else is rethrown.
                if (msg.contains("has no associated iam roles") || msg.contains("invalid iam instance profile name")) {
                    return;
                }

                throw e;
            }
        }.doTask(4, 1000, AWSRuntimeException.class, (whichAttempt, maxAttempts)-> {
            // validate() runs inside the task, so whatever it throws happens within the retry
            // rather than after it.
            AwsResult attemptResult = sendWithRetry();
            attemptResult.validate();
            return attemptResult;
        });

        // getElementsByTagName searches the whole response document, and the first instancesSet is
        // used. If there is none, an empty list is returned.
        Element instancesSet = (Element) awsResult.getDocument().getElementsByTagName("instancesSet").item(0);
        if (instancesSet==null) return Collections.emptyList();

        NodeList nodes = instancesSet.getChildNodes();
        // The capacity counts all child nodes, including whitespace text, so it is an upper bound
        // on the number of instances.
        List<Instance> result = new ArrayList<>(nodes.getLength());

        // Only element children become Instance objects, and text nodes between them are skipped.
        for (int n = 0; n < nodes.getLength(); ++n)
            if (nodes.item(n) instanceof Element)
                result.add(new Instance((Element) nodes.item(n)));
        return result;
    }
}
