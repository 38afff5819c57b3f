/*
 * Histogram collects Bucket entries through add and carries a total that the caller sets
 * separately; nothing here sums the buckets into it, so the two values are independent. JAXB
 * writes and reads both through the annotated getters and setters.
 */
package com.pelsavio.ds.appcontrol.rest.object.drift;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Unreviewed drift counted per hour: one bucket per hour that has changes (its start, in
 * milliseconds since the epoch, and its count), in the order added, plus the total.
 */
@XmlRootElement(name = "histogram")
public class Histogram {

    /**
     * Starts as an empty list, but setBuckets may replace it with null; add then creates a new
     * list, while getBuckets returns that null until add runs.
     */
    private List<Bucket> buckets = new ArrayList<Bucket>();
    private Long total;

    public void add(long time, long count) {
        if (buckets == null) {
            buckets = new ArrayList<Bucket>();
        }
        // Appends without sorting or merging, so two calls with the same time give two buckets.
        buckets.add(new Bucket(time, count));
    }

    @XmlElement(required = true)
    public List<Bucket> getBuckets() {
        return buckets;
    }

    public void setBuckets(List<Bucket> buckets) {
        this.buckets = buckets;
    }

    @XmlElement(required = true)
    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    public Histogram withTotal(Long total) {
        this.total = total;
        return this;
    }

    /**
     * Static and with a no-argument constructor, so JAXB can create a bucket on unmarshalling
     * without an enclosing Histogram.
     */
    public static class Bucket {
        private long time;
        private long count;

        public Bucket() {
        }

        public Bucket(long time, long count) {
            this.time = time;
            this.count = count;
        }

        @XmlElement(required = true)
        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        @XmlElement(required = true)
        public long getCount() {
            return count;
        }

        public void setCount(long count) {
            this.count = count;
        }
    }
}
