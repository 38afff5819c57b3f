/*
 * Wraps one AdministratorRole as the JAXB root element of a modify-role response.
 */
package com.pelsavio.ds.platform.rest.object.administratorroles;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ModifyAdministratorRoleResponse")
public class ModifyAdministratorRoleResponse {

    /**
     * Reached through getRole/setRole, so the XML property takes the name role. It is null until
     * assigned, since the required flag is not checked in this class.
     */
    private AdministratorRole administratorRole;

    /**
     * Administrator role object properties
     *
     * @return administratorRole object.
     */
    @XmlElement(required = true)
    public AdministratorRole getRole() {
        return administratorRole;
    }

    public void setRole(AdministratorRole administratorRole) {
        this.administratorRole = administratorRole;
    }

    //Fluent setters; withXXX.
    public ModifyAdministratorRoleResponse withRole(AdministratorRole administratorRole) {
        this.administratorRole = administratorRole;
        return this;
    }

}
