/*
 * Holds the tenant and host IDs of an agent event identifier. Equality, hashing and the text form
 * are based on these together with the subclass's getAgentIdentifier value.
 */
package com.pelsavio.manager.core.events.lasteventmanager;

import java.util.Objects;

/**
 * Tenant and host of an agent event identifier; subclasses hold the identifier itself.
 */
abstract class AbstractAgentEventIdentifier implements IAgentEventIdentifier {
    private final Integer tenantId;
    private final Integer hostId;

    AbstractAgentEventIdentifier(Integer tenantId, Integer hostId) {
        this.tenantId = tenantId;
        this.hostId = hostId;
    }

    @Override
    public Integer getTenantId() {
        return tenantId;
    }

    @Override
    public Integer getHostId() {
        return hostId;
    }

    @Override
    public boolean equals(Object o) {
        // Comparing exact classes keeps identifiers of different subclasses unequal even with the
        // same tenant, host and value. It also keeps equals symmetric between subclasses.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        IAgentEventIdentifier other = (IAgentEventIdentifier) o;
        return Objects.equals(tenantId, other.getTenantId()) && Objects.equals(hostId, other.getHostId())
                && Objects.equals(getAgentIdentifier(), other.getAgentIdentifier());
    }

    @Override
    public int hashCode() {
        // Hashes the same three values that equals compares, so equal identifiers always give
        // equal hash codes.
        return Objects.hash(tenantId, hostId, getAgentIdentifier());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[tenant=" + tenantId + ", host=" + hostId + ", identifier=" + getAgentIdentifier() + "]";
    }
}
