/*
 * Counter entry for a log-inspection rule. It adds a nullable rule ID to the inherited counter
 * fields, and JAXB writes it under the root name below.
 */
package com.pelsavio.ds.loginspection.rest.object;

import com.pelsavio.ds.platform.rest.object.util.CounterElement;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="counterLogInspectionRuleElement")
public class CounterLogInspectionRuleElement extends CounterElement {
    private Integer logInspectionRuleID;
    
    public Integer getLogInspectionRuleID() {
        return logInspectionRuleID;
    }
    
    public void setLogInspectionRuleID(Integer logInspectionRuleID) {
        this.logInspectionRuleID = logInspectionRuleID;
    }
}
