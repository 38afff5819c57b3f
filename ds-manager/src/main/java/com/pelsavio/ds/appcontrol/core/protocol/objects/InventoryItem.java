/*
 * A plain mutable bean with no logic: each getter returns the stored field and each setter stores
 * its argument unchanged, with no checks. DenormalizedBinaryInfo's public constructor copies every
 * field except inventoryItemId into its own, and renames path to installPath on the way.
 */
package com.pelsavio.ds.appcontrol.core.protocol.objects;

/**
 * One file of an agent's software inventory, as the agent sends it: a JSON object per line of the
 * inventory fetch reply (AppControlSessionUtilities.invokeInventoryFetch), read by Jackson under
 * these property names. inventoryItemId is the agent's own running number, used as the cursor of
 * the next fetch; scanUuid names the inventory scan (the manager's InventoryMetadataID).
 */
public class InventoryItem {

    /**
     * This is a primitive long, so it can never be null. An absent id reads as 0.
     */
    private long inventoryItemId;
    private String scanUuid;
    /**
     * The hash is kept exactly as given. HashRuleInfo.isValidHashRuleInfo counts a null or empty
     * SHA-256 as invalid, and FileRuleInfo.isValidFileRuleInfo does too because it calls it.
     */
    private String sha256;
    private String sha1;
    private String md5;
    /**
     * Unlike inventoryItemId, this is a boxed Long, so an unknown size stays null. Both rule
     * validators reject a null size and a size of 0 or less.
     */
    private Long size;
    private String fileName;
    /**
     * When DenormalizedBinaryInfo copies an item, this value is stored in its installPath field,
     * not in a field named path.
     */
    private String path;
    private String vendorName;
    private String productName;
    private String productVersion;
    private String fileVersion;
    private String fileDescription;
    private String category;

    public long getInventoryItemId() {
        return inventoryItemId;
    }

    public void setInventoryItemId(long inventoryItemId) {
        this.inventoryItemId = inventoryItemId;
    }

    public String getScanUuid() {
        return scanUuid;
    }

    public void setScanUuid(String scanUuid) {
        this.scanUuid = scanUuid;
    }

    public String getSha256() {
        return sha256;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getFileVersion() {
        return fileVersion;
    }

    public void setFileVersion(String fileVersion) {
        this.fileVersion = fileVersion;
    }

    public String getFileDescription() {
        return fileDescription;
    }

    public void setFileDescription(String fileDescription) {
        this.fileDescription = fileDescription;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
