package com.pelsavio.ds.platform.rest.internalobject;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A saved dashboard of an administrator: its ID and name.
 */
@XmlRootElement(name = "dashboard")
public class DashboardElement {

    private Integer id;
    private String name;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
