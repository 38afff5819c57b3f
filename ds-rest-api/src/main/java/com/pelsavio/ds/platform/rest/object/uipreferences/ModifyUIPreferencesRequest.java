/*
 * JAXB root-element request that carries the list of UIPreference entries to modify; the setter
 * and the fluent overloads swap in a new list reference, with the fluent ones returning this.
 */
package com.pelsavio.ds.platform.rest.object.uipreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ModifyUIPreferencesRequest")
public class ModifyUIPreferencesRequest
{
	/**
	 * An empty initial list means a request built without preferences still has a non-null list.
	 */
	private List<UIPreference> uiPreferences = new ArrayList<UIPreference>();

    
	@XmlElement(required = true, name = "uiPreferences")
	public List<UIPreference> getUIPreferences() {
		return uiPreferences;
	}

	public void setUIPreferences(List<UIPreference> uiPreferences) {
		this.uiPreferences = uiPreferences;
	}
	
	
	/**
	 * Stores the caller's list itself, so later changes the caller makes to it show up in this
	 * request.
	 */
	public ModifyUIPreferencesRequest withUIPreferences(List<UIPreference> uiPreferences)
	{
		this.uiPreferences = uiPreferences;
		return this;
	}
	
    /**
     * The result is a fixed-size view of the passed array, so it cannot be grown afterwards.
     */
    public ModifyUIPreferencesRequest withUIPreferences(UIPreference... uiPreferences)
    {
        this.uiPreferences = Arrays.asList(uiPreferences);
		return this;
	}

}
