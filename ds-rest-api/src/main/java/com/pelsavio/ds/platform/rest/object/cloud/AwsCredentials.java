/*
 * Access key id and secret key pair that add and update requests carry as their awsCredentials
 * element; the root element name applies only when an instance is marshalled on its own.
 */
package com.pelsavio.ds.platform.rest.object.cloud;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "awsCredentials")
public class AwsCredentials
{
    private String accessKeyId;
    private String secretKey;

    @XmlElement(required = true, defaultValue = "")
    public String getAccessKeyId()
    {
        return this.accessKeyId;
    }

    public void setAccessKeyId(String key)
    {
        this.accessKeyId = key;
    }

    @XmlElement(required = true, defaultValue = "")
    public String getSecretKey()
    {
        return this.secretKey;
    }

    public void setSecretKey(String key)
    {
        this.secretKey = key;
    }

    /**
     * Spelled with a capital D, unlike setAccessKeyId, yet it sets the same field and returns this
     * for chaining.
     */
    public AwsCredentials withAccessKeyID(String accessKeyId)
    {
        this.accessKeyId = accessKeyId;
        return this;
    }

    public AwsCredentials withSecretKey(String secretKey)
    {
        this.secretKey = secretKey;
        return this;
    }
}
