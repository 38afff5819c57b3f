/*
 * Collects StatefulConfigurationAssignment objects in the list inherited from APIArrayList and
 * exposes that list for JSON output.
 */
package com.pelsavio.ds.api.base.statefulconfiguration.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

/**
* set of {@linkplain StatefulConfigurationAssignment}
* 
* */
public class StatefulConfigurationAssignments extends 
	APIArrayList<StatefulConfigurationAssignment> {
	
	/**
	 * Passes the item to the inherited add and returns this, so several assignments can be chained
	 * onto one collection.
	 */
	public StatefulConfigurationAssignments withStatefulConfigurationAssignment(
		StatefulConfigurationAssignment statefulConfigurationAssignment) {
	
		add(statefulConfigurationAssignment);
		return this;
	}
	
	/**
	 * Returns the inherited objectList reference itself, not a copy, and Jackson writes it under
	 * the key statefulConfigurationAssignments.
	 */
	@JsonProperty("statefulConfigurationAssignments")
	public List<StatefulConfigurationAssignment> list() {
		return objectList;
	}
}
