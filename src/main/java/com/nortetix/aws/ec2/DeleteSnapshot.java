package com.nortetix.aws.ec2;

import com.nortetix.aws.Signer;

import java.io.IOException;

public class DeleteSnapshot extends EC2Request<DeleteSnapshot> {

	/**
	 *
	 * @param signer The cryptographic signer to use for the request.
	 * @param snapshotId The ID of the EBS snapshot.
	 */
	public DeleteSnapshot(Signer signer, String snapshotId) {
		super(signer);
		setQueryParam("Action", "DeleteSnapshot");
		setQueryParam("SnapshotId", snapshotId);
	}

	/**
	 * Checks whether you have the required permissions for the action, without actually making the request, and provides an error response.
	 * If you have the required permissions, the error response is DryRunOperation. Otherwise, it is UnauthorizedOperation.
	 */
	public DeleteSnapshot setDryRun(boolean dryRun) {
		setQueryParam("DryRun", String.valueOf(dryRun));
		return this;
	}

	/**
	 * Returns nothing, so success means validate did not throw. With setDryRun(true) the response
	 * is always an error, so call can fail even when permitted.
	 */
	public void call() throws IOException {
		sendWithRetry().validate();
	}

}
