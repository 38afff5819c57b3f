/*
 * Response listing computers with drift, each item carrying a host id, host name, display name and
 * count, plus a total and a flag for a count over a maximum. Unlike the application list, items
 * here are never merged or compared; they are stored as given. No constructor sets total, so it
 * stays 0 until setTotal or withTotal is called.
 */
package com.pelsavio.ds.appcontrol.rest.object.drift;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListComputerDriftResponse")
public class ListComputerDriftResponse {
    public ListComputerDriftResponse() {
    }

    /**
     * Keeps the caller's list itself rather than copying it.
     */
    public ListComputerDriftResponse(List<Item> items) {
        this.items = items;
    }

    /**
     * Copies into an ArrayList because Arrays.asList is fixed-size and add would fail on it.
     */
    public ListComputerDriftResponse(Item... items) {
        this.items = new java.util.ArrayList<>(java.util.Arrays.asList(items));
    }

    /**
     * Recreates the list if it was set to null, then appends the items in the order given.
     */
    public void add(Item... items) {
        if (this.items == null) {
            this.items = new java.util.ArrayList<>();
        }
        this.items.addAll(java.util.Arrays.asList(items));
    }

    /**
     * One computer row; the no-argument constructor lets JAXB build it during unmarshalling.
     */
    public static class Item {

        public Item() {
        }

        public Item(int hostID, String hostName, String displayName, long count) {
            this.hostID = hostID;
            this.hostName = hostName;
            this.displayName = displayName;
            this.count = count;
        }

        private int hostID;
        private String hostName;
        private String displayName;
        private long count;

        @XmlElement
        public int getHostID() {
            return hostID;
        }

        public void setHostID(int hostID) {
            this.hostID = hostID;
        }

        @XmlElement
        public String getHostName() {
            return hostName;
        }

        public void setHostName(String hostName) {
            this.hostName = hostName;
        }

        @XmlElement
        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        @XmlElement
        public long getCount() {
            return count;
        }

        public void setCount(long count) {
            this.count = count;
        }
    }

    @XmlElement(required = true)
    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    public ListComputerDriftResponse withItems(List<Item> items) {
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

    public ListComputerDriftResponse withTotal(int total) {
        this.total = total;
        return this;
    }

    /**
     * False by default, both as a field and as the declared element default.
     */
    @XmlElement(defaultValue = "false")
    public boolean getCountOverMaximum() {
        return countOverMaximum;
    }

    public void setCountOverMaximum(boolean countOverMaximum) {
        this.countOverMaximum = countOverMaximum;
    }

    private int total;
    private boolean countOverMaximum;
    /**
     * Starts empty, so getItems never returns null unless set to null.
     */
    private List<Item> items = new java.util.ArrayList<>();
}
