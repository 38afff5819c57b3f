package com.pelsavio.ds.appcontrol.rest.object;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Find the information of a specific event.
 *
 */
@XmlRootElement(name = "DescribeEventResponse")
public class DescribeEventResponse {
	
	private Event event;
	
	public DescribeEventResponse() {
		// default constructor;
	}

	/**
	 * Return event object
	 * @return event object
	 */
	@XmlElement(required = true)
	public Event getEvent() {
		return event;
	}

	public void setEvent(Event event) {
		this.event = event;
	}
	
	/**
	 * Goes through setEvent, so any logic added to that setter also applies here.
	 */
	public DescribeEventResponse withEvent(Event event) {
		setEvent(event);
		return this;
	}

}
