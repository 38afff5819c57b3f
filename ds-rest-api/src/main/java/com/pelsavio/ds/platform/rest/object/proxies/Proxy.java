/*
 * JAXB-bound bean describing a proxy: identity, name, description, network address and port,
 * protocol, and optional credentials. Each field has a getter marked as an optional element, a
 * setter, and a with-method that changes this instance and returns it for chaining. The nested
 * Protocol enum maps between the XML strings http, socks4 and socks5 and an integer code.
 */
package com.pelsavio.ds.platform.rest.object.proxies;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

public class Proxy
{
	/**
	 * All fields use reference types, so any of them may be null. Every element is optional, so
	 * fields absent from incoming XML stay null.
	 */
	private Integer id;
	private String name;
	private String description;
	private String address;
	private Integer port;
	/**
	 * Serialized by the XmlEnumValue string of the constant, for example SOCKS5 appears as socks5,
	 * not as its integer code.
	 */
	private Protocol protocol;
	private Boolean authenticated;
	private String username;
	private String password;

	@XmlElement(required = false, defaultValue = "")
	public Integer getID()
	{
		return id;
	}

	public void setID(Integer id)
	{
		this.id = id;
	}

	public Proxy withID(Integer id)
	{
		this.id = id;
		return this;
	}

	@XmlElement(required = false, defaultValue = "")
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Proxy withName(String name)
	{
		this.name = name;
		return this;
	}

	@XmlElement(required = false, defaultValue = "")
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Proxy withDescription(String description)
	{
		this.description = description;
		return this;
	}

	@XmlElement(required = false, defaultValue = "")
	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public Proxy withAddress(String address)
	{
		this.address = address;
		return this;
	}

	@XmlElement(required = false, defaultValue = "")
	public Integer getPort()
	{
		return port;
	}

	public void setPort(Integer port)
	{
		this.port = port;
	}

	public Proxy withPort(Integer port)
	{
		this.port = port;
		return this;
	}

	@XmlElement(required = false, defaultValue = "")
	public Protocol getProtocol()
	{
		return protocol;
	}

	public void setProtocol(Protocol protocol)
	{
		this.protocol = protocol;
	}

	public Proxy withProtocol(Protocol protocol)
	{
		this.protocol = protocol;
		return this;
	}

	/**
	 * Boolean wrapper; callers must check for null before unboxing, since an absent element leaves
	 * it null.
	 */
	@XmlElement(required = false, defaultValue = "")
    public Boolean isAuthenticated()
    {
        return authenticated;
    }

    public void setAuthenticated(Boolean authenticated)
    {
        this.authenticated = authenticated;
    }

    public Proxy withAuthenticated(Boolean authenticated)
    {
        this.authenticated = authenticated;
        return this;
    }

	@XmlElement(required = false, defaultValue = "")
    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public Proxy withUsername(String username)
    {
        this.username = username;
        return this;
    }

	@XmlElement(required = false, defaultValue = "")
    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public Proxy withPassword(String password)
    {
        this.password = password;
        return this;
    }

	/**
	 * Each constant has a fixed integer code separate from its XML string; forValue converts a
	 * code back to a constant.
	 */
	@XmlEnum
	public static enum Protocol
	{
		@XmlEnumValue("http")
		HTTP(0),

		@XmlEnumValue("socks4")
		SOCKS4(1),

		@XmlEnumValue("socks5")
		SOCKS5(2),
		;

		private final int value;

	    private Protocol(int value)
	    {
	        this.value = value;
	    }

	    public int getValue() { return value; }

		/**
		 * Linear scan over all constants comparing the stored code, not the ordinal. For example,
		 * forValue(2) returns SOCKS5, while forValue(3) matches nothing and throws
		 * IllegalArgumentException with message 3.
		 */
		public static Protocol forValue(int i)
		{
			for (Protocol protocol : Protocol.values())
			{
				if (protocol.getValue() == i)
				{
					return protocol;
				}
			}

			throw new IllegalArgumentException(String.valueOf(i));
		}
	}
}
