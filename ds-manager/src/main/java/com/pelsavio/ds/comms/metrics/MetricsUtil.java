package com.pelsavio.ds.comms.metrics;

import com.google.common.base.Preconditions;
import com.netflix.spectator.api.Id;
import com.netflix.spectator.api.Tag;
import com.netflix.spectator.api.Utils;
import com.pelsavio.ds.comms.AgentIdentity;
import com.pelsavio.ds.comms.ssl.IdentityBox;

import java.util.function.Function;

public final class MetricsUtil {

    /**
     * Tag metric ID by agent identity.
     *
     * @param metricId
     * @param identity
     * @return id
     */
    public static Id tagWithIdentity(Id metricId, IdentityBox identity) {
        // A null metricId, or an identity whose value is null, returns metricId unchanged. The
        // identity box itself must not be null.
        if (metricId != null) {
            AgentIdentity id = identity.get();
            if (id != null) {
                // principalName is later dropped from JMX key properties by
                // putJmxFriendlyKeyProps.
                return metricId
                        .withTag("principalName", id.getPrincipalName())
                        .withTag("agentGUID", id.getAgentGUID().toString())
                        .withTag("tenantGUID", id.getTenantGUID().toString())
                        .withTag("id", id.getSha1Fingerprint());
            }
        }
        return metricId;
    }

    /**
     * For example, id "conn" with tag agentGUID=abc becomes "conn.agentGUID<>abc". The id is
     * normalized first, so the same tags give the same name.
     */
    public static final Function<Id, String> createMetricNameFormater() {
        return (id -> {
            final Id normalized = Utils.normalize(id);
            final StringBuilder buf = new StringBuilder();
            buf.append(normalized.name());
            for (final Tag t : normalized.tags()) {
                buf.append('.').append(t.key()).append("<>").append(t.value());
            }
            return buf.toString();
        });
    }

    /**
     * Prefix the given metrics key such that the prefixed key becomes unique to dscomms.
     * 
     * @param suffix - metrics suffix
     * @return prefixed metrics
     */
    public static String prefixWithDSCOMMS(String suffix) {
        // Null or empty input is returned unchanged; "conn" becomes "dscomms.conn".
        if (suffix == null || suffix.isEmpty()) {
            return suffix;
        }
        return "dscomms" + ".".concat(suffix);
    }

    /**
     * Return the two parts delimited by ".".
     * @param part1
     * @param part2
     * @return "part1.part2"
     */
    public static String delim(String part1, String part2) {
        // Both parts must be non-empty; otherwise an IllegalArgumentException is thrown.
        Preconditions.checkArgument( part1 != null && !part1.isEmpty());
        Preconditions.checkArgument( part2 != null && !part2.isEmpty());

        return part1 + "." + part2;
    }

    private MetricsUtil() {
    }
}
