/*
 * Wraps a list of MMSDetails under an XML root whose element name is the default derived from the
 * class name, since no name is given.
 */
package com.pelsavio.ds.awsmarketplace.rest.object;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class MMSDetailsListing {
    private List<MMSDetails> details;

    /**
     * Package-private no-argument constructor leaves details null and is meant for JAXB.
     */
    MMSDetailsListing() { }

    public MMSDetailsListing(List<MMSDetails> details) {
        super();
        setDetails(details);
    }

    public List<MMSDetails> getDetails() {
        return details;
    }

    public void setDetails(List<MMSDetails> details) {
        this.details = details;
    }
}
