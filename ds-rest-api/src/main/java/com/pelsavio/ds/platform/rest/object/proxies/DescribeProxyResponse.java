/*
 * JAXB response wrapper returning a single required Proxy element under the DescribeProxyResponse
 * root.
 */
package com.pelsavio.ds.platform.rest.object.proxies;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DescribeProxyResponse")
public class DescribeProxyResponse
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
     * Stores the reference without copying and returns this.
     */
    public DescribeProxyResponse withProxy(Proxy proxy)
    {
        this.proxy = proxy;
        return this;
    }
}
