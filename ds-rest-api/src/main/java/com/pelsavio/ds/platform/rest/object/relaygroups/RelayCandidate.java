/*
 * Describes one relay candidate: numeric id, name, platform, version, policy text and a status.
 * Every property is a reference type, so each reads null until set. Setters and with methods write
 * the same fields, and the with methods return this for chaining. The status is a nested
 * RelayCandidateStatus that pairs a Status constant with a free-text value.
 */
package com.pelsavio.ds.platform.rest.object.relaygroups;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RelayCandidate {

	private Integer id;
	private String name;
	private String platform;
	private String version;
	private RelayCandidateStatus status;
	private String policy;

	/**
	 * Forces the element name to lowercase id. Without it, the bean property derived from getID
	 * would be named ID, because a name starting with two capitals keeps its case.
	 */
	@XmlElement(required = false, defaultValue = "", name = "id")
	public Integer getID() {
		return id;
	}

	public void setID(Integer id) {
		this.id = id;
	}

	public RelayCandidate withID(Integer id) {
		this.id = id;

		return this;
	}

	@XmlElement(required = false, defaultValue = "")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public RelayCandidate withName(String name) {
		this.name = name;

		return this;
	}

	@XmlElement(required = false, defaultValue = "")
	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public RelayCandidate withPlatform(String platform) {
		this.platform = platform;

		return this;
	}

	@XmlElement(required = false, defaultValue = "")
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public RelayCandidate withVersion(String version) {
		this.version = version;

		return this;
	}

	/**
	 * Marshals under the element name relayCandidateStatus rather than status.
	 */
	@XmlElement(required = false, defaultValue = "", name = "relayCandidateStatus")
	public RelayCandidateStatus getStatus() {
		return status;
	}

	public void setStatus(RelayCandidateStatus status) {
		this.status = status;
	}

	public RelayCandidate withStatus(RelayCandidateStatus status) {
		this.status = status;

		return this;
	}

	/**
	 * The XML text is the XmlEnumValue string, not the constant name: RED is written as critical.
	 * The int given to each constant is separate from the XML form and is reached only through
	 * getValue and forValue.
	 */
	@XmlEnum
	public static enum Status {

		@XmlEnumValue("none")
		GREY(0),
		@XmlEnumValue("critical")
		RED(1),
		@XmlEnumValue("warning")
		ORANGE(2),
		@XmlEnumValue("okay")
		GREEN(3),
		@XmlEnumValue("not-supported")
		NOT_SUPPORTED(4),
		@XmlEnumValue("blank")
		BLANK(5);

		private final int value;

		Status(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Scans all constants for a matching int. forValue(2) returns ORANGE, while forValue(6) or
		 * a negative number matches none and throws IllegalArgumentException whose message is the
		 * number.
		 */
		public static Status forValue(int value) {
			for (Status t : Status.values()) {
				if (t.value == value) {
					return t;
				}
			}
			throw new IllegalArgumentException(String.valueOf(value));
		}

	}

	/**
	 * Holds a Status and a free-text value that are set independently; nothing here derives one
	 * from the other or checks that they agree.
	 */
	@XmlRootElement
	public static class RelayCandidateStatus {

		private Status status;
		private String value;

		@XmlElement(required = false, defaultValue = "")
		public Status getStatus() {
			return status;
		}

		public void setStatus(Status status) {
			this.status = status;
		}

		public RelayCandidateStatus withStatus(Status status) {
			this.status = status;

			return this;
		}

		@XmlElement(required = false, defaultValue = "")
		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public RelayCandidateStatus withValue(String value) {
			this.value = value;

			return this;
		}

	}

	@XmlElement(required = false, defaultValue = "")
	public String getPolicy() {
		return policy;
	}

	public void setPolicy(String policy) {
		this.policy = policy;
	}

	public RelayCandidate withPolicy(String policy) {
		this.policy = policy;

		return this;
	}

}
