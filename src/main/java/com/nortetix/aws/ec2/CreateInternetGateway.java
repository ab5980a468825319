package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

import java.io.IOException;

import org.w3c.dom.Element;

/**
 * <b>Example Result</b>
 * <pre>
 * <CreateInternetGatewayResponse xmlns="http://ec2.amazonaws.com/doc/2016-09-15/">
 *     <requestId>3a889705-d11a-4801-ac72-aeb283ae144a</requestId>
 *     <internetGateway>
 *         <internetGatewayId>igw-9e6c9bfa</internetGatewayId>
 *         <attachmentSet/>
 *         <tagSet/>
 *     </internetGateway>
 * </CreateInternetGatewayResponse>
 * </pre>
 */
public class CreateInternetGateway extends EC2Request<CreateInternetGateway> {

	public CreateInternetGateway(Signer signer) {
		super(signer);
		setQueryParam("Action", "CreateInternetGateway");
	}

	/**
	 * Checks whether you have the required permissions for the action, without actually making the request, and provides an error response.
	 * If you have the required permissions, the error response is DryRunOperation. Otherwise, it is UnauthorizedOperation.
	 */
	public CreateInternetGateway setDryRun(boolean dryRun) {
		setQueryParam("DryRun", String.valueOf(dryRun));
		return this;
	}

	public InternetGateway call() throws IOException {
		AwsResult awsResult = sendWithRetry();
		awsResult.validate();

		// Takes the first internetGateway element, which per the example above holds the new
		// internetGatewayId. If the response has none, item(0) is null, and that null goes to
		// InternetGateway.
		Element gateway = (Element) awsResult.getDocument().getElementsByTagName("internetGateway").item(0);
		return new InternetGateway(gateway);
	}

}
