/*
 * Builds and sends the XML body that completes an S3 multipart upload. The constructor copies the
 * signer, SSL flag, bucket and key from the request that created the upload and sets its uploadId.
 * Each addPart call appends a Part holding that part's ETag and number, in call order, and rejects
 * repeated numbers. call refuses to send with no parts, then sends with retry, and _send
 * serializes the root element as the UTF-8 POST body.
 */
package com.nortetix.aws.s3;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.exception.AWSRuntimeException;
import com.nortetix.xml.DomUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.BitSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class CompleteMultipartUploadRequest extends S3ObjectRequest<CompleteMultipartUploadRequest> {

  /**
   * Every element is created in this namespace, so the serialized body carries it.
   */
  private static final String NAMESPACE = "http://s3.amazonaws.com/doc/2006-03-01/";

  // flags used for detecting when addPart() is called more than once with the same partNumber
  private final BitSet uploadParts = new BitSet();

  private static final DocumentBuilder dBuilder;

  static {
    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    try {
      // One builder is created at class load and shared by all instances; each instance gets its
      // own Document from it.
      dBuilder = dbFactory.newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      throw new RuntimeException(e);
    }
  }

  /*
  <CompleteMultipartUpload>
    <Part>
        <ETag>PartETag</ETag>
        <PartNumber>PartNumber</PartNumber>
    </Part>
    ...
  </CompleteMultipartUpload>
   */
  private final Element root;
  private final Document doc;

  CompleteMultipartUploadRequest(CreateMultipartUploadResult creationResult) {
    super(creationResult.getRequest().getSigner(), creationResult.getRequest().isSsl(),
        creationResult.getRequest().getBucketName(), creationResult.getRequest().getKey());
    setQueryParam("uploadId", creationResult.getUploadId());

    doc = dBuilder.newDocument();

    root = doc.createElementNS(NAMESPACE, "CompleteMultipartUpload");
  }

  void addPart(UploadPartResult uploadResult) {
    // A bit is set per part number: adding parts 1 and 2, then 2 again, throws here before
    // anything is appended. A negative number makes BitSet throw IndexOutOfBoundsException.
    if (uploadParts.get(uploadResult.getPartNumber())) {
      throw new IllegalStateException("addPart was called more than once with partNumber "+uploadResult.getPartNumber() + "; each part must have a unique number from 1 to 10,0000");
    } else {
      uploadParts.set(uploadResult.getPartNumber());
    }

    Element etag = doc.createElementNS(NAMESPACE, "ETag");
    etag.setTextContent(uploadResult.getEtag());
    Element partNumber = doc.createElementNS(NAMESPACE, "PartNumber");
    partNumber.setTextContent(String.valueOf(uploadResult.getPartNumber()));
    Element part = doc.createElementNS(NAMESPACE, "Part");
    part.appendChild(etag);
    part.appendChild(partNumber);
    root.appendChild(part);
  }

  @Override
  protected AwsResult _send(@Nullable String nextToken) throws IOException, AWSRuntimeException {
    // The body is serialized from root on each send, so it includes every part added before
    // sending.
    String payload = DomUtils.dumpXml(root);
    return defaultSend(-1, "POST", ResponseStyle.none, ResponseStyle.raw, payload.getBytes(StandardCharsets.UTF_8), "text/xml");
  }

  public AwsResult call() throws IOException {
    if (uploadParts.isEmpty()) {
      throw new IllegalArgumentException("You must call addPart() at least once");
    }

    AwsResult awsResult = sendWithRetry();
    validate(awsResult);
    return awsResult;
  }

}
