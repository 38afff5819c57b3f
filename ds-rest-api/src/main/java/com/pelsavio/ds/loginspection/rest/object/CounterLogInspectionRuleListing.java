/*
 * Holds log-inspection rule counter entries in one JAXB root element. The list is set through the
 * constructor or the setter and read back through the getter.
 */
package com.pelsavio.ds.loginspection.rest.object;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="counterLogInspectionRuleListing")
public class CounterLogInspectionRuleListing {
    private List<CounterLogInspectionRuleElement> counterLogInspectionRuleElements;
    
    public CounterLogInspectionRuleListing() {}
    
    public CounterLogInspectionRuleListing(List<CounterLogInspectionRuleElement> counterLogInspectionRuleElements) {
        this.counterLogInspectionRuleElements = counterLogInspectionRuleElements;
    }

    /**
     * Gives back the same list reference it was given, so a caller's later changes show up when
     * the object is marshalled. Returns null until a list is set.
     */
    public List<CounterLogInspectionRuleElement> getCounterLogInspectionRules() {
        return counterLogInspectionRuleElements;
    }

    public void setCounterLogInspectionRules(
            List<CounterLogInspectionRuleElement> counterLogInspectionRuleElements) {
        this.counterLogInspectionRuleElements = counterLogInspectionRuleElements;
    }
}
