/*
 * Declares the computer drift response, holding a list of DriftItemSummary entries, a total, and a
 * flag for when the count goes over a maximum. The list is stored in driftItemSummaries but is
 * exposed through getItems. The constructors seed the list, and add appends to it. The total and
 * the flag are set separately.
 */
package com.pelsavio.ds.appcontrol.rest.object.drift;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DescribeComputerDriftResponse")
public class DescribeComputerDriftResponse {

    private int total;
    private boolean countOverMaximum;
    /**
     * The field name differs from the accessor names, which are getItems and setItems, and the XML
     * property follows the accessors.
     */
    private List<DriftItemSummary> driftItemSummaries;

    public DescribeComputerDriftResponse(){
        // Delegates with an empty ArrayList, so the list starts out non-null.
        this(new ArrayList<DriftItemSummary>());
    }

    public DescribeComputerDriftResponse(List<DriftItemSummary> items){
        // Stores the list passed in, not a copy, so later changes to it through either reference
        // are shared.
        this.driftItemSummaries = items;
    }

    public DescribeComputerDriftResponse(DriftItemSummary... items){
        // Copies into an ArrayList, because the list from Arrays.asList is fixed-size and would
        // reject addAll.
        this.driftItemSummaries = new ArrayList<DriftItemSummary>(Arrays.asList(items));
    }

    public void add(DriftItemSummary... items){
        // Recreates the list after a null was passed to the constructor or to setItems.
        if(null == this.driftItemSummaries){
            this.driftItemSummaries = new ArrayList<DriftItemSummary>();
        }
        // If the stored list is fixed-size or read-only, this call throws
        // UnsupportedOperationException.
        this.driftItemSummaries.addAll(Arrays.asList(items));
    }

    @XmlElement(required = true)
    public List<DriftItemSummary> getItems() {
        return driftItemSummaries;
    }

    public void setItems(List<DriftItemSummary> items) {
        this.driftItemSummaries = items;
    }

    public DescribeComputerDriftResponse withItems(List<DriftItemSummary> items) {
        this.driftItemSummaries = items;
        return this;
    }

    @XmlElement(required = true)
    public int getTotal() {
        return total;
    }

    /**
     * The total is not tied to the list size. Adding items leaves it unchanged.
     */
    public void setTotal(int total) {
        this.total = total;
    }

    public DescribeComputerDriftResponse withTotal(int total) {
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
