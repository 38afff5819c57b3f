/*
 * Carries the right names for an add-rights request as a JAXB root element. Unlike the ID lists in
 * the sibling add requests, its entries are strings, and the list is marked required.
 */
package com.pelsavio.ds.platform.rest.object.administratorroles;

import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "AddAdministratorRoleRightsRequest")
public class AddAdministratorRoleRightsRequest {

    private List<String> rights;

    /**
     * List of one or more rights.
     *
     * @return List of rights.
     */
    @XmlElement(required = true)
    public List<String> getRights() {
        return rights;
    }

    public void setRights(List<String> rights) {
        this.rights = rights;
    }

    //Fluent setters; withXXX.
    public AddAdministratorRoleRightsRequest withRights(List<String> rights) {
        this.rights = rights;
        return this;
    }

    /**
     * Wraps the varargs array in a fixed-size list, so adding or removing rights later throws
     * UnsupportedOperationException. To get a list that can grow, pass one through the List
     * overload.
     */
    public AddAdministratorRoleRightsRequest withRights(String... rights) {
        this.rights = Arrays.asList(rights);
        return this;
    }

}
