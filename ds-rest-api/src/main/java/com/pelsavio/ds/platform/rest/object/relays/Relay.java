/*
 * Describes one relay for XML binding: identity, platform, group membership, health, progress of
 * an operation, online flag and version. Health and progress are each a small nested object
 * holding an enum, and both enums pair an XML name with an integer code that forValue maps back.
 * Every field is a boxed or reference type left null until set. Each setter and with method writes
 * the same field, and the with form returns this instance so calls chain.
 */
package com.pelsavio.ds.platform.rest.object.relays;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Relay {

	/**
	 * The XML form uses the XmlEnumValue names such as okay, not the constant names or the integer
	 * codes.
	 */
	@XmlEnum
	public static enum Status {

		@XmlEnumValue(value = "none") GREY(0),
		@XmlEnumValue(value = "critical") RED(1),
		@XmlEnumValue(value = "warning") ORANGE(2),
		@XmlEnumValue(value = "okay") GREEN(3),
		@XmlEnumValue(value = "not-supported") NOT_SUPPORTED(4),
		@XmlEnumValue(value = "blank") BLANK(5);

		/**
		 * Integer code per constant, separate from the XML name; getValue exposes it and forValue
		 * reverses it.
		 */
		private final int value;

		private Status(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
		
		/**
		 * Scans the constants in declaration order and returns the first whose code matches. For
		 * example, forValue(2) gives ORANGE, written as warning, while forValue(6) throws
		 * IllegalArgumentException whose message is 6.
		 */
		public static Status forValue(int value) {
			for (Status t : values()) {
				if (t.value == value) {
					return t;
				}
			}
			throw new IllegalArgumentException(String.valueOf(value));
		}

	}

	/**
	 * Failed outcomes take negative codes, so declaration order differs from numeric order:
	 * ENABLING_FAILED is -1 and DISABLING_FAILED is -2.
	 */
	@XmlEnum
	public static enum ProgressStatus {

		@XmlEnumValue(value = "neutral") NEUTRAL(0),
		@XmlEnumValue(value = "enabling-in-progress") ENABLING_IN_PROGRESS(1),
		@XmlEnumValue(value = "disabling-in-progress") DISABLING_IN_PROGRESS(2),
		@XmlEnumValue(value = "enabling-failed") ENABLING_FAILED(-1),
		@XmlEnumValue(value = "disabling-failed") DISABLING_FAILED(-2);

		private final int value;

		private ProgressStatus(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Same linear lookup as Status.forValue; forValue(-2) returns DISABLING_FAILED, and any
		 * code outside -2 to 2 throws IllegalArgumentException.
		 */
		public static ProgressStatus forValue(int value) {
			for (ProgressStatus t : values()) {
				if (t.value == value) {
					return t;
				}
			}
			throw new IllegalArgumentException(String.valueOf(value));
		}

	}
	
	/**
	 * Boxed so an unset ID stays null instead of 0.
	 */
	private Integer id;
	private String name;
	private String platform;
	private RelayStatus status;
	/**
	 * Kept apart from the relayGroupID inside operationStatus; nothing here keeps the two equal.
	 */
	private Integer relayGroupID;
	private String relayGroupName;
	private RelayOperationStatus operationStatus;
	/**
	 * Boxed, so it has three states: true, false, or null when never set.
	 */
	private Boolean online;
	private String version;
	
	@XmlElement(name = "id", required = false, defaultValue = "")
	public Integer getID() {
		return id;
	}

	public void setID(Integer id) {
		this.id = id;
	}

	public Relay withID(Integer id) {
		this.id = id;
		return this;
	}

	@XmlElement(name = "name", required = false, defaultValue = "")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Relay withName(String name) {
		this.name = name;
		return this;
	}

	@XmlElement(name = "platform", required = false, defaultValue = "")
	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public Relay withPlatform(String platform) {
		this.platform = platform;
		return this;
	}

	/**
	 * Bound as the element relayStatus, while the Java property is named status.
	 */
	@XmlElement(name = "relayStatus", required = false, defaultValue = "")
	public RelayStatus getStatus() {
		return status;
	}

	public void setStatus(RelayStatus status) {
		this.status = status;
	}

	public Relay withStatus(RelayStatus status) {
		this.status = status;
		return this;
	}

	/**
	 * Pairs a health enum with a free-text value; the two are set independently and not checked
	 * against each other.
	 */
	@XmlRootElement
	public static class RelayStatus {
		
		private Status status;
		private String value;
		
		@XmlElement(name = "status", required = false, defaultValue = "")
		public Status getStatus() {
			return status;
		}

		public void setStatus(Status status) {
			this.status = status;
		}

		public RelayStatus withStatus(Status status) {
			this.status = status;
			return this;
		}
		
		@XmlElement(name = "value", required = false, defaultValue = "")
		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public RelayStatus withValue(String value) {
			this.value = value;
			return this;
		}
		
	}

	@XmlElement(name = "relayGroupID", required = false, defaultValue = "")
	public Integer getRelayGroupID() {
		return relayGroupID;
	}

	public void setRelayGroupID(Integer relayGroupID) {
		this.relayGroupID = relayGroupID;
	}

	public Relay withRelayGroupID(Integer relayGroupID) {
		this.relayGroupID = relayGroupID;
		return this;
	}

	@XmlElement(name = "relayGroupName", required = false, defaultValue = "")
	public String getRelayGroupName() {
		return relayGroupName;
	}

	public void setRelayGroupName(String relayGroupName) {
		this.relayGroupName = relayGroupName;
	}

	public Relay withRelayGroupName(String relayGroupName) {
		this.relayGroupName = relayGroupName;
		return this;
	}

	@XmlElement(name = "operationStatus", required = false, defaultValue = "")
	public RelayOperationStatus getOperationStatus() {
		return operationStatus;
	}

	public void setOperationStatus(RelayOperationStatus operationStatus) {
		this.operationStatus = operationStatus;
	}

	public Relay withOperationStatus(RelayOperationStatus operationStatus) {
		this.operationStatus = operationStatus;
		return this;
	}

	/**
	 * Pairs a ProgressStatus with a relay group ID; either may be null.
	 */
	@XmlRootElement
	public static class RelayOperationStatus {

		private Integer relayGroupID;
		private ProgressStatus progressStatus;

		@XmlElement(name = "relayGroupID", required = false, defaultValue = "")
		public Integer getRelayGroupID() {
			return relayGroupID;
		}

		public void setRelayGroupID(Integer relayGroupID) {
			this.relayGroupID = relayGroupID;
		}

		public RelayOperationStatus withRelayGroupID(Integer relayGroupID) {
			this.relayGroupID = relayGroupID;
			return this;
		}

		@XmlElement(name = "progressStatus", required = false, defaultValue = "")
		public ProgressStatus getProgressStatus() {
			return progressStatus;
		}

		public void setProgressStatus(ProgressStatus progressStatus) {
			this.progressStatus = progressStatus;
		}

		public RelayOperationStatus withProgressStatus(ProgressStatus progressStatus) {
			this.progressStatus = progressStatus;
			return this;
		}

	}

	/**
	 * The only element here without an explicit name, so its XML name follows JAXB's default
	 * naming for this property.
	 */
	@XmlElement(required = false, defaultValue = "")
	public Boolean isOnline() {
		return online;
	}

	public void setOnline(Boolean online) {
		this.online = online;
	}

	public Relay withOnline(Boolean online) {
		this.online = online;
		return this;
	}

	@XmlElement(name = "version", required = false, defaultValue = "")
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Relay withVersion(String version) {
		this.version = version;
		return this;
	}

}
