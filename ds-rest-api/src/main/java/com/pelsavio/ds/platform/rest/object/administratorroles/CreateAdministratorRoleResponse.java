/*
 * Wraps one AdministratorRole as the JAXB root element of a create-role response.
 */
package com.pelsavio.ds.platform.rest.object.administratorroles;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CreateAdministratorRoleResponse")
public class CreateAdministratorRoleResponse {

    /**
     * Bound through the getRole/setRole pair, not the field name. It stays null until setRole or
     * withRole is called, because the required flag is not enforced in this class.
     */
    private AdministratorRole administratorRole;

    /**
     * Administrator role object properties
     *
     * @return administratorRole
     */
    @XmlElement(required = true)
    public AdministratorRole getRole() {
        return administratorRole;
    }

    public void setRole(AdministratorRole administratorRole) {
        this.administratorRole = administratorRole;
    }

    //Fluent setters; withXXX.
    public CreateAdministratorRoleResponse withRole(AdministratorRole administratorRole) {
        this.administratorRole = administratorRole;
        return this;
    }

}
