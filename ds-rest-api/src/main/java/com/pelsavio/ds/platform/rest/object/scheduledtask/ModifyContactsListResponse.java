/*
 * Holds a list of Integer contacts under the XML root element ModifyContactsListResponse; the with
 * and add methods return this, so calls can be chained.
 */
package com.pelsavio.ds.platform.rest.object.scheduledtask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ModifyContactsListResponse")
public class ModifyContactsListResponse {
	/**
	 * Starts empty, so addContact works without a prior set.
	 */
	private List<Integer> contacts = new ArrayList<Integer>();

	@XmlElement(required = false)
	public List<Integer> getContacts() {
		return contacts;
	}

	/**
	 * Stores the list as given; after setContacts(null), addContact throws NullPointerException.
	 */
	public void setContacts(List<Integer> contacts) {
		this.contacts = contacts;
	}

	/**
	 * The given list is kept, not copied, so later changes to it by the caller show in this
	 * response.
	 */
	public ModifyContactsListResponse withContacts(List<Integer> contacts) {
		this.contacts = contacts;
		return this;
	}

	/**
	 * Copies into a modifiable list, so a later addContact works.
	 */
	public ModifyContactsListResponse withContacts(Integer... contacts) {
		this.contacts = new ArrayList<Integer>(Arrays.asList(contacts));
		return this;
	}

	public ModifyContactsListResponse addContact(Integer contact) {
		this.contacts.add(contact);
		return this;
	}
}
