/*
 * Carries one counter entry tied to an integrity rule. It adds a nullable rule ID to the text,
 * value and description fields it inherits from CounterElement, and JAXB writes it under the root
 * name below.
 */
package com.pelsavio.ds.integrity.rest.object;

import com.pelsavio.ds.platform.rest.object.util.CounterElement;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="counterIntegrityRuleElement")
public class CounterIntegrityRuleElement extends CounterElement {
    private Integer integrityRuleID;
    
    /**
     * JAXB needs this no-argument constructor to create instances when reading.
     */
    public CounterIntegrityRuleElement() {}
    
    public CounterIntegrityRuleElement(String text, long value, Integer integrityRuleID, String description) {
        this.text = text;
        this.value = value;
        this.integrityRuleID = integrityRuleID;
        this.description = description;
    }
    
    /**
     * Delegates with an empty description, so this path never leaves the description null.
     */
    public CounterIntegrityRuleElement(String text, long value, Integer integrityRuleID) {
        this(text, value, integrityRuleID, "");
    }
    
    public Integer getIntegrityRuleID() {
        return integrityRuleID;
    }
    
    public void setIntegrityRuleID(Integer integrityRuleID) {
        this.integrityRuleID = integrityRuleID;
    }
}
