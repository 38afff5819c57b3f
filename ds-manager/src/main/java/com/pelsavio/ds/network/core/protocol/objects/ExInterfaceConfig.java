/*
 * Holds settings for testing external interfaces: a list of physical interface sets, a test URL
 * with a response regex and a test period, and intranet variants of the URL and regex. URL, regex
 * and period use explicit presence flags. The intranet fields count as present only when
 * non-empty.
 */
package com.pelsavio.ds.network.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ExInterfaceConfig extends ProtocolObject
{
	/**
	 * Created empty, so it is never null; both add methods append to this one list.
	 */
	private List<ExPhysInterfaceSet> m_ExPhysInterfaceSets = new ArrayList<ExPhysInterfaceSet>();
	private String m_testUrl;
	private boolean m_has_testUrl;
	private String m_responseRegex;
	private boolean m_has_responseRegex;
	int m_testPeriod;
	private boolean m_has_testPeriod;
	private String testUrlIntranet;
	private String responseRegexIntranet;

	public ExInterfaceConfig()
	{
	}


	/**
	 * Returns the internal list itself, so changes made through the returned collection alter this
	 * object.
	 */
	public Collection<ExPhysInterfaceSet> getExPhysInterfaceSets()
	{
		return m_ExPhysInterfaceSets;
	}

	public void addExPhysInterfaceSet(ExPhysInterfaceSet exPhysInterfaceSet)
	{
		m_ExPhysInterfaceSets.add(exPhysInterfaceSet);
	}

	/**
	 * Appends rather than replaces. Calling it twice with the same two sets leaves four entries,
	 * and a null collection makes addAll throw NullPointerException.
	 */
	public void setExPhysInterfaceSets(Collection<ExPhysInterfaceSet>  exPhysInterfaceSets)
	{
		m_ExPhysInterfaceSets.addAll(exPhysInterfaceSets);
	}

	public String getTestUrl()
	{
		return m_testUrl;
	}
	
	public void setTestUrl(String mTestUrl)
	{
		this.m_testUrl = mTestUrl;
		this.m_has_testUrl = true;
	}
	
	public boolean hasTestUrl()
	{
		return this.m_has_testUrl;
	}
	
	/**
	 * Lowers the flag only; getTestUrl still returns the old value.
	 */
	public void deleteTestUrl()
	{
		this.m_has_testUrl= false;
	}
	
	public String getResponseRegex()
	{
		return m_responseRegex;
	}
	
	public void setResponseRegex(String mResponseRegex)
	{
		this.m_responseRegex = mResponseRegex;
		this.m_has_responseRegex = true;
	}
	
	public boolean hasResponseRegex()
	{
		return this.m_has_responseRegex;
	}
	
	public void deleteResponseRegex()
	{
		this.m_has_responseRegex= false;
	}
	
	public int getTestPeriod()
	{
		return m_testPeriod;
	}
	
	public void setTestPeriod(int mTestPeriod)
	{
		this.m_testPeriod = mTestPeriod;
		this.m_has_testPeriod = true;
	}
	
	public boolean hasTestPeriod()
	{
		return this.m_has_testPeriod;
	}
	
	public void deleteTestPeriod()
	{
		this.m_has_testPeriod= false;
	}

	public String getTestUrlIntranet()
	{
		return testUrlIntranet;
	}

	public void setTestUrlIntranet(String testUrlIntranet)
	{
		this.testUrlIntranet = testUrlIntranet;
	}

	/**
	 * No flag backs this field; null and "" both report absent.
	 */
	public boolean hasTestUrlIntranet()
	{
		return this.testUrlIntranet != null && this.testUrlIntranet.length() > 0;
	}

	public String getResponseRegexIntranet()
	{
		return responseRegexIntranet;
	}

	public void setResponseRegexIntranet(String responseRegexIntranet)
	{
		this.responseRegexIntranet = responseRegexIntranet;
	}

	public boolean hasResponseRegexIntranet()
	{
		return this.responseRegexIntranet != null && this.responseRegexIntranet.length() > 0;
	}
}
