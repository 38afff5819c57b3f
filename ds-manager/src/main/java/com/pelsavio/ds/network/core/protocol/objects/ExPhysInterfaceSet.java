/*
 * Carries a name, a pattern and a one-only switch. Each has a presence flag that its setter raises
 * and its delete method lowers.
 */
package com.pelsavio.ds.network.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;

public class ExPhysInterfaceSet extends ProtocolObject
{
	private String m_name;
	private boolean m_has_name;
	private String m_pattern;
	private boolean m_has_pattern;
	private boolean m_oneOnly;
	private boolean m_has_oneOnly;
	public ExPhysInterfaceSet()
	{
	}

	
	public String getName()
	{
		return m_name;
	}

	
	public void setName(String m_name)
	{
		this.m_name = m_name;
		this.m_has_name= true;
	}
	
	public void deleteName()
	{
		this.m_has_name= false;
	}

	
	public boolean hasName()
	{
		return this.m_has_name;
	}


	
	
	public String getPattern()
	{
		return m_pattern;
	}

	public void setPattern(String m_pattern)
	{
		this.m_pattern = m_pattern;
		this.m_has_pattern= true;
	}

	public void deletePattern()
	{
		this.m_has_pattern= false;
	}
	
	public boolean hasPattern()
	{
		return this.m_has_pattern;
	}
	
	
	
	
	
	public boolean getOneOnly()
	{
		return m_oneOnly;
	}

	public void setOneOnly(boolean only)
	{
		this.m_oneOnly = only;
		this.m_has_oneOnly= true;
	}
	
	/**
	 * Clearing the flag leaves m_oneOnly as it was, so getOneOnly still returns the last value
	 * set.
	 */
	public void deleteOneOnly()
	{
		this.m_has_oneOnly= false;
	}
	
	public boolean hasOneOnly()
	{
		return this.m_has_oneOnly;
	}
}
