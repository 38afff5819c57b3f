/*
 * Wraps a list of MMSSummary entries under an XML root whose element name is the default derived
 * from the class name, since no name is given.
 */
package com.pelsavio.ds.awsmarketplace.rest.object;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class MMSSummaryListing {
    private List<MMSSummary> summary;

    /**
     * Package-private no-argument constructor leaves summary null and is meant for JAXB.
     */
    MMSSummaryListing() { }

    public MMSSummaryListing(List<MMSSummary> summary) {
        super();
        setSummary(summary);
    }

    public List<MMSSummary> getSummary() {
        return summary;
    }

    public void setSummary(List<MMSSummary> summary) {
        this.summary = summary;
    }
}
