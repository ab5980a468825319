/*
 * Lists the objects of an S3 bucket and parses the XML reply into a GetBucketResult. The setters
 * store optional delimiter, marker, max-keys and prefix values. _send turns them into a query
 * string, signs the connection with signRequestV4 and downloads the XML, and call drives it
 * through the inherited sendWithRetry. When S3 rejects the call with an error that names another
 * region, call switches this request's region and sends once more.
 */
package com.nortetix.aws.s3;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Region;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.AWSRuntimeException;
import com.nortetix.security.EncryptionUtils;
import com.nortetix.shared.StringUtils;
import com.nortetix.xml.DomUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GetBucketRequest extends S3BucketRequest<GetBucketRequest> {

    private static final Logger log = Logger.getLogger(GetBucketRequest.class.getName());

    private String delimiter;
    private String marker;
    private String maxKeys;
    private String prefix;


    public GetBucketRequest(Signer signer, boolean ssl, String bucketName) {
        super(signer, ssl, bucketName, null);
    }


    /**
     * An AWSRuntimeException whose parsed XML has an Error element with a Region child causes one
     * retry in that region; any other failure is rethrown unchanged.
     */
    public GetBucketResult call() throws IOException {


        AwsResult awsResult = null;
        try{
            awsResult = sendWithRetry();
            validate(awsResult);
        } catch (AWSRuntimeException e) {
            Region switchToRegion = null;

            // Only the first Error element and its first Region child are read; if either is
            // absent, switchToRegion stays null and the original exception is rethrown below.
            if(e.getParsedXml()!=null){
                Iterator<Element> errors = DomUtils.getChildElements(e.getParsedXml(), "Error").iterator();
                if(errors.hasNext()){
                    Iterator<Element> regions = DomUtils.getChildElements(errors.next(), "Region").iterator();
                    if(regions.hasNext()){
                        switchToRegion= Region.getRegionByCode(regions.next().getTextContent());
                        // The region is stored on the request, so later calls on this same object
                        // also go to the new region.
                        setRegion(switchToRegion);

                        // retry now that we're in the right region
                        awsResult = sendWithRetry();
                        awsResult.validate();
                    }
                }
            }

            if(switchToRegion==null){
                // apparently this was not an ordinary redirect to the appropriate region
                throw e;
            }

        }

        Document document = awsResult.getDocument();
        try {

            // Contents and CommonPrefixes are read as direct children of the first
            // ListBucketResult, while the summary fields further down take the first matching tag
            // anywhere in the document.
            Node bucketResult = document.getElementsByTagName("ListBucketResult").item(0);

            List<ObjectHeader> objectHeaders = new LinkedList<>();
            for(Element contents: DomUtils.getChildElements(bucketResult, "Contents")){
                ObjectHeader s3header = new ObjectHeader();
                // Key, LastModified, ETag, Size and StorageClass must each be present; if one is
                // missing, item(0) is null, and the resulting exception is logged with the whole
                // XML and rethrown.
                s3header.key = contents.getElementsByTagName("Key").item(0).getTextContent();
                s3header.lastModifiedString = contents.getElementsByTagName("LastModified").item(0).getTextContent(); // TODO convert date
                s3header.etag = contents.getElementsByTagName("ETag").item(0).getTextContent();
                s3header.size = Long.parseLong(contents.getElementsByTagName("Size").item(0).getTextContent());
                s3header.storageClass = contents.getElementsByTagName("StorageClass").item(0).getTextContent();
                Element owner = (Element)contents.getElementsByTagName("Owner").item(0);
                // Owner is optional; when it is present its ID is required, but a missing
                // DisplayName leaves ownerDisplayName null.
                if(owner!=null){
                    s3header.ownerId = owner.getElementsByTagName("ID").item(0).getTextContent();
                    s3header.ownerDisplayName = Optional.ofNullable(owner.getElementsByTagName("DisplayName").item(0)).map(Node::getTextContent).orElse(null);
                }
                objectHeaders.add(s3header);
            }

            List<String> subdirs = new LinkedList<>();
            for(Element commonPrefix: DomUtils.getChildElements(bucketResult, "CommonPrefixes")){
                // Each CommonPrefixes entry is expected to hold a Prefix child; for example,
                // prefix photos/ with delimiter / yields entries like photos/cats/.
                Element prefixEl = DomUtils.getChildElements(commonPrefix, "Prefix").iterator().next();
                subdirs.add(prefixEl.getTextContent());
            }


            GetBucketResult result = new GetBucketResult(this, objectHeaders, subdirs);
            result.bucketName = document.getElementsByTagName("Name").item(0).getTextContent();
            result.prefix = document.getElementsByTagName("Prefix").item(0).getTextContent();
            result.marker = document.getElementsByTagName("Marker").item(0).getTextContent();
            // MaxKeys must parse as an int, while Boolean.parseBoolean turns any text other than
            // true (ignoring case) into false.
            result.maxKeys = Integer.parseInt(document.getElementsByTagName("MaxKeys").item(0).getTextContent());
            result.truncated = Boolean.parseBoolean(document.getElementsByTagName("IsTruncated").item(0).getTextContent());
            return result;
        }catch(Exception e){
            log.log(Level.SEVERE, "Error parsing bucket data from XML: " + DomUtils.dumpXml(document.getDocumentElement()), e);
            throw e;
        }



    }



    @Override
    protected AwsResult _send(String nextToken) throws IOException {

        // Puts ? before the first present parameter and & before each later one, in the fixed
        // order delimiter, marker, max-keys, prefix; with only marker and prefix set, the query
        // reads ?marker=...&prefix=....
        String delim = "?";
        StringBuilder query = new StringBuilder();
        if (!StringUtils.isEmpty(delimiter)) {
            query.append(delim).append("delimiter").append('=').append(AwsRequest.encode(delimiter));
            delim = "&";
        }
        if (!StringUtils.isEmpty(marker)) {
            query.append(delim).append("marker").append('=').append(AwsRequest.encode(marker));
            delim = "&";
        }
        if (!StringUtils.isEmpty(maxKeys)) {
            query.append(delim).append("max-keys").append('=').append(AwsRequest.encode(maxKeys));
            delim = "&";
        }
        if (!StringUtils.isEmpty(prefix)) {
            query.append(delim).append("prefix").append('=').append(AwsRequest.encode(prefix));
            delim = "&";
        }

        // Virtual-style hosts already name the bucket, so the path is just / plus the query;
        // path-style puts /bucketName/ first.
        URL url = new URL(isSsl()?"https":"http", getHost(), isVirtualStyle()?"/" + query.toString():"/" + getBucketName() + "/" + query.toString());

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);

        //sign request
        connection.addRequestProperty("x-amz-content-sha256", EncryptionUtils.toHex(EncryptionUtils.generateSHA256Digest(new ByteArrayInputStream(new byte[0]))));
        // The content hash header holds the hex SHA-256 of an empty body and is added before
        // signRequestV4 runs, which is then given a null payload.
        getSigner().signRequestV4(connection, getRegion(), "s3", this, (byte[])null);

        return new AwsResult(connection, ResponseStyle.xml, this).download();

    }

    public GetBucketRequest setDelimiter(String delimiter) {
        this.delimiter = delimiter;
        return this;
    }

    public GetBucketRequest setMarker(String marker) {
        this.marker = marker;
        return this;
    }

    public GetBucketRequest setMaxKeys(String maxKeys) {
        this.maxKeys = maxKeys;
        return this;
    }

    public GetBucketRequest setPrefix(String prefix) {
        this.prefix = prefix;
        return this;
    }
}
