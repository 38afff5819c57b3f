/*
 * JAXB request wrapper around one required Proxy element.
 */
package com.pelsavio.ds.platform.rest.object.proxies;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ModifyProxyRequest")
public class ModifyProxyRequest
{

    private Proxy proxy;

    @XmlElement(required = true)
    public Proxy getProxy()
    {
        return proxy;
    }

    public void setProxy(Proxy proxy)
    {
        this.proxy = proxy;
    }

    /**
     * Assigns the proxy by reference and returns this, allowing chained construction of the
     * request.
     */
    public ModifyProxyRequest withProxy(Proxy proxy)
    {
        this.proxy = proxy;
        return this;
    }
}
