/*
 * Stand-in for ksoap2's org.ksoap2.serialization.SoapObject (ksoap2 is not served by Maven Central):
 * a request with its method name, namespace and properties, in the order they were added.
 */
package org.ksoap2.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

public class SoapObject {

    private final String namespace;
    private final String name;
    private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        // A repeated name replaces the earlier value, while ksoap2 keeps both as separate
        // properties.
        properties.put(name, value);
        return this;
    }

    /** The method element, its properties as children in its namespace, with no type attributes. */
    String toXml() {
        StringBuilder xml = new StringBuilder("<").append(name).append(" xmlns=\"").append(escape(namespace)).append("\">");
        for (Map.Entry<String, Object> p : properties.entrySet()) {
            xml.append('<').append(p.getKey()).append('>').append(escape(String.valueOf(p.getValue())))
                    .append("</").append(p.getKey()).append('>');
        }
        return xml.append("</").append(name).append('>').toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
