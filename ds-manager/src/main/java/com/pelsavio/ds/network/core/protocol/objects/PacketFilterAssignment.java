/*
 * Protocol object linking a packet filter id to where it applies: an interface type, a single
 * interface, an IP id, or all. Each field pairs with a has-flag that its setter raises and its
 * delete method lowers. equals and hashCode let assignments be compared or kept in hash-based
 * collections, and validate accepts any state.
 */
package com.pelsavio.ds.network.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;

public class PacketFilterAssignment extends ProtocolObject {
    private int m_packetFilterId;
    private boolean m_has_packetFilterId;
    private int m_interfaceTypeId;
    private boolean m_has_interfaceTypeId;
    private boolean m_all;
    private boolean m_has_all;
    private int m_interfaceId;
    private boolean m_has_interfaceId;
    private int m_ipId;
    private boolean m_has_ipId;

    /**
     * Like the other delete methods, this only lowers the flag, so getAll still returns the last
     * value and equals still compares it.
     */
    public void deleteAll() {
        m_has_all= false;
    }

    public void deleteInterfaceTypeId() {
        m_has_interfaceTypeId= false;
    }

    public void deletePacketFilterId() {
        m_has_packetFilterId= false;
    }

    public void deleteInterfaceId() {
        m_has_interfaceId= false;
    }

    public void deleteIpId() {
        m_has_ipId= false;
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

    public int getIpId() {
        return m_ipId;
    }

    public int getPacketFilterId() {
        return m_packetFilterId;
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

    public boolean hasIpId() {
        return m_has_ipId;
    }

    public boolean hasPacketFilterId() {
        return m_has_packetFilterId;
    }

    public void setAll(boolean all) {
        m_all= all;
        m_has_all = true;
    }

    public void setInterfaceTypeId(int interfaceTypeID) {
        m_interfaceTypeId= interfaceTypeID;
        m_has_interfaceTypeId = true;
    }

    public void setInterfaceId(int interfaceID) {
        m_interfaceId= interfaceID;
        m_has_interfaceId = true;
    }

    public void setIpId(int ipId) {
        m_ipId= ipId;
        m_has_ipId = true;
    }

    public void setPacketFilterId(int packetFilterID) {
        m_packetFilterId= packetFilterID;
        m_has_packetFilterId = true;
    }

    /**
     * Performs no checks, so any mix of set and unset fields passes, including none at all.
     */
    public void validate() {
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof PacketFilterAssignment)) {
            return false;
        }
        else {
            final PacketFilterAssignment other = (PacketFilterAssignment) obj;
            return hasAll() == other.hasAll()
                    && hasInterfaceId() == other.hasInterfaceId()
                    && hasInterfaceTypeId() == other.hasInterfaceTypeId()
                    && hasIpId() == other.hasIpId()
                    && hasPacketFilterId() == other.hasPacketFilterId()
                    && getAll() == other.getAll()
                    && getInterfaceId() == other.getInterfaceId()
                    && getInterfaceTypeId() == other.getInterfaceTypeId()
                    && getIpId() == other.getIpId()
                    && getPacketFilterId() == other.getPacketFilterId();
        }
    }

    @Override
    public int hashCode() {
        // Joins the text of only the set fields in a fixed order and hashes that string, so equal
        // objects build the same string. For example, all true with packet filter id 5 gives
        // "true5". Interface id 1 with IP id 23 and interface id 12 with IP id 3 both give "123",
        // which only shares a hash bucket.
        final StringBuilder sb= new StringBuilder();
        if ( hasAll() ) {
            sb.append(getAll());
        }
        if ( hasInterfaceId() ) {
            sb.append(getInterfaceId());
        }
        if ( hasInterfaceTypeId() ) {
            sb.append(getInterfaceTypeId());
        }
        if ( hasIpId() ) {
            sb.append(getIpId());
        }
        if ( hasPacketFilterId() ) {
            sb.append(getPacketFilterId());
        }
        return sb.toString().hashCode();
    }
}
