/*
 * Wraps one flag, marshalled as the XML root element refresh, that tells whether to refresh now.
 */
package com.pelsavio.ds.platform.rest.internalobject;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "refresh")
public class RefreshElement {

    private boolean refreshNow;

    /**
     * The no-argument constructor, which JAXB uses when unmarshalling, leaves the flag false.
     */
    public RefreshElement() {
        this.refreshNow = false;
    }

    public RefreshElement(boolean refreshNow) {
        this.refreshNow = refreshNow;
    }

    public boolean isRefreshNow() {
        return refreshNow;
    }

    public void setRefreshNow(boolean refreshNow) {
        this.refreshNow = refreshNow;
    }

}
