/*
 * Collects StatefulConfiguration objects in the list inherited from APIArrayList, adding one per
 * chained withStatefulConfiguration call.
 */
package com.pelsavio.ds.api.base.statefulconfiguration.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

/**
* set of {@linkplain StatefulConfiguration}
* 
* */
public class StatefulConfigurations extends
	APIArrayList<StatefulConfiguration> {

	public StatefulConfigurations withStatefulConfiguration(
		StatefulConfiguration statefulConfiguration) {
	
		add(statefulConfiguration);
		return this;
	}
	
	/**
	 * Gives Jackson the inherited objectList itself under the key statefulConfigurations, so
	 * changes made through the returned list also change this object.
	 */
	@JsonProperty("statefulConfigurations")
	public List<StatefulConfiguration> list() {
		return objectList;
	}
}
