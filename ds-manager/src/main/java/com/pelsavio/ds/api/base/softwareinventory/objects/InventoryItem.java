/*
 * Holds one software inventory item as the API returns it: vendor and product details, version
 * strings, hashes, file name, path and size. SoftwareInventoryItemAPI fills it from a database row
 * through the with-methods. The Jackson and Swagger annotations shape its JSON and its
 * documentation. Every field has a getter, a void setter and a with-method that sets the same
 * field and returns this.
 */
package com.pelsavio.ds.api.base.softwareinventory.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonRootName("inventoryItem")
@ApiModel(description = "Software inventory item details.")
public class InventoryItem {
    /**
     * This is the only field that overrides its JSON name, so it appears as ID instead of
     * inventoryItemID.
     */
    @JsonProperty("ID")
    @ApiModelProperty(value = "ID of the inventory item. Searchable as ID.")
    private Long inventoryItemID;
    /**
     * No field is validated or defaulted, so any of these strings can be null or empty.
     */
    @ApiModelProperty(value = "Vendor name of the inventory item as reported by the package management system on the computer. Searchable as String.")
    private String vendorName;
    @ApiModelProperty(value = "Product name of the inventory item as reported by the package management system on the computer. Searchable as String.")
    private String productName;
    @ApiModelProperty(value = "Product version of the inventory item as reported by the package management system on the computer. Searchable as String.")
    private String productVersion;
    @ApiModelProperty(value = "File version of the inventory item as reported by the package management system on the computer. Searchable as String.")
    private String fileVersion;
    @ApiModelProperty(value = "File description of the inventory item as reported by the package management system on the computer. Searchable as String.")
    private String fileDescription;
    @ApiModelProperty(value = "File category of the inventory item as reported by the package management system on the computer. Searchable as String.")
    private String category;
    /**
     * The three hashes are separate strings, and nothing here checks their length, their letter
     * case, or whether they agree.
     */
    @ApiModelProperty(value = "SHA-256 hash of the inventory item. Searchable as String.")
    private String sha256;
    @ApiModelProperty(value = "SHA-1 hash of the inventory item. Searchable as String.")
    private String sha1;
    @ApiModelProperty(value = "MD5 hash of the inventory item. Searchable as String.")
    private String md5;
    /**
     * fileName and path are stored apart, and nothing here joins them or checks that path contains
     * fileName.
     */
    @ApiModelProperty(value = "File name of the inventory item. Searchable as String.")
    private String fileName;
    @ApiModelProperty(value = "File path of the inventory item. Searchable as String.")
    private String path;
    /**
     * Size is a boxed Long, so a missing size stays null rather than zero; it is the only numeric
     * search column the API registers.
     */
    @ApiModelProperty(value = "File size of the inventory item in bytes. Searchable as Numeric.")
    private Long size;

    public Long getInventoryItemID() {
        return inventoryItemID;
    }

    /**
     * Setters return void and cannot chain, so inline building uses the with-method form.
     */
    public void setInventoryItemID(Long inventoryItemID) {
        this.inventoryItemID = inventoryItemID;
    }

    /**
     * With-methods change this object and return it rather than a copy, so new
     * InventoryItem().withSize(5L).withPath(p) yields one object that holds both values.
     */
    public InventoryItem withInventoryItemID(Long inventoryItemID) {
        this.inventoryItemID = inventoryItemID;
        return this;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public InventoryItem withVendorName(String vendorName) {
        this.vendorName = vendorName;
        return this;
    }

    public String getProductName() {
        return productName;
    }

    /**
     * Setting a field twice keeps only the last value, and no history or change flag is kept.
     */
    public void setProductName(String productName) {
        this.productName = productName;
    }

    public InventoryItem withProductName(String productName) {
        this.productName = productName;
        return this;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public InventoryItem withProductVersion(String productVersion) {
        this.productVersion = productVersion;
        return this;
    }

    public String getFileVersion() {
        return fileVersion;
    }

    public void setFileVersion(String fileVersion) {
        this.fileVersion = fileVersion;
    }

    public InventoryItem withFileVersion(String fileVersion) {
        this.fileVersion = fileVersion;
        return this;
    }

    public String getFileDescription() {
        return fileDescription;
    }

    public void setFileDescription(String fileDescription) {
        this.fileDescription = fileDescription;
    }

    public InventoryItem withFileDescription(String fileDescription) {
        this.fileDescription = fileDescription;
        return this;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public InventoryItem withCategory(String category) {
        this.category = category;
        return this;
    }

    /**
     * Hash accessors spell the algorithm in capitals while the field is lower case, so callers use
     * getSHA256 rather than getSha256.
     */
    public String getSHA256() {
        return sha256;
    }

    public void setSHA256(String sha256) {
        this.sha256 = sha256;
    }

    public InventoryItem withSHA256(String sha256) {
        this.sha256 = sha256;
        return this;
    }

    public String getSHA1() {
        return sha1;
    }

    public void setSHA1(String sha1) {
        this.sha1 = sha1;
    }

    public InventoryItem withSHA1(String sha1) {
        this.sha1 = sha1;
        return this;
    }

    public String getMD5() {
        return md5;
    }

    public void setMD5(String md5) {
        this.md5 = md5;
    }

    /**
     * convert passes the row's getMd5 value here, which bridges the two spellings.
     */
    public InventoryItem withMD5(String md5) {
        this.md5 = md5;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public InventoryItem withFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public InventoryItem withPath(String path) {
        this.path = path;
        return this;
    }

    /**
     * Returns the byte count as stored, and null means no size was set.
     */
    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    /**
     * convert calls this with the row's getSize value, so the response carries the stored size
     * unchanged.
     */
    public InventoryItem withSize(Long size) {
        this.size = size;
        return this;
    }
}
