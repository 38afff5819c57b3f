/*
 * Wraps one AdministratorRole as the JAXB root element of a create-role request.
 */
package com.pelsavio.ds.platform.rest.object.administratorroles;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CreateAdministratorRoleRequest")
public class CreateAdministratorRoleRequest {

    /**
     * JAXB reaches this field through getRole/setRole, so the XML property is named after role
     * rather than after the field. required = true is not checked here, and the field stays null
     * until set.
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
    public CreateAdministratorRoleRequest withRole(AdministratorRole administratorRole) {
        this.administratorRole = administratorRole;
        return this;
    }

}
