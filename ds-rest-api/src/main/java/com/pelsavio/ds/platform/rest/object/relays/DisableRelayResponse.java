/*
 * JAXB root element reporting whether a relay could be disabled, with an optional message. Both
 * values are bound through their getters and are set either by a setter or by the chaining with
 * methods.
 */
package com.pelsavio.ds.platform.rest.object.relays;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DisableRelayResponse {
	
	/**
	 * Boxed, so it stays null rather than false until a setter or withIsAbleToDisableRelay is
	 * called.
	 */
	private Boolean isAbleToDisableRelay;
	private String message;
	
	@XmlElement(name = "isAbleToDisableRelay", required = false, defaultValue = "false")
	public Boolean getIsAbleToDisableRelay() {
		return isAbleToDisableRelay;
	}
	
	public void setIsAbleToDisableRelay(Boolean isAbleToDisableRelay) {
		this.isAbleToDisableRelay = isAbleToDisableRelay;
	}
	
	public DisableRelayResponse withIsAbleToDisableRelay(Boolean isAbleToDisableRelay) {
		this.isAbleToDisableRelay = isAbleToDisableRelay;
		return this;
	}
	
	@XmlElement(name = "message", required = false, defaultValue = "")
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public DisableRelayResponse withMessage(String message) {
		this.message = message;
		return this;
	}
	
	
}
