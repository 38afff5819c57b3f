/*
 * Holds a list of Integer contacts under the XML root element ModifyContactsListRequest; the with
 * and add methods return this, so a request can be built in one chain.
 */
package com.pelsavio.ds.platform.rest.object.scheduledtask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ModifyContactsListRequest")
public class ModifyContactsListRequest {
	/**
	 * Starts empty, so addContact works without a prior set.
	 */
	private List<Integer> contacts = new ArrayList<Integer>();

	/**
	 * Returns the live list, so changes made through it change this request.
	 */
	@XmlElement(required = false)
	public List<Integer> getContacts() {
		return contacts;
	}

	public void setContacts(List<Integer> contacts) {
		this.contacts = contacts;
	}

	/**
	 * Keeps the caller's list itself, so a later addContact adds to that list and throws if it
	 * cannot be modified.
	 */
	public ModifyContactsListRequest withContacts(List<Integer> contacts) {
		this.contacts = contacts;
		return this;
	}

	/**
	 * Copies into a modifiable list, so a later addContact works.
	 */
	public ModifyContactsListRequest withContacts(Integer... contacts) {
		this.contacts = new ArrayList<Integer>(Arrays.asList(contacts));
		return this;
	}

	public ModifyContactsListRequest addContact(Integer contact) {
		this.contacts.add(contact);
		return this;
	}
}
