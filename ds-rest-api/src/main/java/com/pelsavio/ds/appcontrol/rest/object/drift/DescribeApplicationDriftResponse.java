/*
 * Declares the application drift response, holding a page of DriftItemSummary entries, a total,
 * and a flag for when the count goes over a maximum. The constructors seed the list. The add
 * method appends to it and creates it if it is null. The total and the flag are set separately and
 * are not worked out from the list.
 */
package com.pelsavio.ds.appcontrol.rest.object.drift;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DescribeApplicationDriftResponse")
public class DescribeApplicationDriftResponse {

    /**
     * The total is set on its own and is not updated by add or setItems.
     */
    private int total;
    private boolean countOverMaximum;
    private List<DriftItemSummary> items;

    /**
     * Passes on an empty ArrayList, so a fresh response never returns null from getItems.
     */
    public DescribeApplicationDriftResponse(){
        this(new ArrayList<DriftItemSummary>());
    }

    public DescribeApplicationDriftResponse(List<DriftItemSummary> items){
        // Keeps the caller's list itself rather than a copy. A null list is allowed and is
        // replaced on the next add.
        this.items = items;
    }

    public DescribeApplicationDriftResponse(DriftItemSummary... items){
        // Copies the array into an ArrayList, because the list from Arrays.asList has a fixed size
        // and addAll on it would throw.
        this.items = new ArrayList<DriftItemSummary>(Arrays.asList(items));
    }

    public void add(DriftItemSummary... items){
        // Handles a list cleared through setItems(null) or passed as null to the constructor.
        if(null == this.items){
            this.items = new ArrayList<DriftItemSummary>();
        }
        // A fixed-size or read-only list passed in through the constructor or setter makes this
        // call throw UnsupportedOperationException.
        this.items.addAll(Arrays.asList(items));
    }

    @XmlElement(required = true)
    public List<DriftItemSummary> getItems() {
        return items;
    }

    public void setItems(List<DriftItemSummary> items) {
        this.items = items;
    }

    public DescribeApplicationDriftResponse withItems(List<DriftItemSummary> items) {
        this.items = items;
        return this;
    }

    @XmlElement(required = true)
    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
    public DescribeApplicationDriftResponse withTotal(int total) {
        this.total = total;
        return this;
    }

    @XmlElement(defaultValue = "false")
    public boolean getCountOverMaximum() {
        return countOverMaximum;
    }

    public void setCountOverMaximum(boolean countOverMaximum) {
        this.countOverMaximum = countOverMaximum;
    }

}
