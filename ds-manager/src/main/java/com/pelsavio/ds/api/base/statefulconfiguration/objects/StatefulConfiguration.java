/*
 * Holds one stateful configuration as a mutable data object that Jackson maps to and from JSON and
 * Swagger describes for the API documentation. Each setting has a plain getter, a setter and a
 * with-method that sets the same field and returns this, so calls can be chained while building
 * one instance. All fields are wrapper types, so an unset value stays null rather than false or 0.
 * Nothing here checks ranges or consistency between fields.
 */
package com.pelsavio.ds.api.base.statefulconfiguration.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
* <b>Id</b>: numeric, read-only<br> 
* <b>Name</b>: string, read-write<br> 
* <b>Description</b>: string, read-write<br> 
* <b>Deny fragmented packets</b>: boolean, read-write<br> 
* <b>Deny packets containing CWR or ECE</b>: boolean, read-write<br> 
* <b>TCP stateful inspection enabled</b>: boolean, read-write<br> 
* <b>TCP stateful logging enabled</b>: boolean, read-write<br> 
* <b>UDP stateful inspection enabled</b>: boolean, read-write<br> 
* <b>UDP stateful log enabled</b>: boolean, read-write<br> 
* <b>ICMP stateful inspection enabled</b>: boolean, read-write<br> 
* <b>ICMP stateful log enabled</b>: boolean, read-write<br> 
* <b>Maximum incoming connections</b>: numeric, read-write<br> 
* <b>Maximum outgoing connections</b>: numeric, read-write<br> 
* <b>Maximum half open connections</b>: numeric, read-write<br>
 * 
 */
