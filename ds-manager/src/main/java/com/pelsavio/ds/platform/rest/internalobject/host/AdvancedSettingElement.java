/*
 * Groups advanced host settings for XML transfer; it holds one affinity setting, which stays null
 * until set.
 */
package com.pelsavio.ds.platform.rest.internalobject.host;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "advancedSettingElement")
public class AdvancedSettingElement {

    private AffinityElement affinityElement;

    public AffinityElement getAffinityElement() {
        return affinityElement;
    }

    public void setAffinityElement(AffinityElement affinityElement) {
        this.affinityElement = affinityElement;
    }

}
