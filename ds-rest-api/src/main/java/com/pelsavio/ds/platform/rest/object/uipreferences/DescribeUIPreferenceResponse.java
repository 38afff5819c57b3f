/*
 * JAXB root-element response that carries a single UIPreference; the getter/setter pair is the
 * bound property, and withUIPreference sets the same field and returns this for chaining.
 */
package com.pelsavio.ds.platform.rest.object.uipreferences;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DescribeUIPreferenceResponse")
public class DescribeUIPreferenceResponse
{
	private UIPreference uiPreference;

    
	/**
	 * The field starts null and nothing here enforces required.
	 */
	@XmlElement(required = true)
	public UIPreference getUIPreference() {
		return uiPreference;
	}

	public void setUIPreference(UIPreference uiPreference) {
		this.uiPreference = uiPreference;
	}
	
	public DescribeUIPreferenceResponse withUIPreference(UIPreference uiPreference)
	{
		this.uiPreference = uiPreference;
		return this;
	}
}
