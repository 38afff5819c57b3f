/*
 * Wraps application-type counter entries as a single JAXB root element, holding the list by
 * reference with no copying or checks.
 */
package com.pelsavio.ds.network.rest.object;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="counterApplicationTypeListing")
public class CounterApplicationTypeListing {
    private List<CounterApplicationTypeElement> counterApplicationTypeElements;
    
    /**
     * JAXB needs this no-argument constructor; the list stays null until the setter runs.
     */
    public CounterApplicationTypeListing() {}
    
    public CounterApplicationTypeListing(List<CounterApplicationTypeElement> counterApplicationTypeElements) {
        this.counterApplicationTypeElements = counterApplicationTypeElements;
    }

    /**
     * By default JAXB names the element after this accessor pair, not after the field.
     */
    public List<CounterApplicationTypeElement> getCounterApplicationTypes() {
        return counterApplicationTypeElements;
    }

    public void setCounterApplicationTypes(
            List<CounterApplicationTypeElement> counterApplicationTypeElements) {
        this.counterApplicationTypeElements = counterApplicationTypeElements;
    }
}
