/*
 * Wraps one AdministratorRole as the JAXB root element of a modify-role request.
 */
package com.pelsavio.ds.platform.rest.object.administratorroles;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ModifyAdministratorRoleRequest")
public class ModifyAdministratorRoleRequest {

    /**
     * Bound as the role property through getRole/setRole. required = true is not enforced here, so
     * the field stays null until setRole or withRole assigns it.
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
    public ModifyAdministratorRoleRequest withRole(AdministratorRole administratorRole) {
        this.administratorRole = administratorRole;
        return this;
    }

}
