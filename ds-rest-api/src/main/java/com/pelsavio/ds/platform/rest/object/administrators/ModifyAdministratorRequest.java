/*
 * Request body that wraps a single Administrator under the root element
 * ModifyAdministratorRequest, with a with method that calls the setter and returns this.
 */
package com.pelsavio.ds.platform.rest.object.administrators;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="ModifyAdministratorRequest")
public class ModifyAdministratorRequest {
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

    public ModifyAdministratorRequest withAdministrator(Administrator administrator) {
        setAdministrator(administrator);
        return this;
    }
}
