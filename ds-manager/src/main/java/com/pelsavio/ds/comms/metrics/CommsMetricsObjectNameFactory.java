/*
 * Builds JMX ObjectNames for Dropwizard's JmxReporter from dotted metric names. Segments of the
 * form "key<>value" become key properties, and the remaining segments are joined into a "name"
 * property. "type" and this host's "hostname" are then added. If the assembled name is malformed,
 * a warning is logged and null is returned instead of throwing.
 */
package com.pelsavio.ds.comms.metrics;

import com.codahale.metrics.ObjectNameFactory;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommsMetricsObjectNameFactory implements ObjectNameFactory {
    
    private static final Logger logger = LoggerFactory.getLogger(CommsMetricsObjectNameFactory.class);

    @Override
    public ObjectName createName(String type, String domain, String name) {
        
        // HashMap order decides the order of properties in the string, but ObjectName compares by
        // its canonical form, so that order does not matter.
        final HashMap<String, String> keyProperties = new HashMap<> ();
        try {
            putJmxFriendlyKeyProps(name, keyProperties);
            // These are put after the split, so a tag called "type" or "hostname" in the metric
            // name is overwritten.
            keyProperties.put("type", type);
            keyProperties.put("hostname", getHostname());
            // Example: domain "d", name "req.agentGUID<>g1" and type "t" give properties name=req,
            // agentGUID=g1, type=t and hostname=..., joined with commas after "d:".
            final String fullName = domain + ":" + Joiner.on(',').withKeyValueSeparator("=").join(keyProperties);
            return new ObjectName(fullName);
        } catch (MalformedObjectNameException e) {
            logger.warn("Unable to register {} {}", type, name, e);
        }
        return null;
    }

    /**
     * Yields "hostname (address)", or "unknown" if the lookup throws. The value is then
     * test-parsed in a throwaway ObjectName.
     */
    protected String getHostname() {
        String name;
        try {
            final InetAddress addr = InetAddress.getLocalHost();
            name = addr.getHostName() + " (" + addr.getHostAddress() + ")";
        } catch (Exception e) {
            logger.warn("Unable to load INET info.", e);
            name = "unknown";
        }
        // quote the host name if it cannot be used as is in an object name
        final HashMap<String, String> keyProperties = new HashMap<> ();
        try {
            keyProperties.put("hostname", name);
            final String fullName = "testdomain" + ":" + Joiner.on(',').withKeyValueSeparator("=").join(keyProperties);
            new ObjectName(fullName);
        } catch (MalformedObjectNameException e) {
            // Reached, for example, for an IPv6 address, whose ':' is illegal in an unquoted
            // value. Quoting wraps the value in quotes and escapes it.
            name = ObjectName.quote(name);
        }
        return name;
    }

    /**
     * Splits a dotted metric name into key properties: "key<>value" parts become key properties
     * (except principalName), the remaining parts form the "name" property.
     */
    public static void putJmxFriendlyKeyProps(String name, Map<String, String> keyProps) {

        final StringBuilder jmxNameValue = new StringBuilder();

        // Example: "dscomms.req.principalName<>p.agentGUID<>g1" gives name=dscomms.req and
        // agentGUID=g1, with principalName dropped. A dot inside a tag value splits that value
        // here as well.
        for (final String part : Splitter.on (".").split (name)) {
            final List<String> keyValue = Splitter.onPattern ("<>").splitToList (part);
            // A segment holding two or more "<>" yields more than two parts and is kept in the
            // name unchanged.
            if (keyValue.size() == 2) {
                final String key = keyValue.get(0);
                // A colon separates the domain from the properties and cannot appear in an
                // unquoted value, so colons are stripped.
                final String value = keyValue.get(1).replaceAll(":", "");
                if (!key.equals("principalName")) {
                    keyProps.put(key, value);
                }
            } else {
                // Adds a dot only between kept segments, so the name neither starts nor ends with
                // one.
                jmxNameValue.append (jmxNameValue.length() == 0 ? "" : ".");
                jmxNameValue.append (part);
            }
        }
        // Put last, so this replaces any tag whose key is "name".
        keyProps.put ("name", jmxNameValue.toString());
    }
}
