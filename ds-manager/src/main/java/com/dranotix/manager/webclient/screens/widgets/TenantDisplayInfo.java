/*
 * Holds per-tenant data for a tenant widget: a display name, a link flag and an optional sparkline
 * that renders to an image cache key. The constructor resolves the name once from the tenant
 * record. renderGraph must be called before getImageKey returns anything but null. The static
 * updateMinMax folds value arrays into a running minimum and maximum, the same pair of limits the
 * two-limit renderGraph accepts. The nested TopN class ranks entries by a long value, keeping at
 * most N distinct IDs in descending order along with their associated objects.
 */
package com.dranotix.manager.webclient.screens.widgets;

import com.dranotix.commoncore.images.GraphCache;
import com.dranotix.commoncore.images.SparkLine;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.Tenants;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.io.IOException;
import java.sql.SQLException;

public class TenantDisplayInfo {

    //*****************************************************************************
    // Member Variables
    //*****************************************************************************
    private Integer tenantID;
    /**
     * Either a resource string or the HTML-encoded tenant name, fixed at construction.
     */
    private String tenantName;
    /**
     * Cache key from GraphCache.render; null until renderGraph runs with a non-null graph.
     */
    private String imageKey;
    private SparkLine dataGraph;
    /**
     * Becomes true only for a tenant that exists and is not the primary one.
     */
    private boolean displayTenantLink = false;

    //*****************************************************************************
    // Constructor
    //*****************************************************************************
    protected TenantDisplayInfo(Integer tenantID, SparkLine dataGraph, ResourceManager rm) throws SQLException {
        this.tenantID = tenantID;

        // Stash the tenant name
        TenantInfo tenantInfo = Tenants.getTenantInfo(tenantID);

        // A null lookup result is treated as a deleted tenant, which gets the resource message and
        // no link.
        if (tenantInfo == null) {
            // If this tenant no longer exists then put up a nice message
            this.tenantName = rm.getString("all.widget.top5Tenants.deleteTenant");
        } else if (tenantInfo.isT0()) {
            // The primary tenant shows a localized name instead of its stored one and gets no
            // link.
            this.tenantName = rm.getString("all.tenant.primaryTenantName");
        } else {
            // Only the stored tenant name is HTML-encoded; the resource strings above are used as
            // they are.
            this.tenantName = EncodingUtilities.encodeHTML(tenantInfo.getTenantName());
            displayTenantLink = true;
        }

        this.dataGraph = dataGraph;
    }

    //*****************************************************************************
    // getTenantID
    //*****************************************************************************
    public Integer getTenantID() {
        return tenantID;
    }

    public String getTenantName() {
        return tenantName;
    }

    public String getImageKey() {
        return imageKey;
    }

    public boolean getDisplayTenantLink() {
        return displayTenantLink;
    }

    /**
     * Sets both limits on the graph before rendering, so graphs rendered with the same pair share
     * one scale. With a null graph nothing happens and imageKey keeps its value.
     */
    public void renderGraph(float minLimit, float maxLimit, ILimitedContext context) throws IOException, Exception {
        if (dataGraph != null) {
            dataGraph.setMinimumLimit(minLimit);
            dataGraph.setMaximumLimit(maxLimit);
            imageKey = GraphCache.render(dataGraph, context);
        }
    }

    /**
     * Renders with whatever limits the graph already holds.
     */
    public void renderGraph(ILimitedContext context) throws IOException, Exception {
        if (dataGraph != null) {
            imageKey = GraphCache.render(dataGraph, context);
        }
    }

    //*****************************************************************************
    // updateMinMax
    //*****************************************************************************
    // Updates min and max based on the values passed in as values.
    // minMax is a 2 element float array: the first element should be min and the second should be max when called.
    // When the method returns the elements of minMax contain the updated values.
    public static void updateMinMax(float[] minMax, float values[]) {
        // A null array leaves minMax untouched, and so does an empty one, since the loop never
        // runs.
        if (values == null) {
            return;
        }

        // minMax must have at least two elements. Example: minMax {2, 5} and values {1, 7, 3} end
        // as {1, 7}.
        float min = minMax[0];
        float max = minMax[1];

        for (int i = 0; i < values.length; i++) {
            float v = values[i];

            if (v < min) {
                min = v;
            }

            if (v > max) {
                max = v;
            }
        }

        minMax[0] = min;
        minMax[1] = max;
    }

    //*****************************************************************************
    // TopN
    //*****************************************************************************
    static class TopN<S, T> {

        /**
         * Capacity is fixed at construction. The three parallel arrays hold one entry per index,
         * and the first numInTopN slots are in use, sorted by descending value.
         */
        private int n;
        private int numInTopN;
        private Object[] topNIds;
        private Object[] topNObjects;
        private long[] topNValues;

        //*****************************************************************************
        // Constructor
        //*****************************************************************************
        public TopN(int topN) {
            n = topN;
            topNIds = new Object[topN];
            topNObjects = new Object[topN];
            topNValues = new long[topN];
        }

