/*
 * JAXB root element barDataListing wrapping a list of BarDataElement arrays. The constructor and
 * setter store the caller's list reference directly, and the getter returns that same reference.
 */
package com.pelsavio.ds.platform.rest.object;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "barDataListing")
public class BarDataListing {

    /**
     * Each list entry is an array of bar elements. The list stays null until it is set or passed
     * in.
     */
    private List<BarDataElement[]> barBags;

    public BarDataListing() {
    }

    public BarDataListing(List<BarDataElement[]> barBags) {
        this.barBags = barBags;
    }
    
    /**
     * @return the barBags
     */
    public List<BarDataElement[]> getBarBags() {
        return barBags;
    }

    /**
     * @param barBags the barBags to set
     */
    public void setBarBags(List<BarDataElement[]> barBags) {
        this.barBags = barBags;
    }    
}
