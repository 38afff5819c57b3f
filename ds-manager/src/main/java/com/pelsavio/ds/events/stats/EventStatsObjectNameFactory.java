/*
 * Supplies JMX object names for reported metrics. Each name carries the metric name and this
 * machine's hostname as key properties under the given domain. A name that JMX rejects is retried
 * with the metric name quoted, and only a second failure is logged and thrown.
 */
package com.pelsavio.ds.events.stats;

import com.codahale.metrics.ObjectNameFactory;

import java.net.InetAddress;
import java.util.Hashtable;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventStatsObjectNameFactory implements ObjectNameFactory {
    protected static final Logger log = LoggerFactory.getLogger(EventStatsObjectNameFactory.class);
    
    /**
     * Computed once when the class loads and reused for every object name.
     */
    private static String hostname = getHostname();
    
    @Override
    public ObjectName createName(String type, String domain, String name) {
        Hashtable<String, String> keyProperties = new Hashtable<>();
        try {
            keyProperties.put("name", name);
            keyProperties.put("hostname", hostname);
            // The type argument does not enter the name; it is only used in the warning below.
            final ObjectName objectName = new ObjectName(domain, keyProperties);
            return objectName;
        } catch (MalformedObjectNameException e) {
            try {
                // Quoting escapes characters such as ',', '=' and ':' that a key value may not
                // hold unquoted.
                keyProperties.put("name", ObjectName.quote(name));
                return new ObjectName(domain, keyProperties);
            } catch (MalformedObjectNameException e1) {
                log.warn("Unable to register {} {}", type, name, e1);
                throw new RuntimeException(e1);
            }
        }
    }

    private static String getHostname() {
        String name;
        try {
            InetAddress addr = InetAddress.getLocalHost();
            // Yields the host name followed by its address in parentheses.
            name = addr.getHostName() + " (" + addr.getHostAddress() + ")";
        } catch (Exception e) {
            log.warn("Unable to load INET info.", e);
            // Any lookup failure falls back to "unknown" rather than stopping class loading.
            name = "unknown";
        }
        Hashtable<String, String> keyProperties = new Hashtable<>();
        // Ensure ObjectName mangeable chars are escaped.
        try {
            keyProperties.put("hostname", name);
            // A throwaway ObjectName is built only to check that the hostname parses unquoted; it
            // is quoted here once if not.
            new ObjectName("testdomain", keyProperties);
        } catch (MalformedObjectNameException e) {
            name = ObjectName.quote(name);
        }
        return name;
    }

}
