/*
 * JAXB response holding a list of proxies. setProxy or withProxies replace the whole list, and
 * addProxy grows it one entry at a time.
 */
package com.pelsavio.ds.platform.rest.object.proxies;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListProxiesResponse")
public class ListProxiesResponse
{
    private List<Proxy> proxies = new ArrayList<>();

    @XmlElement(required = true)
    public List<Proxy> getProxies()
    {
        return proxies;
    }

    public void setProxy(List<Proxy> proxies)
    {
        this.proxies = proxies;
    }

    public ListProxiesResponse withProxies(List<Proxy> proxies) {
        this.proxies = proxies;
        return this;
    }

    public ListProxiesResponse withProxies(Proxy... proxys) {
        // Copied into an ArrayList because Arrays.asList is fixed-size, which keeps addProxy
        // working after this call.
        this.proxies = new ArrayList<>(Arrays.asList(proxys));
        return this;
    }

    public void addProxy(Proxy proxy) {
        proxies.add(proxy);
    }
}
