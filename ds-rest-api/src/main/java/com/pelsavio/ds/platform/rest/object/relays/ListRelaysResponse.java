/*
 * JAXB root element carrying a list of relays and a hasMore flag, built by chaining with methods
 * or by calling addRelay.
 */
package com.pelsavio.ds.platform.rest.object.relays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ListRelaysResponse {
	
	/**
	 * Starts as an empty ArrayList so addRelay works on a fresh instance.
	 */
	private List<Relay> relays = new ArrayList<Relay>();
	@XmlElement(name = "hasMore", required = true, defaultValue = "false")
	private Boolean more;

	@XmlElement(name = "relays", required = true)
	public List<Relay> getRelays() {
		return relays;
	}

	public void setRelays(List<Relay> relays) {
		this.relays = relays;
	}

	/**
	 * Keeps the given list itself, so later addRelay calls append to the caller's list; passing
	 * null makes addRelay throw NullPointerException.
	 */
	public ListRelaysResponse withRelays(List<Relay> relays) {
		this.relays = relays;
		return this;
	}

	public ListRelaysResponse withRelays(Relay... relays) {
		// Copied into a growable list so that addRelay still works after this call.
		this.relays = new ArrayList<Relay>(Arrays.asList(relays));
		return this;
	}

	public void addRelay(Relay relay) {
		relays.add(relay);
	}
	
	public Boolean hasMore() {
		return more;
	}

	public void setMore(Boolean more) {
		this.more = more;
	}
	
	public ListRelaysResponse withMore(Boolean more) {
		this.more = more;
		return this;
	}

}
