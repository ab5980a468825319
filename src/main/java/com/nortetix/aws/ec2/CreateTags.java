/*
 * Builds one CreateTags request that can tag several resources, one key and value per addTag call.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.Signer;

import java.io.IOException;

@SuppressWarnings("unused")
public class CreateTags extends EC2Request<CreateTags> {

	private int tagCount = 0;

	public CreateTags(Signer signer) {
		super(signer);
		setQueryParam("Action", "CreateTags");
	}

	public CreateTags addTag(String resourceId, String key, String value) {
		// Indices start at 1 and stay paired: the second addTag writes ResourceId.2, Tag.2.Key and
		// Tag.2.Value.
		int index = ++tagCount;
		setQueryParam("ResourceId." + index, resourceId);
		setQueryParam("Tag." + index + ".Key", key);
		setQueryParam("Tag." + index + ".Value", value);
		return this;
	}

	public void call() throws IOException {
		sendWithRetry().validate();
	}

}
