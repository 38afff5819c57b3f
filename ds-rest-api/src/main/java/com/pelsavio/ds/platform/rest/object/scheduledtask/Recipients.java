/*
 * Holds the recipients of a scheduled task as an XML-bound object: a nullable all-administrators
 * flag and two lists of integer IDs, one of administrators and one of contacts. Each list starts
 * empty and can be replaced by its setter or with-method, or grown by its add method; the with and
 * add methods return this so calls chain. The list getters report an empty list as null, so an
 * empty list is left out when the object is written as XML.
 */
package com.pelsavio.ds.platform.rest.object.scheduledtask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Recipients")
public class Recipients {
	private Boolean allAdministrators;
	/**
	 * Starts as an empty ArrayList so that addAdministratorID works on a new object; the setter
	 * and the List form of withAdministratorIDs store the given list itself, so later adds change
	 * the caller's list.
	 */
	private List<Integer> administratorIDs = new ArrayList<Integer>();
	private List<Integer> contactIDs = new ArrayList<Integer>();
	
	@XmlElement(required = false)
	public Boolean isAllAdministrators() {
		return allAdministrators;
	}
	
	public void setAllAdministrators(Boolean allAdministrators) {
		this.allAdministrators = allAdministrators;
	}
	
	public Recipients withAllAdministrators(Boolean allAdministrators) {
		this.allAdministrators = allAdministrators;
		return this;
	}
	
	@XmlElement(required = false)
	public List<Integer> getAdministratorIDs() {
		// With no IDs added this returns null rather than an empty list.
		if (administratorIDs.isEmpty()) {
			return null;
		}
		return administratorIDs;
	}
	
	public void setAdministratorIDs(List<Integer> administratorIDs) {
		this.administratorIDs = administratorIDs;
	}
	
	public Recipients withAdministratorIDs(List<Integer> administratorIDs) {
		this.administratorIDs = administratorIDs;
		return this;
	}
	
	/**
	 * Copies into a modifiable list, so a later addAdministratorID works.
	 */
	public Recipients withAdministratorIDs(Integer... administratorIDs) {
		this.administratorIDs = new ArrayList<Integer>(Arrays.asList(administratorIDs));
		return this;
	}
	
	public Recipients addAdministratorID(Integer administratorID) {
		administratorIDs.add(administratorID);
		return this;
	}
	
	@XmlElement(required = false)
	public List<Integer> getContactIDs() {
		if (contactIDs.isEmpty()) {
			return null;
		}
		return contactIDs;
	}
	
	public void setContactIDs(List<Integer> contactIDs) {
		this.contactIDs = contactIDs;
	}
	
	public Recipients withContactIDs(List<Integer> contactIDs) {
		this.contactIDs = contactIDs;
		return this;
	}
	
	/**
	 * Copies into a modifiable list, so a later addContactID works.
	 */
	public Recipients withContactIDs(Integer... contactIDs) {
		this.contactIDs = new ArrayList<Integer>(Arrays.asList(contactIDs));
		return this;
	}
	
	public Recipients addContactID(Integer contactID) {
		contactIDs.add(contactID);
		return this;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Recipients\n");
		builder.append("allAdministrators = ");
		builder.append(allAdministrators);
		builder.append("\n");
		builder.append("administratorIDs = ");
		// Appends the field rather than the getter, so an empty list prints as [] here while
		// getAdministratorIDs returns null.
		builder.append(administratorIDs);
		builder.append("\n");
		builder.append("contactIDs = ");
		builder.append(contactIDs);
		return builder.toString();
	}
}
