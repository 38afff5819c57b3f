/*
 * Wraps a list of MMSComputer entries under one MMSComputerListing XML root so that a whole
 * collection marshals as a single document.
 */
package com.pelsavio.ds.awsmarketplace.rest.object;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "MMSComputerListing")
public class MMSComputerListing {
    private List<MMSComputer> computer;
    
    /**
     * Package-private no-argument constructor leaves the list null; JAXB can still call it, while
     * outside callers must pass a list.
     */
    MMSComputerListing() {
        super();
    }

    public MMSComputerListing(List<MMSComputer> computer) {
        super();
        // Keeps the caller's list reference as given, so later changes to that list show in this
        // listing.
        setComputer(computer);
    }

    public List<MMSComputer> getComputer() {
        return computer;
    }

    public void setComputer(List<MMSComputer> computer) {
        this.computer = computer;
    }    
}
