/*
 * Base for EC2 query-API requests. The constructor pins the API Version parameter. _send turns the
 * accumulated query parameters into a URL, adding NextToken when it fetches a later page. It then
 * signs the connection with Signature Version 4 for service "ec2" and downloads the XML response
 * into an AwsResult.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public abstract class EC2Request<T> extends AwsRequest<T> {

	/**
	 * Always true here, so every request goes to https.
	 */
	private final boolean ssl = true;

	public EC2Request(Signer signer) {
		super(signer);
		this.setQueryParam("Version", "2016-11-15");
	}

	@Override
	final protected AwsResult _send(String nextToken) throws IOException {
		Map<String, String> allParams = getQueryParams();
		Map<String, String> params;
		if (nextToken == null) {
			params = allParams;
		} else {
			// The token goes into a copy rather than into allParams, so it never sticks to the
			// request's own parameters. The copy is sized one larger than allParams to hold the
			// extra NextToken entry.
			params = new HashMap<String, String>(allParams.size() + 1);
			params.putAll(allParams);
			params.put("NextToken", nextToken);
		}
		String paramsEncoded = IOUtils.urlEncodeMap(params);
		String scheme = ssl ? "https" : "http";
		// The host is built from the region code, so each region gets its own endpoint, and the
		// encoded parameters form the query string.
		URL url = new URL(scheme + "://ec2." + this.getRegion().code + ".amazonaws.com/?" + paramsEncoded);

		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		connection.setUseCaches(false);

		if (this.getSigner() == null) {
			throw new IllegalStateException("Signer must not be null");
		} else {
			// Signing needs the final connection and uses the same params map that was encoded
			// into the URL, including any NextToken.
			getSigner().signRequestV4(connection, getRegion(), "ec2", this, params, null);
		}
		return new AwsResult(connection, ResponseStyle.xml, this).download();
	}
}
