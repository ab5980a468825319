/*
 * Builds and sends signed requests to the EC2 query API. Subclasses put their parameters and
 * numbered filters into the query map. `_send` then adds a page token when one is given, encodes
 * the map into an HTTPS URL for the request's region, and signs the connection with Signature
 * Version 4 for the "ec2" service. It returns the downloaded XML result.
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
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class EC2Request<T> extends AwsRequest<T> {
    /**
     * Fixed at true, so the URL scheme built in `_send` is always https.
     */
    private final boolean ssl = true;

    public EC2Request(Signer signer) {
        super(signer);
        setQueryParam("Version", "2016-11-15");
    }

    /**
     * Counts the filters added so far, so each `addFilter` call on the same request takes the next
     * 1-based filter number.
     */
    private int filterCount = 0;

    protected @NotNull T addFilter(String key, List<String> values) {
        // Example: a first call with values a and b writes `Filter.1.Name`, `Filter.1.Value.1`=a
        // and `Filter.1.Value.2`=b, and the next call writes `Filter.2.Name`. An empty list writes
        // only the Name.
        int index = ++filterCount;
        setQueryParam("Filter." + index + ".Name", key);
        int valueIndex = 0;
        for (String value : values) {
            valueIndex++;
            setQueryParam("Filter." + index + ".Value." + valueIndex, value);
        }
        // Unchecked cast to `T` so calls can be chained on the concrete request type.
        return (T) this;
    }

    @Override
    protected final AwsResult _send(String pageToken) throws IOException {
        Map<String, String> params;
        Map<String, String> allParams = getQueryParams();
        if (pageToken == null) {
            params = allParams;
        } else {
            // Copying keeps `NextToken` out of the stored parameters, so one page's token does not
            // carry into later pages. The copy is also the map handed to the signer, so the signed
            // parameters match the URL.
            params = new HashMap<>(allParams.size() + 1);
            params.putAll(allParams);
            params.put("NextToken", pageToken);
        }
        String paramsEncoded = IOUtils.urlEncodeMap(params);
        URL url = new URL("http" + (ssl ? "s" : "") + "://ec2." + getRegion().code + ".amazonaws.com/?" + paramsEncoded);
        HttpURLConnection connection = openConnection(url);
        connection.setUseCaches(false);
        // Checked after the connection is opened but before signing, because signing needs the
        // signer.
        if (getSigner() == null) throw new IllegalStateException("Signer must not be null");
        getSigner().signRequestV4(connection, getRegion(), "ec2", this, params, null);
        return new AwsResult(connection, ResponseStyle.xml, this).download();
    }
}
