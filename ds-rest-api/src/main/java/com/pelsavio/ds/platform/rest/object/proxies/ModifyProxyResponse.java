/*
 * JAXB response wrapper around one required Proxy element.
 */
package com.pelsavio.ds.platform.rest.object.proxies;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Marshals under the root element name UpdateProxyResponse instead of the class name, so XML
 * consumers see that name.
 */
@XmlRootElement(name = "UpdateProxyResponse")
public class ModifyProxyResponse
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

    public ModifyProxyResponse withProxy(Proxy proxy)
    {
        this.proxy = proxy;
        return this;
    }
}
