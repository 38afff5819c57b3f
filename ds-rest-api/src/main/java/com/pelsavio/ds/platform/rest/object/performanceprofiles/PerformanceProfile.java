/*
 * JAXB-bound bean for a performance profile: an id, name, preferred flag and content string, each
 * with a getter, a setter and a chaining with-method.
 */
package com.pelsavio.ds.platform.rest.object.performanceprofiles;

import javax.xml.bind.annotation.XmlElement;

public class PerformanceProfile
{
	/**
	 * Wrapper types let every field be null, meaning unset; an unmarshalled profile without the
	 * optional ID element keeps id null.
	 */
	private Integer id;
	private String name;
	private Boolean preferred;
	private String content;

	@XmlElement(required = false, defaultValue = "")
	public Integer getID()
	{
		return id;
	}

	public void setID(Integer id)
	{
		this.id = id;
	}

	public PerformanceProfile withID(Integer id)
	{
		this.id = id;
		return this;
	}

	@XmlElement(required = true)
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public PerformanceProfile withName(String name)
	{
		this.name = name;
		return this;
	}

	/**
	 * Returns a Boolean, not a boolean, so callers must handle null before unboxing.
	 */
	@XmlElement(required = true)
	public Boolean isPreferred()
	{
		return preferred;
	}

	public void setPreferred(Boolean preferred)
	{
		this.preferred = preferred;
	}

	public PerformanceProfile withPreferred(Boolean preferred)
	{
		this.preferred = preferred;
		return this;
	}

	@XmlElement(required = true)
	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public PerformanceProfile withContent(String content)
	{
		this.content = content;
		return this;
	}
}
