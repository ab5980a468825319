/*
 * Lists snapshots page by page. Builder methods collect restorable-by, snapshot and owner ids in
 * lists, and filters go into the shared query parameters. call() numbers the lists into parameters
 * and asks for pages of 1000 unless paging was turned off or snapshot ids were given. It fetches
 * the first page at once and returns a lazy Iterable. Each iterator starts from that first page
 * and fetches further pages with the response's nextToken whenever its current batch runs out.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.xml.DomUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

public final class DescribeSnapshots extends EC2Request<DescribeSnapshots> {

	/**
	 * Cleared once a snapshot-id filter is added and never set back. While it is set and no
	 * snapshot id was added, call() asks for pages of 1000.
	 */
	private boolean pageResults = true;

	public DescribeSnapshots(Signer signer) {
		super(signer);
		this.setQueryParam("Action", "DescribeSnapshots");
	}

	/**
	 * Goes through the list overload of this class, so the snapshot-id check below also applies to
	 * single values.
	 */
	public @NotNull DescribeSnapshots addFilter(String key, String value) {
		return addFilter(key, Collections.singletonList(value));
	}

	@Override
	public @NotNull DescribeSnapshots addFilter(String key, List<String> values) {
		if (pageResults && FILTER_SNAPSHOTID.equals(key)) {
			/**
			 * Filtering by snapshot id turns off MaxResults paging
			 */
			pageResults = false;
		}

		return super.addFilter(key, values);
	}

	public DescribeSnapshots setDryRun(boolean dryRun) {
		this.setQueryParam("DryRun", String.valueOf(dryRun));
		return this;
	}

	/**
	 * Ids are only collected here and turned into numbered query parameters inside call().
	 */
	private final List<String> restorableByIds = new ArrayList<String>(1);

	public DescribeSnapshots addRestorableById(String accountId) {
		restorableByIds.add(accountId);
		return this;
	}

	private final List<String> snapshotIds = new ArrayList<String>(1);

	public DescribeSnapshots addSnapshotId(String snapshotId) {
		snapshotIds.add(snapshotId);
		return this;
	}

	private final List<String> ownerIds = new ArrayList<String>(1);

	public DescribeSnapshots addOwnerIds(String ownerId) {
		ownerIds.add(ownerId);
		return this;
	}

	public static final String
			FILTER_DESCRIPTION     = "description"     ,
			FILTER_OWNERALIAS      = "owner-alias"     ,
			FILTER_OWNERID         = "owner-id"        ,
			FILTER_PROGRESS        = "progress"        ,
			FILTER_SNAPSHOTID      = "snapshot-id"     ,
			FILTER_STARTTIME       = "start-time"      ,
			FILTER_STATUS          = "status"          ,
			FILTER_TAG             = "tag"             ,
			FILTER_TAGKEY          = "tag-key"         ,
			FILTER_TAGVALUE        = "tag-value"       ,
			FILTER_VOLUMEID        = "volume-id"       ,
			FILTER_VOLUMESIZE      = "volume-size"     ;

	public Iterable<Snapshot> call() throws IOException {

		// Each list is numbered from 1; for example, two snapshot ids become SnapshotId.1 and
		// SnapshotId.2. The parameters are written into the request itself, so the later NextToken
		// sends repeat them.
		int n = 1;
		for (String restorableById : restorableByIds) {
			setQueryParam("RestorableBy." + n++, restorableById);
		}
		n = 1;
		for (String snapshotId : snapshotIds) {
			setQueryParam("SnapshotId." + n++, snapshotId);
		}
		n = 1;
		for (String ownerId : ownerIds) {
			setQueryParam("Owner." + n++, ownerId);
		}
		// MaxResults is sent only while paging is on and no explicit snapshot id was added.
		if (pageResults && snapshotIds.isEmpty()) {
			this.setQueryParam("MaxResults", "1000");
		}

		// The first page is fetched and validated eagerly, so its failures surface from call() as
		// IOException. Failures on later pages surface from hasNext().
		final AwsResult firstBatch = this.sendWithRetry();
		firstBatch.validate();

		return new Iterable<Snapshot>() {
			public Iterator<Snapshot> iterator() {
				return new Iterator<Snapshot>() {

					private String nextToken;

					{
						// Reads the first page when the iterator is created, so each new iterator
						// restarts from that page without sending it again.
						readBatch(firstBatch);
					}

					private void readBatch(AwsResult batch) {
						Element snapshotElement = (Element) batch.getDocument().getElementsByTagName("DescribeSnapshotsResponse").item(0);
						nextToken = DomUtils.getChildText(snapshotElement, "nextToken");
						// A new list is built for every snapshotSet child, and currentBatch ends
						// up on the last one.
						for (Element snapshotSet : DomUtils.getChildElements(snapshotElement, "snapshotSet")) {
							List<Snapshot> snapshots = new ArrayList<Snapshot>();
							for (Element item : DomUtils.getChildElements(snapshotSet, "item")) {
								snapshots.add(new Snapshot(item));
							}
							currentBatch = snapshots.iterator();
						}
					}

					Iterator<Snapshot> currentBatch;

					public boolean hasNext() {
						if (currentBatch.hasNext()) {
							return true;
						}
						// A null token means the last page has been read.
						if (nextToken == null) {
							/**
							 *  No more hope of finding further Snapshots.
							 */
							return false;
						}
						/**
						 * Try next batch.
						 */
						try {
							AwsResult batch = sendWithRetry(nextToken);
							batch.validate();
							readBatch(batch);
							// Recursing skips a page that came back empty but still carries a
							// token, moving on to the following page.
							return hasNext();
						} catch (IOException e) {
							// Iterator.hasNext cannot throw IOException, so the failure is wrapped
							// in an unchecked exception that names the token.
							throw new RuntimeException("First batch of results was successful, but got an IOException when fetching subsequent results with nextToken " + nextToken , e);
						}
					}

					public Snapshot next() {
						// Called for its side effect of loading the next page when needed. Once
						// all pages are exhausted, currentBatch.next() throws
						// NoSuchElementException.
						hasNext();
						return currentBatch.next();
					}

					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}
}
