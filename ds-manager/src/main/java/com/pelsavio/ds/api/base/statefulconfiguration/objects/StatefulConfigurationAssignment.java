/*
 * Links one interface, given by its ID and interface type ID, to one stateful configuration by
 * that configuration's ID. The fields are nullable Integers, each with a getter, a setter and a
 * chainable with-method. No check ties the IDs to existing records.
 */
package com.pelsavio.ds.api.base.statefulconfiguration.objects;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * <b>Interface ID</b>: numeric<br> 
 * <b>Interface Type ID</b>: numeric<br> 
 * <b>Stateful Configuration ID</b>: numeric<br>
 * 
 */
@ApiModel(
	description = "Stateful configuration assignments to the interface."
)
@JsonRootName("statefulConfigurationAssignment")
public class StatefulConfigurationAssignment {
	/**
	 * Unlike the id in StatefulConfiguration, none of these fields is marked read-only, so Jackson
	 * takes all three from JSON input.
	 */
	@ApiModelProperty(
		value = "ID of interface."
	)
	private Integer interfaceID;
	@ApiModelProperty(
		value = "ID of interface type."
	)
	private Integer interfaceTypeID;
	/**
	 * Refers to a configuration by its ID value rather than holding a StatefulConfiguration
	 * object.
	 */
	@ApiModelProperty(
		value = "ID of stateful configuration."
	)
	private Integer statefulConfigurationID;
	
	public Integer getInterfaceID() {
		return interfaceID;
	}
	
	public void setInterfaceID(Integer interfaceID) {
		this.interfaceID = interfaceID;
	}
	
	/**
	 * Sets the field on this instance and returns it, so all three IDs can be set in one chain,
	 * e.g. withInterfaceID(3).withInterfaceTypeID(1).withStatefulConfigurationID(7).
	 */
	public StatefulConfigurationAssignment withInterfaceID(Integer interfaceID) {
		this.interfaceID = interfaceID;
		return this;
	}
	
	public Integer getInterfaceTypeID() {
		return interfaceTypeID;
	}
	
	public void setInterfaceTypeID(Integer interfaceTypeID) {
		this.interfaceTypeID = interfaceTypeID;
	}
	
	public StatefulConfigurationAssignment withInterfaceTypeID(
		Integer interfaceTypeID) {
	
		this.interfaceTypeID = interfaceTypeID;
		return this;
	}
	
	public Integer getStatefulConfigurationID() {
		return statefulConfigurationID;
	}
	
	public void setStatefulConfigurationID(Integer statefulConfigurationID) {
		this.statefulConfigurationID = statefulConfigurationID;
	}
	
	public StatefulConfigurationAssignment withStatefulConfigurationID(
		Integer statefulConfigurationID) {
	
		this.statefulConfigurationID = statefulConfigurationID;
		return this;
	}
}
