/*
 * Carries updatable host attributes as the XML root element host: relay state, agent type, virtual
 * type, virtual power state, a feature badge string and nested advanced settings. Every field is a
 * boxed type or an object, so an attribute that was never set stays null instead of taking a
 * primitive default.
 */
package com.pelsavio.ds.platform.rest.internalobject.host;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "host")
public class HostElement {

    private Boolean relayState;
    /**
     * Agent type, virtual type and power state are plain integer codes; HostWSConstants declares
     * AGENTTYPE_, VIRTUAL_TYPE_ and POWERSTATE_ constants under matching names.
     */
    private Integer agentType;
    private Integer virtualType;
    private Integer virtualPowerState;
    private String featureBadge;

    private AdvancedSettingElement advancedSettingElement;

    public Boolean getRelayState() {
        return relayState;
    }

    public void setRelayState(Boolean relayState) {
        this.relayState = relayState;
    }

    public AdvancedSettingElement getAdvancedSettingElement() {
        return advancedSettingElement;
    }

    public void setAdvancedSettingElement(AdvancedSettingElement advancedSettingElement) {
        this.advancedSettingElement = advancedSettingElement;
    }

    public Integer getAgentType() {
        return agentType;
    }

    public void setAgentType(Integer agentType) {
        this.agentType = agentType;
    }

    public Integer getVirtualType() {
        return virtualType;
    }

    public void setVirtualType(Integer virtualType) {
        this.virtualType = virtualType;
    }

    public Integer getVirtualPowerState() {
        return virtualPowerState;
    }

    public void setVirtualPowerState(Integer virtualPowerState) {
        this.virtualPowerState = virtualPowerState;
    }

    public String getFeatureBadge() {
        return featureBadge;
    }

    public void setFeatureBadge(String featureBadge) {
        this.featureBadge = featureBadge;
    }
}
