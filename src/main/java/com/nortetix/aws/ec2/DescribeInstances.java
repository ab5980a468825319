package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.xml.DomUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DescribeInstances extends EC2Request<DescribeInstances> {
    private int instanceIdCount = 0;

    public DescribeInstances(Signer signer) {
        super(signer);
        setQueryParam("Action", "DescribeInstances");
    }

    public DescribeInstances(Signer signer, String instanceId) {
        this(signer);
        addInstanceId(instanceId);
    }

    public DescribeInstances addInstanceId(String instanceId) {
        setQueryParam("InstanceId." + ++instanceIdCount, instanceId);
        return this;
    }

    public DescribeInstances addFilter(String key, String value) {
        return addFilter(key, Collections.singletonList(value));
    }

    /**
     * The instances of every reservation, in the order AWS lists them.
     */
    public List<Instance> call() throws IOException {
        AwsResult awsResult = sendWithRetry();
        awsResult.validate();
        List<Instance> result = new ArrayList<>();
        NodeList instancesSets = awsResult.getDocument().getElementsByTagName("instancesSet");
        for (int n = 0; n < instancesSets.getLength(); n++) {
            for (Element item : DomUtils.getChildElements((Element) instancesSets.item(n), "item")) {
                result.add(new Instance(item));
            }
        }
        return result;
    }
}
