/*
 * Keeps roles, managed policies and instance profiles per account in memory and answers a few IAM
 * and STS query actions in XML. Unlike AWS, AssumeRole checks no role or trust policy, ignores
 * DurationSeconds and issues keys of the caller's account.
 */
package stubs;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static stubs.Xml.nest;
import static stubs.Xml.text;

/**
 * STAND-IN for AWS IAM and STS, part of AwsStandIn: keeps each account's roles, managed
 * policies and instance profiles in memory. STS answers GetCallerIdentity with the account of the
 * calling key, and AssumeRole with new temporary keys of the same account.
 */
final class IamStandIn {
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Temporary access keys from AssumeRole, with the account they belong to. */
    private final Map<String, String> temporaryKeys = new ConcurrentHashMap<>();

    static final class Account {
        final Map<String, String> roles = new LinkedHashMap<>(); // name -> assume-role policy
        final Map<String, List<String>> rolePolicies = new LinkedHashMap<>();
        final Map<String, String> policies = new LinkedHashMap<>(); // name -> document
        final Map<String, List<String>> profiles = new LinkedHashMap<>(); // name -> role names
    }

    /** The account an access key belongs to: its own, or the one of an assumed role. */
    String accountOf(String accessKey) {
        // AWS rejects unknown keys, but here any access key maps to a 12-digit account derived
        // from its hash.
        return temporaryKeys.getOrDefault(accessKey, String.format("%012d", Math.floorMod(accessKey.hashCode(), 1_000_000_000_000L)));
    }

    /** The ARN of the account's instance profile of that name, or null. */
    String instanceProfileArn(String accountId, String name) {
        Account account = accounts.get(accountId);
        return account == null || !account.profiles.containsKey(name) ? null : "arn:aws:iam::" + accountId + ":instance-profile/" + name;
    }

    private static final class IamError extends RuntimeException {
        final String code;
        final int status;

        IamError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static AwsStandIn.Answer answer(String action, String result) {
        return AwsStandIn.Answer.xml(200, nest(action + "Response", result.isEmpty() ? "" : nest(action + "Result", result),
            nest("ResponseMetadata", text("RequestId", UUID.randomUUID()))));
    }

    AwsStandIn.Answer sts(AwsStandIn.Request request) {
        Map<String, String> p = request.params();
        String action = p.getOrDefault("Action", "");
        return switch (action) {
            // AWS returns the caller's own ARN and unique ID; here the ARN is fixed and UserId is
            // the access key.
            case "GetCallerIdentity" -> answer(action, text("Arn", "arn:aws:iam::" + request.accountId() + ":user/stand-in")
                + text("UserId", request.accessKey()) + text("Account", request.accountId()));
            case "AssumeRole" -> {
                String key = "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
                temporaryKeys.put(key, request.accountId());
                yield answer(action, nest("Credentials", text("AccessKeyId", key), text("SecretAccessKey", UUID.randomUUID()),
                    text("SessionToken", UUID.randomUUID()), text("Expiration", Instant.now().plusSeconds(3600)))
                    + nest("AssumedRoleUser", text("Arn", p.get("RoleArn") + "/" + p.get("RoleSessionName"))));
            }
            default -> error(new IamError(400, "InvalidAction", "Unknown STS action " + action));
        };
    }

    AwsStandIn.Answer iam(AwsStandIn.Request request) {
        Map<String, String> p = request.params();
        String action = p.getOrDefault("Action", "");
        String accountId = request.accountId();
        Account a = accounts.computeIfAbsent(accountId, id -> new Account());
        try {
            synchronized (a) {
                return answer(action, act(action, p, a, accountId));
            }
        } catch (IamError e) {
            return error(e);
        }
    }

    private static AwsStandIn.Answer error(IamError e) {
        return AwsStandIn.Answer.xml(e.status, nest("ErrorResponse", nest("Error", text("Type", "Sender"), text("Code", e.code),
            text("Message", e.getMessage())), text("RequestId", UUID.randomUUID())));
    }

    private String act(String action, Map<String, String> p, Account a, String accountId) {
        switch (action) {
            case "CreateRole": {
                String name = p.get("RoleName");
                if (a.roles.putIfAbsent(name, p.get("AssumeRolePolicyDocument")) != null) {
                    throw new IamError(409, "EntityAlreadyExists", "Role with name " + name + " already exists.");
                }
                a.rolePolicies.put(name, new ArrayList<>());
                return nest("Role", text("RoleName", name), text("Arn", "arn:aws:iam::" + accountId + ":role/" + name));
            }
            case "CreatePolicy": {
                String name = p.get("PolicyName");
                if (a.policies.putIfAbsent(name, p.get("PolicyDocument")) != null) {
                    throw new IamError(409, "EntityAlreadyExists", "A policy called " + name + " already exists. Duplicate names are not allowed.");
                }
                return nest("Policy", text("PolicyName", name), text("Arn", "arn:aws:iam::" + accountId + ":policy/" + name));
            }
            case "AttachRolePolicy": {
                List<String> attached = a.rolePolicies.get(p.get("RoleName"));
                String arn = p.get("PolicyArn");
                // Only a same-named policy of the caller's account passes, so AWS managed policies
                // fail, and a repeated attach adds a duplicate where AWS keeps one.
                if (attached == null || !a.policies.containsKey(arn.substring(arn.lastIndexOf('/') + 1))) {
                    throw new IamError(404, "NoSuchEntity", "The role or policy does not exist: " + p.get("RoleName") + ", " + arn);
                }
                attached.add(arn);
                return "";
            }
            case "CreateInstanceProfile": {
                String name = p.get("InstanceProfileName");
                if (a.profiles.putIfAbsent(name, new ArrayList<>()) != null) {
                    throw new IamError(409, "EntityAlreadyExists", "Instance Profile " + name + " already exists.");
                }
                return nest("InstanceProfile", text("InstanceProfileName", name),
                    text("Arn", "arn:aws:iam::" + accountId + ":instance-profile/" + name));
            }
            case "AddRoleToInstanceProfile": {
                List<String> roles = a.profiles.get(p.get("InstanceProfileName"));
                if (roles == null || !a.roles.containsKey(p.get("RoleName"))) {
                    throw new IamError(404, "NoSuchEntity", "The role or instance profile does not exist.");
                }
                if (!roles.isEmpty()) {
                    throw new IamError(409, "LimitExceeded", "Cannot exceed quota for InstanceSessionsPerInstanceProfile: 1");
                }
                roles.add(p.get("RoleName"));
                return "";
            }
            default:
                throw new IamError(400, "InvalidAction", "Unknown IAM action " + action);
        }
    }
}
