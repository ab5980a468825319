package com.nortetix.aws.ec2;

/**
 * The protocols of a security group rule; all stands for every protocol.
 */
public enum IpProtocol {
    tcp, udp, icmp, all
}
