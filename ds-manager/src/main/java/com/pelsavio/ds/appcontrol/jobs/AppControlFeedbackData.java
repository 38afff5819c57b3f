/*
 * Carries four Application Control usage counts and lets JAXB write them as attributes of a single
 * AppControlFeedbackData element, e.g. numHostsWithAppControl="5" numSharedRulesets="2" and so on.
 */
package com.pelsavio.ds.appcontrol.jobs;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="AppControlFeedbackData")
public class AppControlFeedbackData {
    private int numHostsWithAppControl;
    private int numSharedRulesets;
    private int numHostsWithSharedRulesets;
    private int numHostsWithLockdownEnabled;

    @XmlAttribute
    public int getNumHostsWithAppControl() {
        return numHostsWithAppControl;
    }

    public void setNumHostsWithAppControl(int numHostsWithAppControl) {
        this.numHostsWithAppControl = numHostsWithAppControl;
    }

    @XmlAttribute
    public int getNumSharedRulesets() {
        return numSharedRulesets;
    }

    public void setNumSharedRulesets(int numSharedRulesets) {
        this.numSharedRulesets = numSharedRulesets;
    }

    @XmlAttribute
    public int getNumHostsWithSharedRulesets() {
        return numHostsWithSharedRulesets;
    }

    public void setNumHostsWithSharedRulesets(int numHostsWithSharedRulesets) {
        this.numHostsWithSharedRulesets = numHostsWithSharedRulesets;
    }

    @XmlAttribute
    public int getNumHostsWithLockdownEnabled() {
        return numHostsWithLockdownEnabled;
    }

    public void setNumHostsWithLockdownEnabled(int numHostsWithLockdownEnabled) {
        this.numHostsWithLockdownEnabled = numHostsWithLockdownEnabled;
    }
}
