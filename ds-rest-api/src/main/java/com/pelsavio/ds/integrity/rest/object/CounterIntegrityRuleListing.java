/*
 * Wraps integrity-rule counter entries in one JAXB root element so the whole set travels as a
 * single document.
 */
package com.pelsavio.ds.integrity.rest.object;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="counterIntegrityRuleListing")
public class CounterIntegrityRuleListing {
    private List<CounterIntegrityRuleElement> counterIntegrityRuleElements;
    
    public CounterIntegrityRuleListing() {}
    
    public CounterIntegrityRuleListing(List<CounterIntegrityRuleElement> counterIntegrityRuleElements) {
        this.counterIntegrityRuleElements = counterIntegrityRuleElements;
    }

    /**
     * Returns the stored list itself, not a copy, or null if no list was ever set. By default JAXB
     * names the child element after this getter/setter pair, not after the field.
     */
    public List<CounterIntegrityRuleElement> getCounterIntegrityRules() {
        return counterIntegrityRuleElements;
    }

    public void setCounterIntegrityRules(
            List<CounterIntegrityRuleElement> counterIntegrityRuleElements) {
        this.counterIntegrityRuleElements = counterIntegrityRuleElements;
    }
}
