/*
 * Keeps each account's e-mail identities with their verification status, notification topics and
 * DKIM flag, and answers a few SES query actions in XML. No mail is sent: the confirmation link is
 * printed, and unsigned pages confirm it or lift the sandbox.
 */
package stubs;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static stubs.Xml.nest;
import static stubs.Xml.text;

/**
 * STAND-IN for Amazon Simple Email Service (query API), part of AwsStandIn. VerifyEmailIdentity
 * leaves an address pending and, as the real confirmation e-mail would, prints a confirmation
 * link; opening it (GET /_ses/confirm?token=...) verifies the address. Each identity keeps its
 * notification topics and DKIM flag. An account has the send quota of the sandbox until
 * GET /_ses/leave-sandbox?accessKey=... says that it left the sandbox.
 */
final class SesStandIn implements AwsStandIn.Service {
    private static final class Identity {
        String status = "Pending";
        final Map<String, String> topics = new LinkedHashMap<>();
        boolean dkim;
    }

    private final Map<String, Map<String, Identity>> accounts = new ConcurrentHashMap<>();
    private final Set<String> productionAccounts = ConcurrentHashMap.newKeySet();
    /** confirmation token -> account and identity */
    private final Map<String, String[]> pendingConfirmations = new ConcurrentHashMap<>();
    private final String baseUrl;

    SesStandIn(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    private static final class SesError extends RuntimeException {
        final String code;

        SesError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    @Override
    public AwsStandIn.Answer handle(AwsStandIn.Request request) {
        Map<String, String> p = request.params();
        String action = p.getOrDefault("Action", "");
        Map<String, Identity> identities = accounts.computeIfAbsent(request.accountId(), id -> new LinkedHashMap<>());
        try {
            synchronized (identities) {
                String result = act(action, p, identities, request.accountId());
                return AwsStandIn.Answer.xml(200, nest(action + "Response", nest(action + "Result", result),
                    nest("ResponseMetadata", text("RequestId", UUID.randomUUID()))));
            }
        } catch (SesError e) {
            return AwsStandIn.Answer.xml(400, nest("ErrorResponse", nest("Error", text("Type", "Sender"), text("Code", e.code),
                text("Message", e.getMessage())), text("RequestId", UUID.randomUUID())));
        }
    }

    private String act(String action, Map<String, String> p, Map<String, Identity> identities, String accountId) {
        switch (action) {
            case "GetSendQuota": {
                boolean production = productionAccounts.contains(accountId);
                return text("Max24HourSend", production ? "50000.0" : "200.0") + text("MaxSendRate", production ? "14.0" : "1.0")
                    + text("SentLast24Hours", "0.0");
            }
            case "VerifyEmailIdentity": {
                String address = p.get("EmailAddress");
                identities.computeIfAbsent(address, a -> new Identity());
                String token = UUID.randomUUID().toString();
                pendingConfirmations.put(token, new String[] {accountId, address});
                System.out.println("SES confirmation e-mail to " + address + ": open " + baseUrl + "/_ses/confirm?token=" + token
                    + " to verify the address");
                return "";
            }
            case "GetIdentityVerificationAttributes": {
                StringBuilder entries = new StringBuilder();
                for (int n = 1; p.containsKey("Identities.member." + n); n++) {
                    Identity identity = identities.get(p.get("Identities.member." + n));
                    if (identity != null) {
                        entries.append(nest("entry", text("key", p.get("Identities.member." + n)),
                            nest("value", text("VerificationStatus", identity.status))));
                    }
                }
                return nest("VerificationAttributes", entries.toString());
            }
            case "SetIdentityNotificationTopic": {
                Identity identity = existing(identities, p.get("Identity"));
                if (p.get("SnsTopic") == null) {
                    identity.topics.remove(p.get("NotificationType"));
                } else {
                    identity.topics.put(p.get("NotificationType"), p.get("SnsTopic"));
                }
                return "";
            }
            case "SetIdentityDkimEnabled": {
                String name = p.get("Identity");
                Identity identity = existing(identities, name);
                String domain = name.substring(name.indexOf('@') + 1);
                Identity domainIdentity = identities.get(domain);
                if (domainIdentity == null || !domainIdentity.status.equals("Success")) {
                    throw new SesError("InvalidParameterValue", "Domain " + domain + " is not verified for DKIM signing.");
                }
                identity.dkim = Boolean.parseBoolean(p.get("DkimEnabled"));
                return "";
            }
            default:
                throw new SesError("InvalidAction", "Unknown SES action " + action);
        }
    }

    private static Identity existing(Map<String, Identity> identities, String name) {
        Identity identity = identities.get(name);
        if (identity == null) {
            throw new SesError("InvalidParameterValue", "Identity <" + name + "> does not exist.");
        }
        return identity;
    }

    /** The confirmation link and the sandbox switch, opened without a signature. */
    AwsStandIn.Answer page(String path, Map<String, String> params, IamStandIn iam) {
        if (path.equals("/_ses/confirm")) {
            String[] pending = pendingConfirmations.remove(params.getOrDefault("token", ""));
            if (pending == null) {
                return new AwsStandIn.Answer(404, "text/plain", "Unknown or used confirmation link".getBytes());
            }
            Map<String, Identity> identities = accounts.get(pending[0]);
            synchronized (identities) {
                identities.get(pending[1]).status = "Success";
            }
            return new AwsStandIn.Answer(200, "text/plain", ("Congratulations! " + pending[1] + " is verified.").getBytes());
        }
        // SES lifts the sandbox only on an approved request; here any access key, even an unknown
        // one, lifts its account at once.
        productionAccounts.add(iam.accountOf(params.getOrDefault("accessKey", "")));
        return new AwsStandIn.Answer(200, "text/plain", "The account has left the sandbox.".getBytes());
    }
}
