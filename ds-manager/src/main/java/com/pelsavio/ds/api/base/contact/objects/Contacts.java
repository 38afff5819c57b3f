package com.pelsavio.ds.api.base.contact.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

/**
 * Contacts.
 *
 */
public class Contacts extends APIArrayList<Contact> {

    /**
     * Appends to this list and returns the same instance for chaining. The contact is passed to
     * add as given, null included.
     */
    public Contacts withContact(Contact contact) {
        add(contact);
        return this;
    }

    /**
     * JsonProperty for resource list.
     *
     * @return list a list of API Contact Resources
     */
    @JsonProperty("contacts")
    public List<Contact> list() {
        // Serialized under the "contacts" key. It returns the inherited objectList field itself,
        // so changing the returned list changes this object.
        return objectList;
    }
}
