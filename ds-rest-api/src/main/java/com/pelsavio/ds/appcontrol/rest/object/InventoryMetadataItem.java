/*
 * Reports one host's inventory run under the root element inventoryMetadata: the host, an
 * inventory ID, a state, start and completion dates as strings, and an admin name. Each property
 * has a getter with its mapping, a setter and a chaining with method. The nested State enum links
 * each XML string to an int code and a done flag. Its two fromValue methods look up a constant by
 * either key.
 */
package com.pelsavio.ds.appcontrol.rest.object;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "inventoryMetadata")
public class InventoryMetadataItem {
	/**
	 * A primitive int, so an unset host ID reads as 0 rather than null, unlike the boxed
	 * inventoryID.
	 */
	private int hostID;
	private String hostName;
	private Long inventoryID;
	private State state;
	/**
	 * The dates are kept as plain strings, with no parsing or format check.
	 */
	private String startDate;
	private String completedDate;
	private String adminName;

	@XmlElement(required = true)
	public int getHostID() {
		return hostID;
	}

	public void setHostID(int hostID) {
		this.hostID = hostID;
	}

	public InventoryMetadataItem withHostID(int hostID) {
		this.hostID = hostID;
		return this;
	}

	@XmlElement(required = true)
	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public InventoryMetadataItem withHostName(String hostName) {
		this.hostName = hostName;
		return this;
	}

	@XmlElement(required = true)
	public Long getInventoryID() {
		return inventoryID;
	}

	public void setInventoryID(Long inventoryID) {
		this.inventoryID = inventoryID;
	}

	public InventoryMetadataItem withInventoryID(Long inventoryID) {
		this.inventoryID = inventoryID;
		return this;
	}

	@XmlElement(required = true)
	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public InventoryMetadataItem withState(State state) {
		this.state = state;
		return this;
	}

	@XmlElement(required = false, defaultValue = "")
	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public InventoryMetadataItem withStartDate(String startDate) {
		this.startDate = startDate;
		return this;
	}

	@XmlElement(required = false, defaultValue = "")
	public String getCompletedDate() {
		return completedDate;
	}

	public void setCompletedDate(String completedDate) {
		this.completedDate = completedDate;
	}

	public InventoryMetadataItem withCompletedDate(String completedDate) {
		this.completedDate = completedDate;
		return this;
	}

	@XmlElement(required = true)
	public String getAdminName() {
		return adminName;
	}

	public void setAdminName(String adminName) {
		this.adminName = adminName;
	}

	public InventoryMetadataItem withAdminName(String adminName) {
		this.adminName = adminName;
		return this;
	}

	/**
	 * The codes are not contiguous: 0, 1, 2, 4 and 6. The done flag is true for UNKNOWN, COMPLETE
	 * and FAILED and false for BUILDING and REQUESTED_USER. Each value string matches the
	 * constant's XmlEnumValue.
	 */
	@XmlEnum
	public enum State {
		@XmlEnumValue("unknown")
		UNKNOWN("unknown", 0, true),

		@XmlEnumValue("building")
		BUILDING("building", 1, false),

		@XmlEnumValue("complete")
		COMPLETE("complete", 2, true),

		@XmlEnumValue("failed")
		FAILED("failed", 4, true),

		@XmlEnumValue("requested-user")
		REQUESTED_USER("requested-user", 6, false);

		private final String	value;
		private final int		intValue;
		private final boolean	done;

		State(String val, int intValue, boolean done) {
			this.value = val;
			this.intValue = intValue;
			this.done = done;
		}

		public String getValue() {
			return value;
		}

		public int getIntValue() {
			return intValue;
		}

		public boolean isDone() {
			return done;
		}

		/**
		 * Does a linear, case-sensitive search on the string. An unmatched string, such as
		 * Complete with a capital C, throws IllegalArgumentException with that string as its
		 * message.
		 */
		public static State fromValue(String val) {
			for (State c : State.values()) {
				if (c.value.equals(val)) {
					return c;
				}
			}
			throw new IllegalArgumentException(val.toString());
		}

		/**
		 * Looks up by int code: fromValue(4) gives FAILED, while a gap such as 3 or any code above
		 * 6 throws IllegalArgumentException.
		 */
		public static State fromValue(int intValue) {
			for (State c : State.values()) {
				if (c.intValue == intValue) {
					return c;
				}
			}
			throw new IllegalArgumentException(String.valueOf(intValue));
		}
	}
}
