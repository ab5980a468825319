/*
 * Builds the description of one EC2 volume snapshot from an XML element of a response, turning raw
 * text into typed values. The start time becomes a Date, the progress a fraction, the size an
 * Integer and the encrypted flag a Boolean, and the tags are gathered into a list. All the work
 * happens in the package-private constructor. Afterwards the object only returns what was parsed.
 */
package com.nortetix.aws.ec2;

import com.nortetix.format.UTCTimestampFormat;
import com.nortetix.shared.StringUtils;
import com.nortetix.xml.DomUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

public class Snapshot {
    private final String snapshotId;
    private final String volumeId;
    private final String status;
    private final Date startTime;
    private final Number progress;
    private final String ownerId;
    private final Integer volumeSizeGB;
    private final String description;
    private final Boolean encrypted;
    private final String kmsKeyId;
    private final List<Tag> tags;

    // Constructors ***********************************************************************************************************************

    Snapshot(Element xml) {
        this.snapshotId = DomUtils.getChildText(xml, "snapshotId");
        this.volumeId = DomUtils.getChildText(xml, "volumeId");
        this.status = DomUtils.getChildText(xml, "status");
        String startTimeString = DomUtils.getChildText(xml, "startTime");
        this.startTime = new UTCTimestampFormat().parse(startTimeString);
        try {
            String progress = DomUtils.getChildText(xml, "progress");
            // An empty or missing progress becomes 0. Otherwise the #% pattern divides by 100, so
            // 80% parses to 0.8 and 100% parses to 1.
            if (StringUtils.isEmpty(progress)) this.progress = 0;
            else this.progress = new DecimalFormat("#%").parse(progress);
        } catch (ParseException e) {
            // Text the pattern cannot parse aborts construction with an unchecked RuntimeException
            // wrapping the ParseException.
            throw new RuntimeException(e);
        }
        this.ownerId = DomUtils.getChildText(xml, "ownerId");
        // Text that is not a whole number, including a missing value, makes Integer.valueOf throw
        // NumberFormatException.
        this.volumeSizeGB = Integer.valueOf(DomUtils.getChildText(xml, "volumeSize"));
        this.description = DomUtils.getChildText(xml, "description");
        // Boolean.valueOf gives false for anything but the text true.
        this.encrypted = Boolean.valueOf(DomUtils.getChildText(xml, "encrypted"));
        this.kmsKeyId = DomUtils.getChildText(xml, "kmsKeyId");

        this.tags = new ArrayList<>(3);
        // Items under every tagSet child are collected in document order, each becoming a Tag.
        // With no tagSet the list stays empty.
        for (Element tagSet : DomUtils.getChildElements(xml, "tagSet"))
            for (Element tagElement : DomUtils.getChildElements(tagSet, "item"))
                tags.add(new Tag(tagElement));
    }


    // Accessors **************************************************************************************************************************

    public String getSnapshotId() {
        return snapshotId;
    }

    public String getVolumeId() {
        return volumeId;
    }

    public String getStatus() {
        return status;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Number getProgress() {
        return progress;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public Integer getVolumeSizeGB() {
        return volumeSizeGB;
    }

    public String getDescription() {
        return description;
    }

    public Boolean getEncrypted() {
        return encrypted;
    }

    public String getKmsKeyId() {
        return kmsKeyId;
    }

    public List<Tag> getTags() {
        return tags;
    }
}
