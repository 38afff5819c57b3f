/*
 * Response body that holds a list of Administrator beans under the root element
 * ListAdministratorsResponse. The list starts empty so that addAdministrator works on a fresh
 * instance.
 */
package com.pelsavio.ds.platform.rest.object.administrators;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="ListAdministratorsResponse")
public class ListAdministratorsResponse {
    private List<Administrator> administrators = new ArrayList<Administrator>();

    @XmlElement(required = true)
    public List<Administrator> getAdministrators() {
        return administrators;
    }

    /**
     * Stores the given reference, not a copy, so after passing null, addAdministrator throws
     * NullPointerException.
     */
    public void setAdministrator(List<Administrator> administrators) {
        this.administrators = administrators;
    }

    public ListAdministratorsResponse withAdministrator(List<Administrator> administrators) {
        setAdministrator(administrators);
        return this;
    }

    public void addAdministrator(Administrator administrator) {
        this.administrators.add(administrator);
    }
}
