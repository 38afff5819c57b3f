/*
 * Response listing application drift items, each a sha256 with a set of file names and a count,
 * plus a total and a flag for a count over a maximum. Items can be supplied as a list, as varargs
 * copied into a new ArrayList, or appended with add. Item.addFileName merges another file name
 * into an existing item and sums its count. Items compare by count, so sorting a list of them
 * orders it by ascending count.
 */
package com.pelsavio.ds.appcontrol.rest.object.drift;

import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListApplicationDriftResponse")
public class ListApplicationDriftResponse {
    public ListApplicationDriftResponse() {
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show in this response.
     */
    public ListApplicationDriftResponse(int total, List<Item> items) {
        this.total = total;
        this.items = items;
    }

    /**
     * Copies the array into an ArrayList because Arrays.asList is fixed-size, and add would fail
     * on it.
     */
    public ListApplicationDriftResponse(int total, Item ... items) {
        this.total = total;
        this.items = new java.util.ArrayList<>(java.util.Arrays.asList(items));
    }

    /**
     * Recreates the list when setItems or withItems left it null, then appends in the order given.
     */
    public void add(Item ... items) {
        if (this.items == null) {
            this.items = new java.util.ArrayList<>();
        }
        this.items.addAll(java.util.Arrays.asList(items));
    }

    public static class Item implements Comparable<Item> {

        public Item() {
        }

        public Item(String sha256, Set<String> fileNames, long count) {
            this.sha256 = sha256;
            this.fileNames = fileNames;
            this.count = count;
        }

        private String sha256;
        private Set<String> fileNames;
        private long count;

        @XmlElement
        public String getSha256() {
            return sha256;
        }

        public void setSha256(String sha256) {
            this.sha256 = sha256;
        }

        @XmlElement
        public Set<String> getFileNames() {
            return fileNames;
        }

        public void setFileNames(Set<String> fileNames) {
            this.fileNames = fileNames;
        }

        @XmlElement
        public long getCount() {
            return count;
        }

        public void setCount(long count) {
            this.count = count;
        }

        /**
         * An insertion-ordered set keeps names in the order added and stores a repeated name once,
         * yet still adds its count. For example, adding a name with 2 and then again with 3 leaves
         * one name and a count of 5.
         */
        public void addFileName(String fileName, long count) {
            if (fileNames == null) {
                fileNames = new java.util.LinkedHashSet<>();
            }
            fileNames.add(fileName);
            this.count += count;
        }

        /**
         * Ascending by count: counts 4 and 9 give a negative result. Equal counts compare as 0
         * whatever the sha256.
         */
        @Override
        public int compareTo(Item that) {
            return java.lang.Long.valueOf(this.count).compareTo(that.getCount());
        }
    }

    @XmlElement(required = true)
    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    public ListApplicationDriftResponse withItems(List<Item> items) {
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

    public ListApplicationDriftResponse withTotal(int total) {
        this.total = total;
        return this;
    }

    /**
     * Both the field default and the declared element default are false.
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
     * Starts empty, so getItems returns a list on a default-constructed response until it is set
     * to null.
     */
    private List<Item> items = new java.util.ArrayList<>();
}
