/*
 * Holds one inventory binary together with the identity of the computer it was found on, in one
 * flat mutable bean. The public constructor fills the four computer fields from a Host and the
 * file fields from an InventoryItem. createTime and modifyTime stay null until their setters are
 * called, for example with a value made by convertTime from agent epoch milliseconds. The
 * protected constructor leaves every field null, so that setters can fill the bean later.
 */
package com.pelsavio.ds.appcontrol.inventory;

import com.dranotix.manager.core.db.Host;
import com.pelsavio.ds.appcontrol.core.protocol.objects.InventoryItem;

import java.util.Date;

/**
 * One binary of a computer's inventory with the computer's identity copied in, the form in which
 * inventory items (AppControlInventoryItem.fromTransportObject) and software changes
 * (DenormalizedBinaryChangeInfo) are stored.
 */
public class DenormalizedBinaryInfo {

    private Integer computerId;
    private String computerName;
    private String externalId;
    private String cloudExternalId;
    private String scanUuid;
    private String sha256;
    private String sha1;
    private String md5;
    private Long size;
    private String fileName;
    /**
     * Holds the InventoryItem's path; only the field name differs.
     */
    private String installPath;
    private String vendorName;
    private String productName;
    private String productVersion;
    private String fileVersion;
    private String fileDescription;
    private String category;
    /**
     * Neither constructor sets these two times, and InventoryItem has no time fields to copy them
     * from.
     */
    private Date createTime;
    private Date modifyTime;

    /**
     * Every field stays null here. Because the constructor is protected, subclasses and classes in
     * this package can call it.
     */
    protected DenormalizedBinaryInfo() {
    }

    /**
     * The inventory item of the given host.
     */
    public DenormalizedBinaryInfo(Host host, InventoryItem item) {
        // The host is read first, so a null host throws NullPointerException before the item is
        // touched. A null item throws at the scan UUID step, after the four computer fields are
        // already set. All values go through the public setters, so a subclass that overrides one
        // sees it called before the subclass's own constructor body runs.
        setComputerId(host.getHostID());
        setComputerName(host.getName());
        setExternalId(host.getExternalID());
        setCloudExternalId(host.getCloudExternalID());
        // Item fields are copied as they are, with no trimming or validation. Empty hashes or a
        // null size pass straight through.
        setScanUuid(item.getScanUuid());
        setSha256(item.getSha256());
        setSha1(item.getSha1());
        setMd5(item.getMd5());
        setSize(item.getSize());
        setFileName(item.getFileName());
        setInstallPath(item.getPath());
        setVendorName(item.getVendorName());
        setProductName(item.getProductName());
        setProductVersion(item.getProductVersion());
        setFileVersion(item.getFileVersion());
        setFileDescription(item.getFileDescription());
        setCategory(item.getCategory());
    }

    /**
     * Agents report times in milliseconds since the epoch, as AppControlEventConverter reads
     * operationDate.
     */
    public static Date convertTime(long millisecondsSinceEpoch) {
        // This only wraps the count of milliseconds, with no time zone or unit conversion. So 0 is
        // the epoch itself, 86400000 is exactly one day after it, and negative values fall before
        // it.
        return new Date(millisecondsSinceEpoch);
    }

    public Integer getComputerId() {
        return computerId;
    }

    public void setComputerId(Integer computerId) {
        this.computerId = computerId;
    }

    public String getComputerName() {
        return computerName;
    }

    public void setComputerName(String computerName) {
        this.computerName = computerName;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getCloudExternalId() {
        return cloudExternalId;
    }

    public void setCloudExternalId(String cloudExternalId) {
        this.cloudExternalId = cloudExternalId;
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

    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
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

    /**
     * This returns the stored Date object itself, not a copy, so any change a caller makes to it
     * shows up in this bean.
     */
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
