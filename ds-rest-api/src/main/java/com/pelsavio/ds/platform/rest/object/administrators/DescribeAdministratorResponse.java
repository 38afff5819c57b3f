/*
 * Response body that wraps a single Administrator under the root element
 * DescribeAdministratorResponse, with a with method that calls the setter and returns this.
 */
package com.pelsavio.ds.platform.rest.object.administrators;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="DescribeAdministratorResponse")
public class DescribeAdministratorResponse {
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

    public DescribeAdministratorResponse withAdministrator(Administrator administrator) {
        setAdministrator(administrator);
        return this;
    }
}
