package com.nortetix.emailcampaign;

/**
 * A link of a message template: its address, and whether it is built per recipient.
 */
public class Link {
    public final String href;
    public final boolean dynamic;

    public Link(String href, boolean dynamic) {
        this.href = href;
        this.dynamic = dynamic;
    }
}
