package com.pelsavio.ds.platform.rest.object.host;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A Listing of hosts for REST transport.
 */
@XmlRootElement(name = "hosts")
public class HostTransportListing {
    private List<HostTransport> hosts;
    private Boolean hasMore;

    public HostTransportListing() { }
    public HostTransportListing(List<HostTransport> hosts) {
        this.hosts = hosts;
    }

    /**
     * Creates the list on first use because the no-arg constructor leaves it null. A list passed
     * in from outside must be modifiable, or add throws.
     */
    public void addHost(HostTransport host) {
        if(hosts == null) {
            hosts = new ArrayList<>();
        }

        hosts.add(host);
    }

    public List<HostTransport> getHosts() { return hosts; }

    public void setHosts(List<HostTransport> hosts) { this.hosts = hosts; }

    /** True when a paged listing stopped before the last host: ask again with a larger offset. */
    public Boolean getHasMore() { return hasMore; }

    public void setHasMore(Boolean hasMore) { this.hasMore = hasMore; }
}
