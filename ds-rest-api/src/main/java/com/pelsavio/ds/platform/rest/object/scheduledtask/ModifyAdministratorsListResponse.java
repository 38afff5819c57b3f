package com.pelsavio.ds.platform.rest.object.scheduledtask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Response carrying a list of administrator IDs. The list starts empty, so the getter returns an
 * empty list, not null, unless null is set.
 */
@XmlRootElement(name = "ModifyAdministratorsListResponse")
public class ModifyAdministratorsListResponse
{
    // administrators
    private List<Integer> administrators = new ArrayList<Integer>();

    /**
     * Gets the administrators of the ModifyAdministratorsListResponse.
     */
    @XmlElement(required = false)
    public List<Integer> getAdministrators() {
        return this.administrators;
    }
    /**
     * Sets the administrators of the ModifyAdministratorsListResponse.
     */
    public void setAdministrators(List<Integer> administrators) {
        this.administrators = administrators;
    }
    /**
     * Sets the administrators of the ModifyAdministratorsListResponse.
     */
    public ModifyAdministratorsListResponse withAdministrators(List<Integer> administrators) {
        // This keeps the caller's list by reference; no copy is made.
        this.administrators = administrators;
        return this;
    }
    /**
     * Sets the administrators of the ModifyAdministratorsListResponse.
     */
    public ModifyAdministratorsListResponse withAdministrators(Integer... administrators) {
        // The array is copied into an ArrayList because Arrays.asList is fixed-size, and
        // addAdministrator would otherwise throw UnsupportedOperationException.
        this.administrators = new ArrayList<Integer>(Arrays.asList(administrators));
        return this;
    }
    /**
     * Adds a administrator to the administrators of the ModifyAdministratorsListResponse.
     */
    public ModifyAdministratorsListResponse addAdministrator(Integer administrator) {
        // This returns this for chaining. Duplicates are kept. It fails with NullPointerException
        // if the list was set to null.
        this.administrators.add(administrator);
        return this;
    }

}