@ApiModel(
	description = "Stateful configurations of the interface."
)
@JsonRootName("statefulConfiguration")
public class StatefulConfiguration {
	/**
	 * Named "ID" in JSON and marked READ_ONLY, so Jackson writes it out but ignores it when
	 * reading a request body. It stays null until setID or withID sets it from Java.
	 */
	@JsonProperty(value = "ID", access = JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(
		value = "ID of the stateful configuration. Searchable as ID.",
		accessMode = ApiModelProperty.AccessMode.READ_ONLY
	)
	private Integer id;
	/**
	 * Stored as given, with no check here for null, empty or duplicate names.
	 */
	@ApiModelProperty(
		value = "Name of the stateful configuration. Searchable as String."
	)
	private String name;
	@ApiModelProperty(
		value = "Description of the stateful configuration. Searchable as String."
	)
	private String description;
	/**
	 * The three-state Boolean lets null mean the setting was not given, which differs from an
	 * explicit false; the same holds for the other Boolean flags below.
	 */
	@ApiModelProperty(
		value = "Controls if fragmented packets are denied. Set to true to deny fragmented packets. Searchable as Boolean."
	)
	private Boolean denyFragmentedPacketsEnabled;
	@ApiModelProperty(
			value = "Controls if TCP CWR, ECE flags are denied. Set to true to enable CWR or ECE flags. Searchable as Boolean."
		)
	private Boolean denyPacketsContainingCwrOrEceEnabled;
	@ApiModelProperty(
			value = "Controls if TCP stateful inspection is on. Set to true if TCP stateful inspection is enabled. Searchable as Boolean."
		)
	private Boolean tcpStatefulInspectionEnabled;
	@ApiModelProperty(
		value = "Controls if TCP stateful logging is on. Set to true if TCP full logging is enabled. Searchable as Boolean."
	)
	private Boolean tcpStatefulLoggingEnabled;
	@ApiModelProperty(
			value = "Controls if UDP stateful inspection is on. Set to true if UDP stateful inspection is enabled. Searchable as Boolean."
		)
	private Boolean udpStatefulInspectionEnabled;
	@ApiModelProperty(
			value = "Controls if UDP stateful logging is on. Set to true if UDP stateful logging is enabled. Searchable as Boolean."
		)
	private Boolean udpStatefulLoggingEnabled;
	@ApiModelProperty(
			value = "Controls if ICMP stateful inspection is on. Set to true if ICMP stateful inspection is enabled. Searchable as Boolean."
		)
	private Boolean icmpStatefulInspectionEnabled;
	@ApiModelProperty(
		value = "Controls if ICMP stateful logging is on. Set to true if ICMP full logging is enabled. Searchable as Boolean."
	)
	private Boolean icmpStatefulLoggingEnabled;
	/**
	 * No bounds are enforced here, so zero, negative or null values are stored as given; the same
	 * holds for the two limits below.
	 */
	@ApiModelProperty(
		value = "Maximum allowed incoming connections. Searchable as Numeric."
	)
	private Integer maxIncomingConnections;
	@ApiModelProperty(
		value = "Maximum allowed outgoing connections. Searchable as Numeric."
	)
	private Integer maxOutgoingConnections;
	@ApiModelProperty(
		value = "Maximum allowed half open connections. Searchable as Numeric."
	)
	private Integer maxHalfOpenConnections;
	
	/**
	 * Returns null if the id was never set, for example on an object read from JSON input, because
	 * Jackson skips the read-only id on input.
	 */
	public Integer getID() {
		return id;
	}
	
	/**
	 * Java callers can set the id here even though JSON input cannot.
	 */
	public void setID(Integer id) {
		this.id = id;
	}
	
	/**
	 * Sets the id on this same instance and returns it rather than a copy, so new
	 * StatefulConfiguration().withID(5).withName("web") leaves one object with id 5 and name
	 * "web".
	 */
	public StatefulConfiguration withID(Integer id) {
		this.id = id;
		return this;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public StatefulConfiguration withName(String name) {
		this.name = name;
		return this;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public StatefulConfiguration withDescription(String description) {
		this.description = description;
		return this;
	}
	
	/**
	 * Returns the wrapper value as stored, so a caller that unboxes it straight into a boolean, as
	 * in if (c.isDenyFragmentedPacketsEnabled()), throws NullPointerException when the flag was
	 * never set.
	 */
	public Boolean isDenyFragmentedPacketsEnabled() {
		return denyFragmentedPacketsEnabled;
	}
	
	public void setDenyFragmentedPacketsEnabled(
		Boolean denyFragmentedPacketsEnabled) {
	
		this.denyFragmentedPacketsEnabled = denyFragmentedPacketsEnabled;
	}
	
	/**
	 * Returns this for chaining; passing null clears the flag back to unset.
	 */
	public StatefulConfiguration withDenyFragmentedPacketsEnabled(
		Boolean denyFragmentedPacketsEnabled) {
	
		this.denyFragmentedPacketsEnabled = denyFragmentedPacketsEnabled;
		return this;
	}

	public Boolean isDenyPacketsContainingCwrOrEceEnabled() {
		return denyPacketsContainingCwrOrEceEnabled;
	}

	public void setDenyPacketsContainingCwrOrEceEnabled(
			Boolean denyPacketsContainingCwrOrEceEnabled) {
		this.denyPacketsContainingCwrOrEceEnabled = denyPacketsContainingCwrOrEceEnabled;
	}
	
	public StatefulConfiguration withDenyPacketsContainingCwrOrEceEnabled(
			Boolean denyPacketsContainingCwrOrEceEnabled) {
		
		this.denyPacketsContainingCwrOrEceEnabled = denyPacketsContainingCwrOrEceEnabled;
		return this;
	}
	
	public Boolean isTCPStatefulInspectionEnabled() {
		return tcpStatefulInspectionEnabled;
	}
	
	/**
	 * Replaces the stored flag outright; calling it with null makes isTCPStatefulInspectionEnabled
	 * return null again.
	 */
	public void setTCPStatefulInspectionEnabled(
		Boolean tcpStatefulInspectionEnabled) {
	
		this.tcpStatefulInspectionEnabled = tcpStatefulInspectionEnabled;
	}
	
	public StatefulConfiguration withTCPStatefulInspectionEnabled(
		Boolean tcpStatefulInspectionEnabled) {
	
		this.tcpStatefulInspectionEnabled = tcpStatefulInspectionEnabled;
		return this;
	}
	
	public Boolean isTCPStatefulLoggingEnabled() {
		return tcpStatefulLoggingEnabled;
	}
	
	public void setTCPStatefulLoggingEnabled(Boolean tcpStatefulLoggingEnabled) {
		this.tcpStatefulLoggingEnabled = tcpStatefulLoggingEnabled;
	}
	
	public StatefulConfiguration withTCPStatefulLoggingEnabled(
		Boolean tcpStatefulLoggingEnabled) {
	
		this.tcpStatefulLoggingEnabled = tcpStatefulLoggingEnabled;
		return this;
	}
	
	public Boolean isUDPStatefulInspectionEnabled() {
		return udpStatefulInspectionEnabled;
	}
	
	public void setUDPStatefulInspectionEnabled(
		Boolean udpStatefulInspectionEnabled) {
	
		this.udpStatefulInspectionEnabled = udpStatefulInspectionEnabled;
	}
	
	public StatefulConfiguration withUDPStatefulInspectionEnabled(
		Boolean udpStatefulInspectionEnabled) {
	
		this.udpStatefulInspectionEnabled = udpStatefulInspectionEnabled;
		return this;
	}
	
	public Boolean isUDPStatefulLoggingEnabled() {
		return udpStatefulLoggingEnabled;
	}
	
	public void setUDPStatefulLoggingEnabled(Boolean udpStatefulLoggingEnabled) {
		this.udpStatefulLoggingEnabled = udpStatefulLoggingEnabled;
	}
	
	public StatefulConfiguration withUDPStatefulLoggingEnabled(
		Boolean udpStatefulLoggingEnabled) {
	
		this.udpStatefulLoggingEnabled = udpStatefulLoggingEnabled;
		return this;
	}
	
	public Boolean isICMPStatefulInspectionEnabled() {
		return icmpStatefulInspectionEnabled;
	}
	
	public void setICMPStatefulInspectionEnabled(
		Boolean icmpStatefulInspectionEnabled) {
	
		this.icmpStatefulInspectionEnabled = icmpStatefulInspectionEnabled;
	}
	
	public StatefulConfiguration withICMPStatefulInspectionEnabled(
		Boolean icmpStatefulInspectionEnabled) {
	
		this.icmpStatefulInspectionEnabled = icmpStatefulInspectionEnabled;
		return this;
	}
	
	public Boolean isICMPStatefulLoggingEnabled() {
		return icmpStatefulLoggingEnabled;
	}
	
	public void setICMPStatefulLoggingEnabled(
		Boolean icmpStatefulLoggingEnabled) {
	
		this.icmpStatefulLoggingEnabled = icmpStatefulLoggingEnabled;
	}
	
	/**
	 * Returns this after setting the field, so both ICMP flags can be set in one chain, e.g.
	 * withICMPStatefulInspectionEnabled(true).withICMPStatefulLoggingEnabled(false).
	 */
	public StatefulConfiguration withICMPStatefulLoggingEnabled(
		Boolean icmpStatefulLoggingEnabled) {
	
		this.icmpStatefulLoggingEnabled = icmpStatefulLoggingEnabled;
		return this;
	}
	
	public Integer getMaxIncomingConnections() {
		return maxIncomingConnections;
	}
	
	/**
	 * Overwrites the previous limit with no range check, so setMaxIncomingConnections(-1) stores
	 * -1 and setMaxIncomingConnections(null) returns the field to unset.
	 */
	public void setMaxIncomingConnections(Integer maxIncomingConnections) {
		this.maxIncomingConnections = maxIncomingConnections;
	}
	
	public StatefulConfiguration withMaxIncomingConnections(
		Integer maxIncomingConnections) {
	
		this.maxIncomingConnections = maxIncomingConnections;
		return this;
	}
	
	public Integer getMaxOutgoingConnections() {
		return maxOutgoingConnections;
	}
	
	public void setMaxOutgoingConnections(Integer maxOutgoingConnections) {
		this.maxOutgoingConnections = maxOutgoingConnections;
	}
	
	public StatefulConfiguration withMaxOutgoingConnections(
		Integer maxOutgoingConnections) {
	
		this.maxOutgoingConnections = maxOutgoingConnections;
		return this;
	}
	
	public Integer getMaxHalfOpenConnections() {
		return maxHalfOpenConnections;
	}
	
	public void setMaxHalfOpenConnections(Integer maxHalfOpenConnections) {
		this.maxHalfOpenConnections = maxHalfOpenConnections;
	}
	
	/**
	 * Like the other with-methods, it changes this instance and returns it, so a builder chain can
	 * end here and pass the result on directly.
	 */
	public StatefulConfiguration withMaxHalfOpenConnections(
		Integer maxHalfOpenConnections) {
	
		this.maxHalfOpenConnections = maxHalfOpenConnections;
		return this;
	}
}
