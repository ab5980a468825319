package stubs;

import java.util.Collection;

/**
 * Builds the XML answers of the stand-ins.
 */
final class Xml {
    private Xml() {
    }

    /** An element holding text; null text gives an empty element. */
    static String text(String name, Object value) {
        return "<" + name + ">" + (value == null ? "" : escape(value.toString())) + "</" + name + ">";
    }

    /** An element holding XML built already. */
    static String nest(String name, String... children) {
        return "<" + name + ">" + String.join("", children) + "</" + name + ">";
    }

    /** A set of items, as EC2 lists them. */
    static String items(String name, Collection<String> items) {
        StringBuilder xml = new StringBuilder();
        items.forEach(item -> xml.append(nest("item", item)));
        return nest(name, xml.toString());
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
