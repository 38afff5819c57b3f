/*
 * Carries a state and two Long timestamps under the root element
 * DescribeTrustedUpdateModeResponse. Each field can be set by a plain setter or by a with method
 * that returns this, so calls can chain. All three getters are marked required in the mapping, but
 * the fields stay null until set.
 */
package com.pelsavio.ds.appcontrol.rest.object;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DescribeTrustedUpdateModeResponse")
public class DescribeTrustedUpdateModeResponse {
	private State state;
	private Long endTime;
	private Long startTime;

	@XmlElement(required = true)
	public Long getEndTime() {
		return endTime;
	}

	@XmlElement(required = true)
	public Long getStartTime() {
		return startTime;
	}

	public void setEndTime(Long value) {
		this.endTime = value;
	}

	public void setStartTime(Long value) {
		this.startTime = value;
	}

	@XmlElement(required = true)
	public State getState() {
		return state;
	}

	public void setState(State value) {
		this.state = value;
	}

	public DescribeTrustedUpdateModeResponse withState(State state) {
		this.state = state;
		return this;
	}

	public DescribeTrustedUpdateModeResponse withEndTime(Long endTime) {
		this.endTime = endTime;
		return this;
	}

	public DescribeTrustedUpdateModeResponse withStartTime(Long startTime) {
		this.startTime = startTime;
		return this;
	}

	/**
	 * Each constant marshals as the lowercase, hyphenated string in its XmlEnumValue, so
	 * START_REQUESTED appears in XML as start-requested.
	 */
	@XmlEnum
	public static enum State {
		@XmlEnumValue("unknown")
		UNKNOWN,

		@XmlEnumValue("off")
		OFF,

		@XmlEnumValue("start-requested")
		START_REQUESTED,

		@XmlEnumValue("on")
		ON,

		@XmlEnumValue("stop-requested")
		STOP_REQUESTED,

		@XmlEnumValue("reset-duration-requested")
		RESET_DURATION_REQUESTED;
	}
}
