/*
 * Describes one application file seen in drift data, through name, install path, vendor, product,
 * versions, description, a count and an optional size. Equality and hashing use the count and the
 * seven string fields, but not fileSize. Natural ordering uses only the count.
 */
package com.pelsavio.ds.appcontrol.rest.object.drift;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ApplicationDetail implements Comparable<ApplicationDetail>{

    private String fileName;
    private String installPath;
    private String vendorName;
    private String productName;
    private String productVersion;
    private String fileVersion;
    private String fileDescription;
    /**
     * Primitive, so it reads 0 when never set, and both equals and hashCode include it.
     */
    private long count;

    /**
     * Boxed, so the size may be null when it is unknown. It is left out of equals and hashCode, so
     * two details that differ only in size count as equal.
     */
    private Long fileSize;

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    @XmlElement(required = true)
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @XmlElement(required = true)
    public String getInstallPath() {
        return installPath;
    }
    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    @XmlElement(required = true)
    public String getVendorName() {
        return vendorName;
    }
    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    @XmlElement(required = true)
    public String getProductName() {
        return productName;
    }
    public void setProductName(String productName) {
        this.productName = productName;
    }

    @XmlElement(required = true)
    public String getProductVersion() {
        return productVersion;
    }
    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    @XmlElement(required = true)
    public String getFileVersion() {
        return fileVersion;
    }
    public void setFileVersion(String fileVersion) {
        this.fileVersion = fileVersion;
    }

    @XmlElement(required = true)
    public String getFileDescription() {
        return fileDescription;
    }
    public void setFileDescription(String fileDescription) {
        this.fileDescription = fileDescription;
    }


    /**
     * Folds the same fields that equals compares, using the usual multiplier of 31, so equal
     * details always hash the same. A null string adds 0. The long count is reduced to an int by
     * XOR-ing its high and low 32 bits. For example, a count of 2^32+1 gives (2^32+1) ^ 1 = 2^32,
     * which casts to 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (count ^ (count >>> 32));
        result = prime * result
                + ((fileDescription == null) ? 0 : fileDescription.hashCode());
        result = prime * result
                + ((fileName == null) ? 0 : fileName.hashCode());
        result = prime * result
                + ((fileVersion == null) ? 0 : fileVersion.hashCode());
        result = prime * result
                + ((installPath == null) ? 0 : installPath.hashCode());
        result = prime * result
                + ((productName == null) ? 0 : productName.hashCode());
        result = prime * result
                + ((productVersion == null) ? 0 : productVersion.hashCode());
        result = prime * result
                + ((vendorName == null) ? 0 : vendorName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing exact classes means an instance of a subclass never equals an instance of this
        // class.
        if (getClass() != obj.getClass())
            return false;
        ApplicationDetail other = (ApplicationDetail) obj;
        // The primitive count is checked first, since it is the cheapest field to compare.
        if (count != other.count)
            return false;
        // Each string field is compared in a null-safe way: two nulls match, while one null and
        // one non-null do not.
        if (fileDescription == null) {
            if (other.fileDescription != null)
                return false;
        } else if (!fileDescription.equals(other.fileDescription))
            return false;
        if (fileName == null) {
            if (other.fileName != null)
                return false;
        } else if (!fileName.equals(other.fileName))
            return false;
        if (fileVersion == null) {
            if (other.fileVersion != null)
                return false;
        } else if (!fileVersion.equals(other.fileVersion))
            return false;
        if (installPath == null) {
            if (other.installPath != null)
                return false;
        } else if (!installPath.equals(other.installPath))
            return false;
        if (productName == null) {
            if (other.productName != null)
                return false;
        } else if (!productName.equals(other.productName))
            return false;
        if (productVersion == null) {
            if (other.productVersion != null)
                return false;
        } else if (!productVersion.equals(other.productVersion))
            return false;
        if (vendorName == null) {
            if (other.vendorName != null)
                return false;
        } else if (!vendorName.equals(other.vendorName))
            return false;
        return true;
    }

    /**
     * Sorts ascending by count alone. For example, a count of 3 against 7 gives a negative result.
     * This order does not agree with equals, so sorted sets or maps keyed on details treat any two
     * with the same count as duplicates. A null argument throws NullPointerException.
     */
    @Override
    public int compareTo(ApplicationDetail o) {
         return Long.valueOf(count).compareTo(Long.valueOf(o.getCount()));
    }

}