        //*****************************************************************************
        // add
        //*****************************************************************************
        public void add(S objectID, T objectToAdd, long objectValue) {
            // A full list rejects any value not above its smallest, which sits in the last slot.
            // This also covers an ID already present, whose stored value is at least that
            // smallest, so no update would happen anyway.
            if (numInTopN == n && objectValue <= topNValues[numInTopN - 1]) {
                return;

            }

            // Check if the object is currently in the topN list
            int existingPosition = findPositionOf(objectID);

            // If there is room to put this object in then use it no matter what
            if (numInTopN < n) {
                // If we matched a slot then possibly replace the value
                if (existingPosition >= 0) {
                    // If the value of the matched slot is less then update the slot
                    if (objectValue > topNValues[existingPosition]) {
                        // An ID already present keeps only its highest value; an equal or lower
                        // value changes nothing, not even the stored object.
                        topNObjects[existingPosition] = objectToAdd;
                        topNValues[existingPosition] = objectValue;
                        ensureSorted();
                    }
                } else {
                    // We found a new slot so use it
                    topNIds[numInTopN] = objectID;
                    topNObjects[numInTopN] = objectToAdd;
                    topNValues[numInTopN] = objectValue;
                    // The count grows only here and only while below n, so it never exceeds n.
                    numInTopN++;
                    ensureSorted();
                }
            } else {
                // The array is already at the limit so check whether the object is already present
                if (existingPosition >= 0) {
                    if (objectValue > topNValues[existingPosition]) {
                        topNObjects[existingPosition] = objectToAdd;
                        topNValues[existingPosition] = objectValue;
                        ensureSorted();
                    }
                } else {
                    if (objectValue > topNValues[numInTopN - 1]) {
                        // The smallest entry is evicted by overwriting the last slot. Example with
                        // n=3 and values [9,5,3]: adding a new ID at 7 gives [9,5,7], which
                        // ensureSorted turns into [9,7,5].
                        topNIds[numInTopN - 1] = objectID;
                        topNObjects[numInTopN - 1] = objectToAdd;
                        topNValues[numInTopN - 1] = objectValue;
                        ensureSorted();
                    }
                }
            }
        }

        //*****************************************************************************
        // ensureSorted
        //*****************************************************************************
        private void ensureSorted() {
            // One backward pass of adjacent swaps is enough, because each add changes a single
            // slot and only raises its value. That entry only moves toward the front, and the
            // entries behind it were already no larger.
            for (int j = numInTopN - 1; j > 0; j--) {
                if (topNValues[j] > topNValues[j - 1]) {
                    long valueTemp = topNValues[j - 1];
                    topNValues[j - 1] = topNValues[j];
                    topNValues[j] = valueTemp;

                    Object idTemp = topNIds[j - 1];
                    topNIds[j - 1] = topNIds[j];
                    topNIds[j] = idTemp;

                    Object objectTemp = topNObjects[j - 1];
                    topNObjects[j - 1] = topNObjects[j];
                    topNObjects[j] = objectTemp;
                }
            }
        }

        //*****************************************************************************
        // findPositionOf
        //*****************************************************************************
        private int findPositionOf(S objectID) {
            for (int i = 0; i < numInTopN; i++) {
                // Matches by equals on the stored IDs, so an ID equal to a stored one counts as
                // the same entry.
                if (topNIds[i].equals(objectID)) {
                    return i;
                }
            }
            return -1;
        }

        //*****************************************************************************
        // contains
        //*****************************************************************************
        public boolean contains(S objectID) {
            return findPositionOf(objectID) >= 0;
        }

        //*****************************************************************************
        // getNumInTopN
        //*****************************************************************************
        public int getNumInTopN() {
            return numInTopN;
        }

        //*****************************************************************************
        // getObjectId
        //*****************************************************************************
        public S getObjectId(int index) {
            // Only the upper bound is checked here; a negative index fails on the array access
            // instead.
            if (index >= numInTopN) {
                throw new IndexOutOfBoundsException();
            }
            return (S) topNIds[index];
        }

        //*****************************************************************************
        // getObject
        //*****************************************************************************
        public T getObject(int index) {
            if (index >= numInTopN) {
                throw new IndexOutOfBoundsException();
            }
            return (T) topNObjects[index];
        }

        //*****************************************************************************
        // getValue
        //*****************************************************************************
        public long getValue(int index) {
            if (index >= numInTopN) {
                throw new IndexOutOfBoundsException();
            }
            return topNValues[index];
        }

        //*****************************************************************************
        // getIds
        //*****************************************************************************
        public void getIds(S[] ids) {
            // Copies the IDs in ranked order into the caller's array, up to the smaller of the two
            // counts; slots past that are left untouched.
            System.arraycopy(topNIds, 0, ids, 0, Math.min(numInTopN, ids.length));
        }
    }
}
