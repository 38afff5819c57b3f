/*
 * Holds Administrator objects that are serialized under the key administrators; withAdministrator
 * appends one and returns the same list for chaining.
 */
package com.pelsavio.ds.api.base.administrator.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

public class Administrators extends APIArrayList<Administrator> {
	public Administrators withAdministrator(Administrator administrator) {
		add(administrator);
		return this;
	}
	
	@JsonProperty("administrators")
	public List<Administrator> list() {
		return this.objectList;
	}
}
