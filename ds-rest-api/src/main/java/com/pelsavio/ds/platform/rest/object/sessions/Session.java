/*
 * Binds a session to XML as a JAXB root element with three fields: the administrator, the creation
 * time and the rights list. Each field has a plain setter and a with-method that returns this, so
 * a Session can be built in one chained expression. Only the administrator element is marked
 * required.
 */
package com.pelsavio.ds.platform.rest.object.sessions;

import com.pelsavio.ds.platform.rest.object.administrators.Administrator;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The caller's own session: who signed in, when (milliseconds since the epoch), and the unique
 * keys of the rights of the administrator's role.
 */
@XmlRootElement(name = "Session")
public class Session {
    private Administrator administrator;
    /**
     * Boxed, so a time that was never set stays null instead of reading as 0.
     */
    private Long created;
    private List<String> rights;

    @XmlElement(required = true)
    public Administrator getAdministrator() {
        return administrator;
    }

    public void setAdministrator(Administrator administrator) {
        this.administrator = administrator;
    }

    public Session withAdministrator(Administrator administrator) {
        this.administrator = administrator;
        return this;
    }

    /**
     * Optional in the schema; when null, JAXB leaves the element out of the XML.
     */
    @XmlElement(required = false)
    public Long getCreated() {
        return created;
    }

    public void setCreated(Long created) {
        this.created = created;
    }

    public Session withCreated(Long created) {
        this.created = created;
        return this;
    }

    @XmlElement(required = false)
    public List<String> getRights() {
        return rights;
    }

    public void setRights(List<String> rights) {
        this.rights = rights;
    }

    /**
     * The caller's list is stored itself, not copied, so changes made to it afterwards show in
     * this session.
     */
    public Session withRights(List<String> rights) {
        this.rights = rights;
        return this;
    }
}
