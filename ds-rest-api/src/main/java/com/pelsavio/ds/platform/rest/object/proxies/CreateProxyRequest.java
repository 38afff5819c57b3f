/*
 * JAXB request wrapper holding one required Proxy element; the setter and withProxy both store the
 * given reference.
 */
package com.pelsavio.ds.platform.rest.object.proxies;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CreateProxyRequest")
public class CreateProxyRequest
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
     * Returns this so the request can be built in one chained expression.
     */
    public CreateProxyRequest withProxy(Proxy proxy)
    {
        this.proxy = proxy;
        return this;
    }
}
