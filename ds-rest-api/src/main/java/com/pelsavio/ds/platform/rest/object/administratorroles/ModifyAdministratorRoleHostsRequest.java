/*
 * Carries the host IDs for a modify-hosts request as a JAXB root element with a single list
 * property marked required.
 */
package com.pelsavio.ds.platform.rest.object.administratorroles;

import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ModifyAdministratorRoleHostsRequest")
public class ModifyAdministratorRoleHostsRequest {

    private List<Integer> hosts;

    /**
     * A list of host IDs
     *
     * @return List of host IDs.
     */
    @XmlElement(required = true)
    public List<Integer> getHosts() {
        return hosts;
    }

    public void setHosts(List<Integer> hosts) {
        this.hosts = hosts;
    }

    //Fluent setters; withXXX.
    public ModifyAdministratorRoleHostsRequest withHosts(List<Integer> hosts) {
        this.hosts = hosts;
        return this;
    }

    /**
     * The list is fixed-size and backed by the varargs array, so withHosts(4, 9) yields two
     * entries that can be replaced but not added to or removed.
     */
    public ModifyAdministratorRoleHostsRequest withHosts(Integer... hosts) {
        this.hosts = Arrays.asList(hosts);
        return this;
    }

}
