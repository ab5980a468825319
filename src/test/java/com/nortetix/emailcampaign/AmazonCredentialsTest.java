/*
 * Drives the plug-in through runPlugin's FileMaker host with CMSetAmazonCredentials calls, then
 * inspects the EC2 state with the same keys through the AWS request classes. Each test uses its
 * own access key. The first test expects a fresh set-up to leave one live instance on the expected
 * image with an elastic address, and the host output to report that address. The second test swaps
 * in an instance on another image that holds the address. It then expects setting the credentials
 * again to terminate that instance, launch one on the expected image, and keep the single address.
 */
package com.nortetix.emailcampaign;

import com.nortetix.aws.Signer;
import com.nortetix.aws.ec2.Address;
import com.nortetix.aws.ec2.AssociateAddressVPC;
import com.nortetix.aws.ec2.DescribeAddresses;
import com.nortetix.aws.ec2.DescribeInstances;
import com.nortetix.aws.ec2.Instance;
import com.nortetix.aws.ec2.RunInstances;
import com.nortetix.aws.ec2.TerminateInstances;

import org.junit.jupiter.api.Test;

import java.util.List;

import stubs.WithAwsStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AmazonCredentialsTest extends WithAwsStandIn {

    /** Sets the credentials twice, with a pause for the background set-up between. */
    private static String setCredentials(String accessKey) throws Exception {
        // For example, CMSetAmazonCredentials("AKIAFIRSTSETUP", "secret").
        String call = "CMSetAmazonCredentials(\"" + accessKey + "\", \"secret\")";
        // The host runs the call, sleeps 4 seconds, then runs the call again. The returned output
        // holds both results, followed by the shutdown line.
        return runPlugin(call, "pause 4", call);
    }

    private static List<Instance> live(Signer signer) throws Exception {
        // Terminated instances are filtered out because DescribeInstances still lists them, as the
        // later check on the old instance relies on.
        return new DescribeInstances(signer).call().stream().filter(i -> !i.getInstanceStateName().equals("terminated")).toList();
    }

    @Test
    void firstSetUpLaunchesTheInstanceAndGivesItAnElasticAddress() throws Exception {
        String output = setCredentials("AKIAFIRSTSETUP");
        // The host echoes each input line after "> ", so this is the first call's result.
        assertTrue(output.contains("> CMSetAmazonCredentials(\"AKIAFIRSTSETUP\", \"secret\")\nCloudMail is initializing"), output);
        Signer signer = new Signer("AKIAFIRSTSETUP", "secret");
        List<Instance> instances = live(signer);
        assertEquals(1, instances.size());
        assertEquals("ami-0b45dd78feee0f492", instances.get(0).getImageId());
        Address address = new DescribeAddresses(signer).addFilter("instance-id", instances.get(0).getInstanceId()).call().get(0);
        // The output must end with the second call's result, followed by the host's "shutdown: 0".
        assertTrue(output.endsWith("CloudMail is up and running at IP address " + address.getPublicIp() + "\nshutdown: 0\n"), output);
    }

    @Test
    void anInstanceOnAnotherImageIsReplacedAndKeepsItsAddress() throws Exception {
        setCredentials("AKIAREPLACE");
        Signer signer = new Signer("AKIAREPLACE", "secret");
        Instance current = live(signer).get(0);
        Address address = new DescribeAddresses(signer).addFilter("instance-id", current.getInstanceId()).call().get(0);
        new TerminateInstances(signer, current.getInstanceId()).call();
        // The replacement uses another image but the same subnet and instance profile as the
        // set-up instance.
        Instance old = new RunInstances(signer, "ami-older", "t4g.micro", current.getSubnetId())
            .setIamInstanceProfileName("CloudMail_Profile").call().get(0);
        Thread.sleep(2500);
        // Moves the existing address to the old instance's first network interface.
        new AssociateAddressVPC(signer, address.getAllocationId()).setNetworkInterfaceId(old.getNetworkInterfaces().get(0)
            .getNetworkInterfaceId()).call();

        String output = setCredentials("AKIAREPLACE");
        List<Instance> instances = live(signer);
        assertEquals(1, instances.size());
        assertEquals("ami-0b45dd78feee0f492", instances.get(0).getImageId());
        assertEquals("terminated", new DescribeInstances(signer, old.getInstanceId()).call().get(0).getInstanceStateName());
        // A single address overall: the address is reused, not a new one allocated.
        assertEquals(1, new DescribeAddresses(signer).call().size());
        assertTrue(output.endsWith("CloudMail is up and running at IP address " + address.getPublicIp() + "\nshutdown: 0\n"), output);
    }
}
