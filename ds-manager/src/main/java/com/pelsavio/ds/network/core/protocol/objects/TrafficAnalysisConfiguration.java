/*
 * Carries a traffic analysis setup: a destination IP list id, a whitelist IP list id and a list of
 * probe configurations. Unlike the flag-based objects, an id of 0 means absent, so each has method
 * just tests for non-zero.
 */
package com.pelsavio.ds.network.core.protocol.objects;

import com.pelsavio.ds.network.db.settings.FirewallSettingEditable;
import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TrafficAnalysisConfiguration extends ProtocolObject {
    private int m_DestIpsId = 0;
    /**
     * Initial capacity only; the list still grows past ATTACK_LIMIT entries.
     */
    private List<ProbeConfiguration> m_ProbeConfigurations = new ArrayList<>(FirewallSettingEditable.ATTACK_LIMIT);
    private int m_WhitelistIpsId = 0;

    public int getDestIpsId() {
        return m_DestIpsId;
    }

    public boolean hasDestIpsId() {
        return m_DestIpsId != 0;
    }

    public void setDestIpsId(int destIpsId) {
        this.m_DestIpsId = destIpsId;
    }

    /**
     * Returns the live list, so changes made through it by a caller show up here.
     */
    public Collection<ProbeConfiguration> getProbeConfigurations() {
        return m_ProbeConfigurations;
    }

    public void addProbeConfiguration(ProbeConfiguration probeConfiguration) {
        m_ProbeConfigurations.add(probeConfiguration);
    }

    /**
     * Appends to the current list rather than replacing it; calling it twice with the same two
     * probes leaves four entries.
     */
    public void setProbeConfigurations(Collection<ProbeConfiguration> probeConfigurations) {
        m_ProbeConfigurations.addAll(probeConfigurations);
    }

    public int getWhitelistIpsId() {
        return m_WhitelistIpsId;
    }

    public boolean hasWhitelistIpsId() {
        return m_WhitelistIpsId != 0;
    }

    public void setWhitelistIpsId(int whitelistIpsId) {
        this.m_WhitelistIpsId = whitelistIpsId;
    }

}
