/*
 * Carries a required list of host transport objects. The list starts empty so that addHost can
 * append hosts one at a time.
 */
package com.pelsavio.ds.platform.rest.object.smartfolder;

import com.pelsavio.ds.platform.rest.object.host.HostTransport;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListHostsResponse")
public class ListHostsResponse {

    private List<HostTransport> hosts = new ArrayList<>();

    @XmlElement(required = true)
    public List<HostTransport> getHosts() { return hosts; }

    public void setHosts(List<HostTransport> hosts) { this.hosts = hosts; }

    public ListHostsResponse withHosts(List<HostTransport> hosts) {
        this.hosts = hosts;
        return this;
    }

    /**
     * Appends to whatever list is current. After withHosts or setHosts has stored a null or
     * unmodifiable list, this call throws.
     */
    public void addHost(HostTransport host) {
        this.hosts.add(host);
    }
}
