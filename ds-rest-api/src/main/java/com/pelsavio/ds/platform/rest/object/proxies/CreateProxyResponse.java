/*
 * JAXB response wrapper around one required Proxy element, marshalled as CreateProxyResponse.
 */
package com.pelsavio.ds.platform.rest.object.proxies;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CreateProxyResponse")
public class CreateProxyResponse 
{

    /**
     * Null until set; withProxy assigns it and returns this for chaining.
     */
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

    public CreateProxyResponse withProxy(Proxy proxy)
    {
        this.proxy = proxy;
        return this;
    }
}
