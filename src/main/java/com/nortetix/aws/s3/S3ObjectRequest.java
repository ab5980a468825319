/*
 * Base for S3 requests on a single object key. It rejects an empty bucket name or key, builds the
 * object URL with each key segment encoded, and can produce a presigned URL that carries the
 * access key, an expiry and a signature computed over the path and query.
 */
package com.nortetix.aws.s3;

import com.nortetix.aws.Signer;
import com.nortetix.io.AwsUrlEncoder;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.StringTokenizer;

import org.jetbrains.annotations.Nullable;

abstract class S3ObjectRequest<T extends S3ObjectRequest<T>> extends S3Request<T> {

    private final String key;

    public S3ObjectRequest(Signer signer, boolean ssl, String bucketName, String key) {
        super(signer, ssl, bucketName);

        if(StringUtils.isEmpty(bucketName))
            throw new IllegalArgumentException("Bucket name is empty; this is required");

        if(StringUtils.isEmpty(key))
            throw new IllegalArgumentException("filename key is empty; this is required");

        this.key = key;
    }

    @Override
    protected URL getUrl() throws MalformedURLException {
        return getUrl(true);
    }

    /**
     * With urlEncode true, the key is split on / with the separators kept, and only the text
     * between slashes goes through AwsUrlEncoder, so a key like a/b/c keeps both of its slashes.
     */
    private URL getUrl(boolean urlEncode) throws MalformedURLException {

        StringBuilder sb;
        if(urlEncode){
            sb = new StringBuilder(key.length()+12);

            StringTokenizer st = new StringTokenizer(key, "/", true);

            while (st.hasMoreTokens()){

                String token = st.nextToken();
                if("/".equals(token)){
                    sb.append(token);
                }else{
                    sb.append(AwsUrlEncoder.encode(token));
                }

            }

        }else{
            sb = new StringBuilder(key);
        }

        String encodedKey = sb.toString();



        // A leading slash is dropped, so keys /x and x produce the same path instead of a double
        // slash.
        if (encodedKey.startsWith("/"))
            encodedKey = encodedKey.substring(1);

        StringBuilder file = new StringBuilder("/");
        if (!isVirtualStyle()) {
            file.append(getBucketName());
            file.append("/");
        }
        file.append(encodedKey);
        // Query parameters are appended in map iteration order, with names and values as stored
        // and not encoded here.
        if (!getQueryParams().isEmpty()) {
            file.append("?");
            String delim = "";
            for (Map.Entry<String, String> entry : getQueryParams().entrySet()) {
                file.append(delim).append(entry.getKey()).append('=').append(entry.getValue());
                delim = "&";
            }
        }

        // Port -1 makes the URL use the scheme's default port.
        return new URL(isSsl() ? "https" : "http", getHost(), -1, file.toString());
    }


    public URL generatePresignedUrl(@Nullable Date expirationDate) throws IOException{

        // With no expiration given, the URL stays valid for seven days from now.
        if(expirationDate==null){
            GregorianCalendar cal = new GregorianCalendar();
            cal.add(Calendar.DAY_OF_MONTH, 7);
            expirationDate = cal.getTime();
        }


        URL theUrl = getUrl(true);
        // Turns any remaining %2F back into /, so both the signed path and the returned URL show
        // literal slashes.
        theUrl = new URL(theUrl.toExternalForm().replace("%2F", "/"));
        // Query parameters, such as versionId, are part of the signed resource.
        String signature = generateS3Signature(null, theUrl.getFile(), expirationDate);

        // Expires is in whole seconds (for example, 5999 ms becomes 5); the signature is
        // URL-encoded as UTF-8 and added after ? or &, depending on whether a query already
        // exists.
        return new URL(theUrl.toExternalForm() + (theUrl.getQuery() == null ? "?" : "&") + "AWSAccessKeyId="+getSigner().getAccessKey()+"&Expires="+(expirationDate.getTime()/1000)+"&Signature="+ URLEncoder.encode(signature, StandardCharsets.UTF_8));
    }


    protected String getKey() {
        return key;
    }



    @Override
    public String toString(){
        return "S3ObjectRequest{" +
                "key='" + key + '\'' +
                "} " + super.toString();
    }

}
