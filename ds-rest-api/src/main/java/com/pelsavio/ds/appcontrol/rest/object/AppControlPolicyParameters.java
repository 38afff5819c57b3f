/*
 * Carries an application control policy's settings as a JAXB-bound object: an on/off/inherit
 * activation state, a lockdown flag, a whitelist mode naming which ruleset source applies, and a
 * ruleset ID. Each property has a plain setter and a with-method that returns this, so values can
 * be chained. Every field starts as null because the constructor sets nothing; the defaultValue
 * attributes on the getters do not fill the fields in Java. toString prints all four properties.
 */
package com.pelsavio.ds.appcontrol.rest.object;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class builds the payload of DescribeApplicationPolicy API
 *
 */
@XmlRootElement(name = "AppControlPolicyParameters")
public class AppControlPolicyParameters {
	/**
	 * Maps each state between its XML string, its Java constant and an int code; the codes are not
	 * contiguous: ON is 0, OFF is 2, INHERIT is -1, and no constant has 1.
	 */
	@XmlEnum
	public enum ActivationState {  
		@XmlEnumValue("on") ON ("on", 0),
		@XmlEnumValue("off") OFF ("off", 2),
		@XmlEnumValue("inherit") INHERIT ("inherit", -1);
		
		private final String value;
		private final int intValue;
		
		ActivationState(String value, int intValue) {
            this.value = value;
            this.intValue = intValue;
        }
		
		public String getValue() {
            return value;
        }
		
		public int getIntValue() {
            return intValue;
        }
		
		/**
		 * Linear search comparing the XML string exactly, so case matters: "on" gives ON, while
		 * "On" throws IllegalArgumentException carrying the input. A null argument matches nothing
		 * and then fails in v.toString() with a NullPointerException.
		 */
		public static ActivationState fromValue(String v) {
            for (ActivationState c: ActivationState.values()) {
                if (c.value.equals(v)) {
                    return c;
                }
            }
            throw new IllegalArgumentException(v.toString());
        }
		
		/**
		 * Int counterpart of the string lookup: fromValue(2) gives OFF, fromValue(-1) gives
		 * INHERIT, and fromValue(1) throws IllegalArgumentException with message "1".
		 */
		public static ActivationState fromValue(int i) {
            for (ActivationState c: ActivationState.values()) {
                if (c.intValue == i) {
                    return c;
                }
            }
            throw new IllegalArgumentException(String.valueOf(i));
        }
		
	} 
	
	@XmlEnum
	public enum WhitelistMode {
		@XmlEnumValue("inherit")INHERIT, // Inherit from system
		@XmlEnumValue("local-inventory") LOCAL_INVENTORY, // Use local ruleset
		@XmlEnumValue("shared") SHARED // Use shared ruleset
	}
	
	private ActivationState state;
	private Boolean lockdown;
	private WhitelistMode whitelistMode;
	private Long rulesetID;
	
	public AppControlPolicyParameters() {
		// Default constructor
	}
	/**
	 * Starts with Object.toString (class name and hash), then appends the fields; enums print as
	 * constant names such as ON rather than their XML strings, and unset fields print as null.
	 */
	@Override
	public String toString() {
		return (new StringBuilder(super.toString()))
				.append("{").append("state=").append(this.state)
				.append(", ")
				.append("rulesetId=").append(this.rulesetID)
				.append(", ")
				.append("lockdown=").append(this.lockdown)
				.append(", ")
				.append("whitelistMode=").append(this.whitelistMode)
				.append("}")
				.toString();
	}

	@XmlElement(required = false, defaultValue = "inherit")
	public ActivationState getState() {
		return state;
	}

	public void setState(ActivationState state) {
		this.state = state;
	}

	public AppControlPolicyParameters withState(ActivationState state) {
		this.state = state;
		return this;
	}

	@XmlElement(required = false, defaultValue = "false")
	public Boolean getLockdown() {
		return lockdown;
	}

	public void setLockdown(Boolean lockdown) {
		this.lockdown = lockdown;
	}
	
	public AppControlPolicyParameters withLockdown(Boolean lockdown) {
		this.lockdown = lockdown;
		return this;
	}

	@XmlElement(required = false, defaultValue = "inherit")
	public WhitelistMode getWhitelistMode() {
		return whitelistMode;
	}

	public void setWhitelistMode(WhitelistMode whitelistMode) {
		this.whitelistMode = whitelistMode;
	}
	
	public AppControlPolicyParameters withWhitelistMode(WhitelistMode whitelistMode) {
		this.whitelistMode = whitelistMode;
		return this;
	}
	
	@XmlElement(required = false)
	public Long getRulesetID() {
		return rulesetID;
	}
	
	public void setRulesetID(Long rulesetID) {
		this.rulesetID = rulesetID;
	}
	
	public AppControlPolicyParameters withRulesetID( Long rulesetID) {
		this.rulesetID = rulesetID;
		return this;
	}
	
	

}
