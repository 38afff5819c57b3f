/*
 * Response body that wraps a single Administrator, but its XML root element is named
 * UpdateAdministratorResponse rather than after the class, so clients see that name.
 */
package com.pelsavio.ds.platform.rest.object.administrators;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="UpdateAdministratorResponse")
public class ModifyAdministratorResponse {
    private Administrator administrator;

    /**
     * The only property; it is required in the binding and null until set.
     */
    @XmlElement(required = true)
    public Administrator getAdministrator() {
        return administrator;
    }

    public void setAdministrator(Administrator administrator) {
        this.administrator = administrator;
    }

    public ModifyAdministratorResponse withAdministrator(Administrator administrator) {
        setAdministrator(administrator);
        return this;
    }
}
