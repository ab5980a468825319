package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

import java.io.IOException;

import org.w3c.dom.Element;

public class CreateSnapshot extends EC2Request<CreateSnapshot> {

	public CreateSnapshot(Signer signer, String volumeId) {
		super(signer);
		setQueryParam("Action", "CreateSnapshot");
		setQueryParam("VolumeId", volumeId);
	}

	/**
	 * A description for the snapshot.
	 */
	public CreateSnapshot setDescription(String description) {
		setQueryParam("Description", description);
		return this;
	}

	/**
	 * Checks whether you have the required permissions for the action, without actually making the request, and provides an error response.
	 * If you have the required permissions, the error response is DryRunOperation. Otherwise, it is UnauthorizedOperation.
	 */
	public CreateSnapshot setDryRun(boolean dryRun) {
		setQueryParam("DryRun", String.valueOf(dryRun));
		return this;
	}

	public Snapshot call() throws IOException {
		AwsResult awsResult = sendWithRetry();
		awsResult.validate();

		// Passes the response root to Snapshot, since the snapshot fields are read directly from
		// CreateSnapshotResponse rather than from a nested element.
		Element snapshotElement = (Element) awsResult.getDocument().getElementsByTagName("CreateSnapshotResponse").item(0);
		return new Snapshot(snapshotElement);
	}

}
