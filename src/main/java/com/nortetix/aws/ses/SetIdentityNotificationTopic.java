package com.nortetix.aws.ses;

import com.nortetix.aws.Signer;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Sets the SNS topic that gets one kind of notice for an identity; a null topic turns them off.
 */
public class SetIdentityNotificationTopic extends SesRequest<SetIdentityNotificationTopic> {
    public SetIdentityNotificationTopic(Signer signer, String identity, NotificationType type, @Nullable String snsTopicArn) {
        super(signer, "SetIdentityNotificationTopic");
        param("Identity", identity);
        param("NotificationType", type.name());
        param("SnsTopic", snsTopicArn);
    }

    public void call() throws IOException {
        sendForResult("SetIdentityNotificationTopicResponse");
    }
}
