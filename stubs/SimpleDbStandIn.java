package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static stubs.Xml.nest;
import static stubs.Xml.text;

/**
 * STAND-IN for Amazon SimpleDB, part of AwsStandIn: keeps each account's domains, items and
 * their attributes (a name may hold several values) in memory, for the actions the program sends:
 * CreateDomain, DeleteDomain, ListDomains, PutAttributes (with Replace and Expected),
 * GetAttributes and DeleteAttributes.
 */
final class SimpleDbStandIn implements AwsStandIn.Service {
    /** account -> domain -> item -> attribute -> values */
    private final Map<String, Map<String, Map<String, Map<String, List<String>>>>> accounts = new ConcurrentHashMap<>();

    private static final class SdbError extends RuntimeException {
        final int status;
        final String code;

        SdbError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    @Override
    public AwsStandIn.Answer handle(AwsStandIn.Request request) {
        Map<String, String> p = request.params();
        String action = p.getOrDefault("Action", "");
        Map<String, Map<String, Map<String, List<String>>>> domains = accounts.computeIfAbsent(request.accountId(),
            id -> new LinkedHashMap<>());
        try {
            synchronized (domains) {
                String result = act(action, p, domains);
                // BoxUsage is a fixed figure in this stub, while SimpleDB reports the machine
                // usage of each request.
                return AwsStandIn.Answer.xml(200, nest(action + "Response", result == null ? "" : nest(action + "Result", result),
                    nest("ResponseMetadata", text("RequestId", UUID.randomUUID()), text("BoxUsage", "0.0000219907"))));
            }
        } catch (SdbError e) {
            return AwsStandIn.Answer.xml(e.status, nest("Response", nest("Errors", nest("Error", text("Code", e.code),
                text("Message", e.getMessage()), text("BoxUsage", "0.0000219907"))), text("RequestID", UUID.randomUUID())));
        }
    }

    private String act(String action, Map<String, String> p, Map<String, Map<String, Map<String, List<String>>>> domains) {
        String domainName = p.get("DomainName");
        switch (action) {
            case "CreateDomain":
                domains.putIfAbsent(domainName, new LinkedHashMap<>());
                return null;
            case "DeleteDomain":
                domains.remove(domainName);
                return null;
            case "ListDomains": {
                StringBuilder result = new StringBuilder();
                // Every domain is listed at once in this stub, and MaxNumberOfDomains and
                // NextToken are ignored, while SimpleDB pages the list.
                domains.keySet().forEach(name -> result.append(text("DomainName", name)));
                return result.toString();
            }
            default:
        }
        Map<String, Map<String, List<String>>> items = domains.get(domainName);
        if (items == null) {
            throw new SdbError(400, "NoSuchDomain", "The specified domain does not exist.");
        }
        String itemName = p.get("ItemName");
        Map<String, List<String>> item = items.get(itemName);
        switch (action) {
            case "PutAttributes": {
                checkExpected(p, item);
                Map<String, List<String>> target = items.computeIfAbsent(itemName, name -> new LinkedHashMap<>());
                // No limits are enforced in this stub, unlike SimpleDB, which rejects values over
                // 1024 bytes and items with more than 256 name-value pairs.
                for (int n = 1; p.containsKey("Attribute." + n + ".Name"); n++) {
                    List<String> values = target.computeIfAbsent(p.get("Attribute." + n + ".Name"), name -> new ArrayList<>());
                    if ("true".equals(p.get("Attribute." + n + ".Replace"))) {
                        values.clear();
                    }
                    String value = p.get("Attribute." + n + ".Value");
                    if (!values.contains(value)) {
                        values.add(value);
                    }
                }
                return null;
            }
            case "GetAttributes": {
                StringBuilder result = new StringBuilder();
                // AttributeName.N filters are ignored in this stub, while SimpleDB returns only
                // the named attributes when some are given.
                if (item != null) {
                    item.forEach((name, values) -> values.forEach(value -> result.append(nest("Attribute", text("Name", name),
                        text("Value", value)))));
                }
                return result.toString();
            }
            case "DeleteAttributes": {
                checkExpected(p, item);
                if (item != null) {
                    List<String> names = p.keySet().stream().filter(key -> key.matches("Attribute\\.\\d+\\.Name")).toList();
                    for (String nameKey : names) {
                        String name = p.get(nameKey);
                        String value = p.get(nameKey.replace(".Name", ".Value"));
                        if (value == null) {
                            item.remove(name);
                        } else if (item.containsKey(name)) {
                            item.get(name).remove(value);
                        }
                    }
                    if (names.isEmpty() || item.values().stream().allMatch(List::isEmpty)) {
                        items.remove(itemName);
                    }
                }
                return null;
            }
            default:
                // Other SimpleDB actions, such as Select, BatchPutAttributes and DomainMetadata,
                // answer InvalidAction in this stub.
                throw new SdbError(400, "InvalidAction", "The action " + action + " is not valid for this web service.");
        }
    }

    /** The Expected.Name / Value / Exists condition of a write. */
    private static void checkExpected(Map<String, String> p, Map<String, List<String>> item) {
        String name = p.get("Expected.Name");
        if (name == null) {
            return;
        }
        List<String> values = item == null ? null : item.get(name);
        boolean exists = values != null && !values.isEmpty();
        boolean holds = "false".equals(p.get("Expected.Exists")) ? !exists
            : exists && (p.get("Expected.Value") == null || values.contains(p.get("Expected.Value")));
        if (!holds) {
            throw new SdbError(409, "ConditionalCheckFailed", "Conditional check failed. Attribute (" + name
                + ") value exists or does not match.");
        }
    }
}
