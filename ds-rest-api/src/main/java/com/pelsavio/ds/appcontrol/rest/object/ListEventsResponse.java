/*
 * Returns a batch of Event objects under the root element ListEventsResponse, with a Long
 * lastEventID and a boolean moreEvents flag. Each can be set directly or through a with method
 * that returns this for chaining.
 */
package com.pelsavio.ds.appcontrol.rest.object;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListEventsResponse")
public class ListEventsResponse {
	/**
	 * Begins as an empty list rather than null; setEvents and withEvents store the given list
	 * itself.
	 */
	private List<Event> events = new ArrayList<Event>();
	private Long lastEventID;
	/**
	 * Defaults to false as a primitive; getMoreEvents carries no XmlElement annotation.
	 */
	private boolean moreEvents;

	@XmlElement(required = true)
	public Long getLastEventID() {
		return lastEventID;
	}

	public void setLastEventID(Long let) {
		this.lastEventID = let;
	}

	public ListEventsResponse withLastEventID(Long let) {
		this.lastEventID = let;
		return this;
	}

	@XmlElement(required = true)
	public List<Event> getEvents() {
		return events;
	}

	public void setEvents(List<Event> events) {
		this.events = events;
	}

	public ListEventsResponse withEvents(List<Event> events) {
		this.events = events;
		return this;
	}

	public boolean getMoreEvents() {
		return moreEvents;
	}

	public void setMoreEvents(boolean moreEvents) {
		this.moreEvents = moreEvents;
	}

	public ListEventsResponse withMoreEvents(boolean moreEvents) {
		this.moreEvents = moreEvents;
		return this;
	}
}
