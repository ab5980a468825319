/*
 * Signs and sends SimpleDB calls with Signature Version 2. _send merges the subclass's parameters
 * with fixed version, key, method and timestamp fields, sorts them, signs the canonical string,
 * and POSTs all of them form-encoded to the regional host. validate is a hook that by default only
 * defers to the result's own check.
 */
package com.nortetix.aws.simpledb;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Region;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import com.nortetix.io.AwsUrlEncoder;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * Base for SimpleDB calls. SimpleDB takes only Signature Version 2: every parameter goes in the
 * POST body together with the signature over them.
 */
public abstract class SimpleDbRequest extends AwsRequest<SimpleDbRequest> {
    private final boolean encrypt;

    public SimpleDbRequest(Signer signer, boolean encrypt) {
        super(signer);
        this.encrypt = encrypt;
    }

    protected void validate(AwsResult awsResult) {
        awsResult.validate();
    }

    @Override
    protected AwsResult _send(@Nullable String nextToken) throws IOException {
        // us-east-1 uses the bare sdb.amazonaws.com host; another region, such as code eu-west-1,
        // gives sdb.eu-west-1.amazonaws.com, and the same host goes into the string to sign.
        String host = getRegion() == Region.usEast1 ? "sdb.amazonaws.com" : "sdb." + getRegion().code + ".amazonaws.com";
        SimpleDateFormat timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        timestamp.setTimeZone(TimeZone.getTimeZone("UTC"));

        // A TreeMap keeps the keys sorted, as the canonical query needs; the fixed fields are put
        // after the subclass's, so they replace any parameter of the same name.
        Map<String, String> params = new TreeMap<>();
        getAllParams().forEach((key, value) -> params.put(key, String.valueOf(value)));
        params.put("Version", "2009-04-15");
        params.put("AWSAccessKeyId", getSigner().getAccessKey());
        params.put("SignatureVersion", "2");
        params.put("SignatureMethod", "HmacSHA256");
        // Formatted in UTC with milliseconds and a literal Z.
        params.put("Timestamp", timestamp.format(new Date()));
        // Keys and values are percent-encoded and joined as key=value with &, and the string to
        // sign is POST, the host, / and this query, one per line.
        String canonicalQuery = params.entrySet().stream()
            .map(e -> AwsUrlEncoder.encode(e.getKey()) + "=" + AwsUrlEncoder.encode(e.getValue()))
            .collect(Collectors.joining("&"));
        // Added only after the canonical query is built, so the signature never covers itself.
        params.put("Signature", getSigner().signWithSecretKey("HmacSHA256", "POST\n" + host + "\n/\n" + canonicalQuery));

        HttpURLConnection connection = openConnection(new URL(encrypt ? "https" : "http", host, "/"));
        connection.setRequestMethod("POST");
        IOUtils.postDataToUrlConnection(IOUtils.urlEncodeMap(params), connection);
        return new AwsResult(connection, ResponseStyle.xml, this).download();
    }
}
