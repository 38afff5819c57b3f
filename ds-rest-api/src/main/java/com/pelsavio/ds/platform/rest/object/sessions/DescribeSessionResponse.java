/*
 * Wraps a single Session as the required element of a response. The setter and the with-method,
 * which returns this for chaining, write the same field.
 */
package com.pelsavio.ds.platform.rest.object.sessions;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DescribeSessionResponse")
public class DescribeSessionResponse {
    private Session session;

    @XmlElement(required = true)
    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public DescribeSessionResponse withSession(Session session) {
        this.session = session;
        return this;
    }
}
