/*
 * Links a stateful filter, by its id, to an interface or an interface type, with flags for
 * applying to all interfaces and for a disabled assignment. Every field is a value plus a presence
 * flag, set together by the setters and cleared flag-only by the delete methods. equals and
 * hashCode give assignments value equality based on those flags and values rather than on
 * identity.
 */
package com.pelsavio.ds.network.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;

public class StatefulFilterAssignment extends ProtocolObject {
    private int m_statefulFilterId;
    private boolean m_has_statefulFilterId;
    private int m_interfaceTypeId;
    private boolean m_has_interfaceTypeId;
    private boolean m_all;
    private boolean m_has_all;
    private boolean m_disabled;
    private boolean m_has_disabled;
    private int m_interfaceId;
    private boolean m_has_interfaceId;

    /**
     * Clears only the flag; getAll() still returns the last value set.
     */
    public void deleteAll() {
        m_has_all = false;
    }

    public void deleteInterfaceTypeId() {
        m_has_interfaceTypeId = false;
    }

    public void deleteStatefulFilterId() {
        m_has_statefulFilterId = false;
    }

    public void deleteInterfaceId() {
        m_has_interfaceId = false;
    }

    public boolean getAll() {
        return m_all;
    }

    public int getInterfaceTypeId() {
        return m_interfaceTypeId;
    }

    public int getInterfaceId() {
        return m_interfaceId;
    }

    public int getStatefulFilterId() {
        return m_statefulFilterId;
    }

    public boolean hasAll() {
        return m_has_all;
    }

    public boolean hasInterfaceTypeId() {
        return m_has_interfaceTypeId;
    }

    public boolean hasInterfaceId() {
        return m_has_interfaceId;
    }

    public boolean hasStatefulFilterId() {
        return m_has_statefulFilterId;
    }

    public void setAll(boolean all) {
        m_all = all;
        m_has_all = true;
    }

    public void setInterfaceTypeId(int interfaceTypeID) {
        m_interfaceTypeId = interfaceTypeID;
        m_has_interfaceTypeId = true;
    }

    public void setInterfaceId(int interfaceID) {
        m_interfaceId = interfaceID;
        m_has_interfaceId = true;
    }

    public void setStatefulFilterId(int statefulFilterID) {
        m_statefulFilterId = statefulFilterID;
        m_has_statefulFilterId = true;
    }

    public void deleteDisabled() {
        m_has_disabled = false;
    }

    public boolean getDisabled() {
        return m_disabled;
    }

    public boolean hasDisabled() {
        return m_has_disabled;
    }

    public void setDisabled(boolean disabled) {
        m_disabled = disabled;
        m_has_disabled = true;
    }

    /**
     * Two assignments are equal when every presence flag and every stored value match; values are
     * compared even when their flags are clear, so a value left behind by a delete still affects
     * the result.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // A subclass instance also passes this test, since instanceof accepts subtypes.
        if (obj instanceof StatefulFilterAssignment) {
            StatefulFilterAssignment other = (StatefulFilterAssignment) obj;
            return (hasAll() == other.hasAll())
                    && (hasDisabled() == other.hasDisabled())
                    && (hasInterfaceId() == other.hasInterfaceId())
                    && (hasInterfaceTypeId() == other.hasInterfaceTypeId())
                    && (hasStatefulFilterId() == other.hasStatefulFilterId())
                    && (getAll() == other.getAll())
                    && (getDisabled() == other.getDisabled())
                    && (getInterfaceId() == other.getInterfaceId())
                    && (getInterfaceTypeId() == other.getInterfaceTypeId())
                    && (getStatefulFilterId() == other.getStatefulFilterId());
        } else {
            return false;
        }
    }

    /**
     * Builds a string from the present values only, in a fixed order, and hashes it; equal objects
     * share the same flags and values, so they produce the same string and hash.
     */
    @Override
    public int hashCode() {

        StringBuilder sb = new StringBuilder();
        // For example all=true, interfaceId=5 and no other fields present gives "true5", whose
        // String hash is returned.
        if (hasAll()) {
            sb.append(getAll());
        }
        if (hasDisabled()) {
            sb.append(getDisabled());
        }
        if (hasInterfaceId()) {
            sb.append(getInterfaceId());
        }
        if (hasInterfaceTypeId()) {
            sb.append(getInterfaceTypeId());
        }
        if (hasStatefulFilterId()) {
            sb.append(getStatefulFilterId());
        }

        return sb.toString().hashCode();
    }

}
