/*
 * Wraps a list of AdministratorRole objects as the JAXB root element of a list-roles response.
 */
package com.pelsavio.ds.platform.rest.object.administratorroles;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListAdministratorRolesResponse")
public class ListAdministratorRolesResponse {

    /**
     * Starts as an empty ArrayList, so getRoles returns an empty list rather than null for a fresh
     * response, unless setRoles or withRoles later passes null. The setters replace this list with
     * the caller's reference instead of copying it.
     */
    private List<AdministratorRole> administratorRoles = new ArrayList<>();

    /**
     * List of administrator role objects.
     *
     * @return List of administrator role objects.
     */
    @XmlElement(required = true)
    public List<AdministratorRole> getRoles() {
        return administratorRoles;
    }

    public void setRoles(List<AdministratorRole> administratorRoles) {
        this.administratorRoles = administratorRoles;
    }

    //Fluent setters; withXXX.
    public ListAdministratorRolesResponse withRoles(List<AdministratorRole> administratorRoles) {
        this.administratorRoles = administratorRoles;
        return this;
    }

}
