/*
 * Lists subnets. call() sends the DescribeSubnets action with retries, validates the result and
 * builds a Subnet from each item child of the first subnetSet element.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.xml.DomUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Describe subnets
 */
public class DescribeSubnets extends EC2Request<DescribeSubnets> {

	public DescribeSubnets(Signer signer) {
		super(signer);
		this.setQueryParam("Action", "DescribeSubnets");
	}

	public List<Subnet> call() throws IOException {
		AwsResult awsResult = this.sendWithRetry();
		awsResult.validate();
		// Any runtime failure while parsing is logged at SEVERE together with the full AWS result
		// text. It is then rethrown unchanged, so callers still get the original exception.
		try {
			Element subnetSet = (Element) awsResult.getDocument().getElementsByTagName("subnetSet").item(0);

			List<Subnet> result = new LinkedList<Subnet>();
			for (Element subnetElement : DomUtils.getChildElements(subnetSet, "item")) {
				result.add(new Subnet(subnetElement));
			}
			return result;
		} catch (RuntimeException e) {
			log.log(Level.SEVERE, "Exception while getting a list of subnets. Result from AWS:\n" + awsResult.toString());
			throw e;
		}
	}

	/**
	 * Static, so one logger is shared by all requests of this type.
	 */
	private static final Logger log = Logger.getLogger(DescribeSubnets.class.getName());
}
