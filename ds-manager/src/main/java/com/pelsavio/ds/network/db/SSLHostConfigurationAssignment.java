/*
 * Holds an SSL host configuration assignment as three optional values, each paired with a presence
 * flag: a configuration id, an all flag and an interface id. A setter stores the value and raises
 * its flag. A delete method only lowers the flag, so the getter still returns the last stored
 * value, and callers must check the matching has method before trusting a getter. validate
 * performs no checks.
 */
package com.pelsavio.ds.network.db;

import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;

public class SSLHostConfigurationAssignment extends ProtocolObject {

    private int m_sslHostConfigurationId;
    private boolean m_has_sslHostConfigurationId;

    private boolean m_all;
    private boolean m_has_all;

    private int m_interfaceId;
    private boolean m_has_interfaceId;

    public void deleteAll() {
        // Only the flag is cleared; m_all keeps its old value, and getAll still returns it.
        m_has_all = false;
    }

    public void deleteSSLHostConfigurationId() {
        m_has_sslHostConfigurationId = false;
    }

    public void deleteInterfaceId() {
        m_has_interfaceId = false;
    }

    public boolean getAll() {
        return m_all;
    }

    public int  getInterfaceId() {
        return m_interfaceId;
    }

    public int getSSLHostConfigurationId() {
        return m_sslHostConfigurationId;
    }

    public boolean hasAll() {
        return m_has_all;
    }

    public boolean hasInterfaceId() {
        return m_has_interfaceId;
    }

    public boolean hasSSLHostConfigurationId() {
        return m_has_sslHostConfigurationId;
    }

    public void setAll(boolean all) {
        m_all = all;
        m_has_all = true;
    }

    public void setInterfaceId(int  interfaceID) {
        m_interfaceId = interfaceID;
        m_has_interfaceId = true;
    }

    public void setSSLHostConfigurationId(int sslHostConfigurationID) {
        m_sslHostConfigurationId = sslHostConfigurationID;
        m_has_sslHostConfigurationId = true;
    }

    public void validate() {
    }
}
