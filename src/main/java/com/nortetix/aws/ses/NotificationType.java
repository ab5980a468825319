package com.nortetix.aws.ses;

/**
 * The kinds of notice SES publishes about sent mail.
 */
public enum NotificationType {
    Bounce, Complaint, Delivery
}
