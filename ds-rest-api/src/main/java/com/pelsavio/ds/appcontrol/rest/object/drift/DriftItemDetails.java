/*
 * JAXB-bound record of one drift item, filled with plain setters and read through its getters when
 * the response is marshalled. Object-typed fields such as the hashes and names are left out of the
 * XML when null, while the three primitive time fields are always written.
 */
package com.pelsavio.ds.appcontrol.rest.object.drift;

import com.pelsavio.ds.platform.rest.object.host.HostTransport;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Details of one drift item: the host, the file and its hashes, who or what made the change, and
 * an optional ruleset. Every element except ruleset is marked required.
 */
@XmlRootElement(name = "DriftItemDetails")
public class DriftItemDetails {
    /**
     * The host is marshalled as a nested element using HostTransport's own bindings.
     */
    private HostTransport host;
    private String vendorName;
    private String productName;
    private String productVersion;
    private String fileVersion;
    private String fileDescription;
    private String sha1;
    private String sha256;
    private String md5;
    private String fileName;
    private String installPath;
    /**
     * Boxed, so a missing size stays null rather than 0. changeEventTime is primitive and reads 0
     * when unset.
     */
    private Long fileSize;
    /**
     * createTime and modifyTime are primitive like changeEventTime, so an unset time still appears
     * in the XML as 0 and cannot be told apart from a real zero.
     */
    private long changeEventTime;
    private long createTime;
    private long modifyTime;
    private String changeByUser;
    private String changeByUserID;
    private String changeByProcess;
    /**
     * The process ID is a String here, so it is passed through as text with no numeric check.
     */
    private String changeByProcessID;
    private RulesetSummaryInfo ruleset;

    /**
     * required = true only shapes the generated schema; a null host is still omitted when
     * marshalling rather than rejected.
     */
    @XmlElement(required = true)
    public HostTransport getHost() {
        return host;
    }

    public void setHost(HostTransport host) {
        this.host = host;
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

    /**
     * A boxed Long, unlike the primitive time fields, so callers must check for null before
     * unboxing.
     */
    @XmlElement(required = true)
    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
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

    @XmlElement(required = true)
    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    @XmlElement(required = true)
    public String getSha256() {
        return sha256;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    @XmlElement(required = true)
    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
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
    public long getChangeEventTime() {
        return changeEventTime;
    }

    public void setChangeEventTime(long changeEventTime) {
        this.changeEventTime = changeEventTime;
    }

    @XmlElement(required = true)
    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    @XmlElement(required = true)
    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * The user name and user ID are independent fields, and nothing here keeps them consistent;
     * the same holds for the process name and process ID.
     */
    @XmlElement(required = true)
    public String getChangeByUser() {
        return changeByUser;
    }

    public void setChangeByUser(String changeByUser) {
        this.changeByUser = changeByUser;
    }

    @XmlElement(required = true)
    public String getChangeByUserID() {
        return changeByUserID;
    }

    public void setChangeByUserID(String changeByUserID) {
        this.changeByUserID = changeByUserID;
    }

    @XmlElement(required = true)
    public String getChangeByProcess() {
        return changeByProcess;
    }

    public void setChangeByProcess(String changeByProcess) {
        this.changeByProcess = changeByProcess;
    }

    @XmlElement(required = true)
    public String getChangeByProcessID() {
        return changeByProcessID;
    }

    public void setChangeByProcessID(String changeByProcessID) {
        this.changeByProcessID = changeByProcessID;
    }

    /**
     * The only optional element here. A null ruleset is left out of the XML.
     */
    @XmlElement(required = false, defaultValue = "")
    public RulesetSummaryInfo getRuleset() {
        return ruleset;
    }

    /**
     * Passing null removes the ruleset from the output; there is no fluent variant, so details are
     * built with separate setter calls.
     */
    public void setRuleset(RulesetSummaryInfo ruleset) {
        this.ruleset = ruleset;
    }

    /**
     * Summary of the ruleset. JAXB binds it through its public getters and setters.
     */
    public static class RulesetSummaryInfo {

        /**
         * id is primitive, so a summary whose ID was never set reports 0; shared likewise defaults
         * to false.
         */
        private long id;
        private String name;
        private boolean shared;

        /**
         * The bound property name comes from this getID and setID pair, so renaming them changes
         * the element name.
         */
        public long getID() {
            return id;
        }

        public void setID(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Uses the get prefix on a boolean, which JavaBeans accepts as the read method.
         */
        public boolean getShared() {
            return shared;
        }

        /**
         * The get-style reader and this setter must both stay public for JAXB's default
         * public-member access to bind shared as a read-write property.
         */
        public void setShared(boolean shared) {
            this.shared = shared;
        }
    }

}
