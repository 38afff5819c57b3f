/*
 * Request body that wraps a single Administrator under the XML root element
 * CreateAdministratorRequest. The with method sets it and returns this for chaining.
 */
package com.pelsavio.ds.platform.rest.object.administrators;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="CreateAdministratorRequest")
public class CreateAdministratorRequest {
    private Administrator administrator;

    /**
     * required=true marks the element as mandatory in the binding.
     */
    @XmlElement(required = true)
    public Administrator getAdministrator() {
        return administrator;
    }

    public void setAdministrator(Administrator administrator) {
        this.administrator = administrator;
    }

    public CreateAdministratorRequest withAdministrator(Administrator administrator) {
        setAdministrator(administrator);
        return this;
    }
}
