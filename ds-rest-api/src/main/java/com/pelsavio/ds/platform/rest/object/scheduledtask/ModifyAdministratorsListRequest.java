package com.pelsavio.ds.platform.rest.object.scheduledtask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Request carrying a list of administrator IDs. The list starts empty, and duplicates and order
 * are kept as added.
 */
@XmlRootElement(name = "ModifyAdministratorsListRequest")
public class ModifyAdministratorsListRequest
{
    // administrators
    private List<Integer> administrators = new ArrayList<Integer>();

    /**
     * Gets the administrators of the ModifyAdministratorsListRequest.
     */
    @XmlElement(required = false)
    public List<Integer> getAdministrators() {
        return this.administrators;
    }
    /**
     * Sets the administrators of the ModifyAdministratorsListRequest.
     */
    public void setAdministrators(List<Integer> administrators) {
        this.administrators = administrators;
    }
    /**
     * Sets the administrators of the ModifyAdministratorsListRequest.
     */
    public ModifyAdministratorsListRequest withAdministrators(List<Integer> administrators) {
        // This keeps the caller's list, not a copy, so later changes on either side are shared.
        this.administrators = administrators;
        return this;
    }
    /**
     * Sets the administrators of the ModifyAdministratorsListRequest.
     */
    public ModifyAdministratorsListRequest withAdministrators(Integer... administrators) {
        // The array is copied into a growable ArrayList. The fixed-size view from Arrays.asList
        // would reject addAdministrator.
        this.administrators = new ArrayList<Integer>(Arrays.asList(administrators));
        return this;
    }
    /**
     * Adds a administrator to the administrators of the ModifyAdministratorsListRequest.
     */
    public ModifyAdministratorsListRequest addAdministrator(Integer administrator) {
        // This returns this, unlike addScheduledTask, so adds can be chained. It throws
        // NullPointerException after the list is set to null.
        this.administrators.add(administrator);
        return this;
    }

}
