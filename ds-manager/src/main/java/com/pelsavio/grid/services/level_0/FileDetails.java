/*
 * Adds five fields to FileInformation, each with a getter and a setter. Every field stays null
 * until its setter runs, and the setters do no checks.
 */
package com.pelsavio.grid.services.level_0;

/**
 * The file's information with its details: name, vendor, product, version and first seen time.
 */
public class FileDetails extends FileInformation {

    private static final long serialVersionUID = 1L;

    private String fileName;
    private String vendor;
    private String productName;
    private String version;
    /**
     * Calendar is mutable, and both getFirstSeen and setFirstSeen pass the same object by
     * reference, so changing a Calendar obtained from either one changes this record's first-seen
     * time.
     */
    private java.util.Calendar firstSeen;

    public FileDetails() {
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public java.util.Calendar getFirstSeen() {
        return firstSeen;
    }

    public void setFirstSeen(java.util.Calendar firstSeen) {
        this.firstSeen = firstSeen;
    }
}
