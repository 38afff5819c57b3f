/*
 * Wraps payload counter entries in one JAXB root element, keeping whichever list the constructor
 * or setter last received.
 */
package com.pelsavio.ds.network.rest.object;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="counterPayloadListing")
public class CounterPayloadListing {
    private List<CounterPayloadElement> counterPayloadElements;
    
    public CounterPayloadListing() {}
    
    public CounterPayloadListing(List<CounterPayloadElement> counterPayloadElements) {
        this.counterPayloadElements = counterPayloadElements;
    }

    public List<CounterPayloadElement> getCounterPayloads() {
        return counterPayloadElements;
    }

    /**
     * Replaces the reference outright: an earlier list is dropped, not merged, and null is stored
     * as given.
     */
    public void setCounterPayloads(List<CounterPayloadElement> counterPayloadElements) {
        this.counterPayloadElements = counterPayloadElements;
    }
}
