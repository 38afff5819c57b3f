/*
 * A JAXB wrapper that holds the cloud accounts of a listing and writes one cloudAccounts element
 * per entry.
 */
package com.pelsavio.ds.platform.rest.object.cloud;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "listCloudAccountsResponse")
public class ListCloudAccountsResponse {

    /**
     * Starts as an empty list, so a new response writes no entries instead of null. The setter and
     * the with method store the caller's list itself.
     */
    private List<CloudAccount> cloudAccounts = new ArrayList<>();

    @XmlElement(name = "cloudAccounts")
    public List<CloudAccount> getCloudAccounts() {
        return cloudAccounts;
    }

    public void setCloudAccounts(List<CloudAccount> cloudAccounts) {
        this.cloudAccounts = cloudAccounts;
    }

    public ListCloudAccountsResponse withCloudAccounts(List<CloudAccount> cloudAccounts) {
        this.cloudAccounts = cloudAccounts;
        return this;
    }
}
