package com.nortetix.emailcampaign;

/**
 * The kinds of result the CloudMail server reports, each on its own queue
 * CloudMail_ToClient_&lt;name&gt;.
 */
public enum QueueType {
    unsubscribe, view, click, delivery, complaint, bounce
}
