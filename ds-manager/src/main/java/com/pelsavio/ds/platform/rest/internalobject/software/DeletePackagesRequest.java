/*
 * Wraps a list of integer IDs in a WebServiceRequest subclass, bound as a JAXB root element.
 */
package com.pelsavio.ds.platform.rest.internalobject.software;

import com.pelsavio.ds.platform.rest.object.WebServiceRequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The IDs of the software packages to delete.
 */
@XmlRootElement(name = "deletePackagesRequest")
public class DeletePackagesRequest extends WebServiceRequest {

    /**
     * Starts empty, but setIds accepts null, and getIds hands back the stored list itself.
     */
    private List<Integer> ids = new ArrayList<Integer>();

    public List<Integer> getIds() {
        return ids;
    }

    public void setIds(List<Integer> ids) {
        this.ids = ids;
    }
}
