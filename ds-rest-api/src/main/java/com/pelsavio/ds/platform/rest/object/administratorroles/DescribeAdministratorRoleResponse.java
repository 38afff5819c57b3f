/*
 * Wraps one AdministratorRole as the JAXB root element of a describe-role response.
 */
package com.pelsavio.ds.platform.rest.object.administratorroles;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DescribeAdministratorRoleResponse")
public class DescribeAdministratorRoleResponse {

    /**
     * Exposed as the role property through getRole/setRole. It is null until assigned, and getRole
     * returns the stored object itself, so edits through it change this response.
     */
    private AdministratorRole administratorRole;

    /**
     * Administrator role object properties
     *
     * @return Role object.
     */
    @XmlElement(required = true)
    public AdministratorRole getRole() {
        return administratorRole;
    }

    public void setRole(AdministratorRole administratorRole) {
        this.administratorRole = administratorRole;
    }

    //Fluent setters; withXXX.
    public DescribeAdministratorRoleResponse withRole(AdministratorRole administratorRole) {
        this.administratorRole = administratorRole;
        return this;
    }

}
