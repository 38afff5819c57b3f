package com.dranotix.persistence1;

/**
 * Exposes the following:
 *
 * #total number of cached PO objects accross all tenants
 * #Object type (using table name)
 * |-number of objects of the type
 * |-random sampling of the estimated object size
 * \-estimated memory usage
 */
public interface PersistentObjectCacheMXBean {

    /**
     * @return Number of tenants with any object cached data
     */
    public int getTenantCount();

    /**
     * @return  total number of PO-model cached objects
     */
     public long getObjectCount();

    /**
     * @return Number of object samples for this type (for averages)
     */
    public long getNumSamples();

    /**
     * @return Size of largest sample in bytes
     */
    public long getMaxSampleObjectSizeBytes();

    /**
     * @return Size of smallest sample in bytes
     */
    public long getMinSampleObjectSizeBytes();

    /**
     * @return Average size of samples in bytes
     */
    public long getAvgSampleObjectSizeBytes();

    /**
     * The estimate: (avgSampleObjectSizeBytes * objectCount) / bytesperMB
     * @return Estimated total memory used in MB
     */
    public long getEstimatedTotalSizeMBytes();

}
