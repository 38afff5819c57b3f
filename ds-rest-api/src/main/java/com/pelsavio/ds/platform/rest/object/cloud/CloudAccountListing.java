/*
 * JAXB root element cloudAccountListing holding a list of cloud account elements. The getter's
 * annotation writes each element under the name cloudAccounts.
 */
package com.pelsavio.ds.platform.rest.object.cloud;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "cloudAccountListing")
public class CloudAccountListing {

    private List<CloudAccountElement> cloudAccounts;

    /**
     * JAXB needs this no-argument constructor to create the object before it fills the list. The
     * list stays null until then.
     */
    public CloudAccountListing() {
    }

    public CloudAccountListing(List<CloudAccountElement> cloudAccounts) {
        this.cloudAccounts = cloudAccounts;
    }
    
    @XmlElement(name = "cloudAccounts")
    public List<CloudAccountElement> getCloudAccounts() {
        return cloudAccounts;
    }

    public void setCloudAccounts(List<CloudAccountElement> cloudAccounts) {
        this.cloudAccounts = cloudAccounts;
    }

}
