/*
 * Carries the host group IDs for an add-host-groups request as a JAXB root element with a single
 * list property marked required.
 */
package com.pelsavio.ds.platform.rest.object.administratorroles;

import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "AddAdministratorRoleHostGroupsRequest")
public class AddAdministratorRoleHostGroupsRequest {

    private List<Integer> hostGroups;

    /**
     * A list of host group IDs
     *
     * @return List of host group IDs.
     */
    @XmlElement(required = true)
    public List<Integer> getHostGroups() {
        return hostGroups;
    }

    public void setHostGroups(List<Integer> hostGroups) {
        this.hostGroups = hostGroups;
    }

    //Fluent setters; withXXX.
    public AddAdministratorRoleHostGroupsRequest withHostGroups(List<Integer> hostGroups) {
        this.hostGroups = hostGroups;
        return this;
    }

    /**
     * Arrays.asList wraps the varargs array in a fixed-size list backed by that array. Calling add
     * or remove on it throws UnsupportedOperationException, and later writes to a caller-supplied
     * array show through in the list.
     */
    public AddAdministratorRoleHostGroupsRequest withHostGroups(Integer... hostGroups) {
        this.hostGroups = Arrays.asList(hostGroups);
        return this;
    }

}
