/*
 * Names who receives a scheduled task's output: either a flag meaning all administrators and
 * contacts, or separate lists of administrator IDs and contact IDs. Each value has a getter, a
 * setter and a chaining with* method. The lists are stored and returned as the same objects that
 * were passed in.
 */
package com.pelsavio.ds.api.base.scheduledtask.objects;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(description = "Recipients of a scheduled task: all administrators and contacts, or the listed ones.")
@JsonRootName("Recipients")
public class Recipients {

	/**
	 * Boolean rather than boolean, so an absent flag stays null instead of reading as false.
	 */
	@ApiModelProperty(value = "If true, all administrators and contacts receive it.")
	private Boolean allAdministratorsAndContacts;

	@ApiModelProperty(value = "IDs of the administrators who receive it, when not all do.")
	private List<Integer> administratorIDs;

	@ApiModelProperty(value = "IDs of the contacts who receive it, when not all do.")
	private List<Integer> contactIDs;

	/**
	 * Named with an "is" prefix but returns the Boolean wrapper, so the result can be null.
	 */
	public Boolean isAllAdministratorsAndContacts() {
		return allAdministratorsAndContacts;
	}
	public void setAllAdministratorsAndContacts(Boolean allAdministratorsAndContacts) {
		this.allAdministratorsAndContacts = allAdministratorsAndContacts;
	}
	public Recipients withAllAdministratorsAndContacts(Boolean allAdministratorsAndContacts) {
		this.allAdministratorsAndContacts = allAdministratorsAndContacts;
		return this;
	}

	public List<Integer> getAdministratorIDs() {
		return administratorIDs;
	}
	public void setAdministratorIDs(List<Integer> administratorIDs) {
		this.administratorIDs = administratorIDs;
	}
	public Recipients withAdministratorIDs(List<Integer> administratorIDs) {
		this.administratorIDs = administratorIDs;
		return this;
	}

	public List<Integer> getContactIDs() {
		return contactIDs;
	}
	public void setContactIDs(List<Integer> contactIDs) {
		this.contactIDs = contactIDs;
	}
	public Recipients withContactIDs(List<Integer> contactIDs) {
		this.contactIDs = contactIDs;
		return this;
	}
}
