/*
 * JAXB-mapped key/value pair that serves as the entry type in the preference request and response
 * lists; each field has a plain setter and a fluent with-method that returns this.
 */
package com.pelsavio.ds.platform.rest.object.uipreferences;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "uiPreference")
public class UIPreference
{
    /**
     * Both fields start null and can be set independently of each other.
     */
    private String key;
    private String value;

    @XmlElement(required = false, defaultValue = "")
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
    
    public UIPreference withKey(String key) {
    	this.key = key;
    	return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
    
    public UIPreference withValue(String value) {
    	this.value = value;
    	return this;
    }
}
