/*
 * Wraps packet counter entries in one JAXB root element. The list passed in is stored as is, so
 * null or empty lists pass straight through.
 */
package com.pelsavio.ds.network.rest.object;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="counterPacketListing")
public class CounterPacketListing {
    private List<CounterPacketElement> counterPacketElements;
    
    public CounterPacketListing() {}
    
    public CounterPacketListing(List<CounterPacketElement> counterPacketElements) {
        this.counterPacketElements = counterPacketElements;
    }

    /**
     * Returns the stored list, not a copy.
     */
    public List<CounterPacketElement> getCounterPackets() {
        return counterPacketElements;
    }

    public void setCounterPackets(List<CounterPacketElement> counterPacketElements) {
        this.counterPacketElements = counterPacketElements;
    }
}
