/*
 * A data holder for one software change found on a computer. It records the change and computer
 * IDs, vendor, product and file details, three hashes, location, size, discovery time, and the
 * user and process behind the change. Java code fills an instance through setters or chained with*
 * calls, and Jackson then writes it out as JSON, while the Swagger annotations document each
 * property and its search type. There is no logic beyond field access and no validation. Every
 * field is a boxed type or a String, so each one starts as null.
 */
package com.pelsavio.ds.api.base.softwarechange.objects;

import static com.fasterxml.jackson.annotation.JsonProperty.Access.READ_ONLY;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiModelProperty.AccessMode;

/**
 * Every field is READ_ONLY for Jackson, so values in an incoming JSON body are ignored on
 * deserialization. The setters and with* methods only fill instances from Java code.
 */
@JsonRootName("softwareChange")
@ApiModel(description = "Software change details.")
public class SoftwareChange {

    /**
     * The JSON name is "ID", not "id". Renaming it changes the wire format and what clients search
     * on.
     */
    @JsonProperty(access=READ_ONLY, value = "ID")
    @ApiModelProperty(value = "ID of software change. Searchable as Numeric.", accessMode = AccessMode.READ_ONLY)
    private Long id;

    /**
     * Computer and group IDs are Integer while the change ID is Long. Keep these types in step
     * with the API model.
     */
    @JsonProperty(access=READ_ONLY)
    @ApiModelProperty(value = "ID of the computer on which the software change was found. Searchable as Numeric.", accessMode = AccessMode.READ_ONLY)
    private Integer computerID;

    /**
     * Like computerID, this is a boxed Integer, so null is a valid value and simply means the
     * group is unknown or was not set.
     */
    @JsonProperty(access=READ_ONLY)
    @ApiModelProperty(value = "ID of the computer group where the software change was found. Searchable as Numeric.", accessMode = AccessMode.READ_ONLY)
    private Integer computerGroupID;

    /**
     * The "Searchable as" text in each ApiModelProperty only documents the search type for API
     * readers, and nothing in this class enforces it.
     */
    @JsonProperty(access=READ_ONLY)
    @ApiModelProperty(value = "Vendor name associated with the changed software. Searchable as String.", accessMode = AccessMode.READ_ONLY)
    private String vendorName;

    @JsonProperty(access=READ_ONLY)
    @ApiModelProperty(value = "Product name associated with the changed software. Searchable as String.", accessMode = AccessMode.READ_ONLY)
    private String productName;

    /**
     * Product and file versions are kept as free text, so under string ordering "10.0" sorts
     * before "9.0".
     */
    @JsonProperty(access=READ_ONLY)
    @ApiModelProperty(value = "Product version associated with the changed software. Searchable as String.", accessMode = AccessMode.READ_ONLY)
    private String productVersion;

    /**
     * fileVersion is independent of productVersion, and nothing here keeps the two consistent.
     */
    @JsonProperty(access=READ_ONLY)
    @ApiModelProperty(value = "File version associated with the changed software. Searchable as String.", accessMode = AccessMode.READ_ONLY)
    private String fileVersion;

    @JsonProperty(access=READ_ONLY)
    @ApiModelProperty(value = "File description associated with the changed software. Searchable as String.", accessMode = AccessMode.READ_ONLY)
    private String fileDescription;

    /**
     * The hashes are stored exactly as given. This class neither computes nor checks them, and any
     * of the three can be null while the others are set.
     */
    @JsonProperty(access=READ_ONLY)
    @ApiModelProperty(value = "SHA1 hash calculated from the changed software. Searchable as String.", accessMode = AccessMode.READ_ONLY)
    private String sha1;

    @JsonProperty(access=READ_ONLY)
    @ApiModelProperty(value = "SHA256 hash calculated from the changed software. Searchable as String.", accessMode = AccessMode.READ_ONLY)
    private String sha256;

    @JsonProperty(access=READ_ONLY)
    @ApiModelProperty(value = "MD5 hash calculated from the changed software. Searchable as String.", accessMode = AccessMode.READ_ONLY)
    private String md5;

    /**
     * fileName and installPath are separate values, and this class never joins them into one path.
     */
    @JsonProperty(access=READ_ONLY)
    @ApiModelProperty(value = "File name of the changed software. Searchable as String.", accessMode = AccessMode.READ_ONLY)
    private String fileName;

    @JsonProperty(access=READ_ONLY)
    @ApiModelProperty(value = "Path on which the software change was found. Searchable as String.", accessMode = AccessMode.READ_ONLY)
    private String installPath;

    /**
     * A Long holds sizes past Integer.MAX_VALUE (2147483647), for example 3000000000 bytes for a 3
     * GB file.
     */
    @JsonProperty(access=READ_ONLY)
    @ApiModelProperty(value = "File size of the changed software in bytes. Searchable as Numeric.", accessMode = AccessMode.READ_ONLY)
    private Long fileSize;

    /**
     * Holds milliseconds since epoch, for example 1000 is one second after the epoch. It is not
     * seconds and not a formatted date.
     */
    @JsonProperty(access=READ_ONLY)
    @ApiModelProperty(value = "Time the software change was discovered, in milliseconds since epoch. Searchable as Date.", accessMode = AccessMode.READ_ONLY)
    private Long changeEventTime;

    /**
     * The username and changeByUserID are set separately, and nothing here checks that they refer
     * to the same user.
     */
    @JsonProperty(access=READ_ONLY)
    @ApiModelProperty(value = "Username of the user that introduced the software change. Searchable as String.", accessMode = AccessMode.READ_ONLY)
    private String changeByUser;

    /**
     * The user ID is a String, not a number, so it is searched as a String.
     */
    @JsonProperty(access=READ_ONLY)
    @ApiModelProperty(value = "User ID of the user that introduced the software change. Searchable as String.", accessMode = AccessMode.READ_ONLY)
    private String changeByUserID;

    /**
     * The process name is stored apart from changeByProcessID, in the same way as the user fields.
     */
    @JsonProperty(access=READ_ONLY)
    @ApiModelProperty(value = "Name of the process that introduced the software change. Searchable as String.", accessMode = AccessMode.READ_ONLY)
    private String changeByProcess;

    /**
     * The process ID is also a String, not a number.
     */
    @JsonProperty(access=READ_ONLY)
    @ApiModelProperty(value = "Process ID of the process that introduced the software change. Searchable as String.", accessMode = AccessMode.READ_ONLY)
    private String changeByProcessID;

    /**
     * Each field has a void set* for bean-style binding and a with* that returns this for
     * chaining. Add both when adding a field.
     */
    public Long getID() { return this.id; }
    public void setID(Long id) { this.id = id; }
    /**
     * A with* method changes this same instance and returns it, not a copy. So new
     * SoftwareChange().withID(5L).withComputerID(7) gives one object with both fields set.
     */
    public SoftwareChange withID(Long id) { this.id = id; return this; }
    public Integer getComputerID() { return this.computerID; }
    /**
     * Passing null clears the field, since the parameter is the boxed Integer.
     */
    public void setComputerID(Integer computerID) { this.computerID = computerID; }
    public SoftwareChange withComputerID(Integer computerID) { this.computerID = computerID; return this; }
    public Integer getComputerGroupID() { return this.computerGroupID; }
    public void setComputerGroupID(Integer computerGroupID) { this.computerGroupID = computerGroupID; }
    public SoftwareChange withComputerGroupID(Integer computerGroupID) { this.computerGroupID = computerGroupID; return this; }
    public String getVendorName() { return this.vendorName; }
    public void setVendorName(String vendorName) { this.vendorName = vendorName; }
    public SoftwareChange withVendorName(String vendorName) { this.vendorName = vendorName; return this; }
    public String getProductName() { return this.productName; }
    public void setProductName(String productName) { this.productName = productName; }
    public SoftwareChange withProductName(String productName) { this.productName = productName; return this; }
    public String getProductVersion() { return this.productVersion; }
    public void setProductVersion(String productVersion) { this.productVersion = productVersion; }
    public SoftwareChange withProductVersion(String productVersion) { this.productVersion = productVersion; return this; }
    /**
     * Because the parameter is Long, an int argument does not compile, as Java will not widen and
     * then box. Write 3000000000L or 100L, not 100.
     */
    public Long getFileSize() { return this.fileSize; }
    public void setFileSize(Long fileSize) { this.fileSize = fileSize; }
    public SoftwareChange withFileSize(Long fileSize) { this.fileSize = fileSize; return this; }
    public String getFileVersion() { return this.fileVersion; }
    public void setFileVersion(String fileVersion) { this.fileVersion = fileVersion; }
    public SoftwareChange withFileVersion(String fileVersion) { this.fileVersion = fileVersion; return this; }
    public String getFileDescription() { return this.fileDescription; }
    public void setFileDescription(String fileDescription) { this.fileDescription = fileDescription; }
    public SoftwareChange withFileDescription(String fileDescription) { this.fileDescription = fileDescription; return this; }
    /**
     * The value comes back unchanged with no case normalization, so "ABC" and "abc" count as
     * different hashes.
     */
    public String getSha1() { return this.sha1; }
    public void setSha1(String sha1) { this.sha1 = sha1; }
    public SoftwareChange withSha1(String sha1) { this.sha1 = sha1; return this; }
    public String getSha256() { return this.sha256; }
    public void setSha256(String sha256) { this.sha256 = sha256; }
    public SoftwareChange withSha256(String sha256) { this.sha256 = sha256; return this; }
    public String getMd5() { return this.md5; }
    public void setMd5(String md5) { this.md5 = md5; }
    public SoftwareChange withMd5(String md5) { this.md5 = md5; return this; }
    public String getFileName() { return this.fileName; }
    /**
     * The name is stored as given, and whether it includes a path is up to the caller.
     */
    public void setFileName(String fileName) { this.fileName = fileName; }
    public SoftwareChange withFileName(String fileName) { this.fileName = fileName; return this; }
    public String getInstallPath() { return this.installPath; }
    public void setInstallPath(String installPath) { this.installPath = installPath; }
    /**
     * Like the other with* methods, this lets the caller keep chaining on the same object.
     */
    public SoftwareChange withInstallPath(String installPath) { this.installPath = installPath; return this; }
    /**
     * Like the other getters, this returns the boxed value, or null when changeEventTime was
     * never set.
     */
    public Long getChangeEventTime() { return this.changeEventTime; }
    /**
     * Callers converting from java.time.Instant should use toEpochMilli(), not getEpochSecond().
     * For example, 1.5 seconds after the epoch must be stored as 1500, not 1.
     */
    public void setChangeEventTime(Long changeEventTime) { this.changeEventTime = changeEventTime; }
    /**
     * A null argument leaves the time unset, so the getter returns null and not zero.
     */
    public SoftwareChange withChangeEventTime(Long changeEventTime) { this.changeEventTime = changeEventTime; return this; }
    public String getChangeByUser() { return this.changeByUser; }
    public void setChangeByUser(String changeByUser) { this.changeByUser = changeByUser; }
    public SoftwareChange withChangeByUser(String changeByUser) { this.changeByUser = changeByUser; return this; }
    public String getChangeByUserID() { return this.changeByUserID; }
    /**
     * No format is enforced, so any String, including an empty one, is kept as given.
     */
    public void setChangeByUserID(String changeByUserID) { this.changeByUserID = changeByUserID; }
    public SoftwareChange withChangeByUserID(String changeByUserID) { this.changeByUserID = changeByUserID; return this; }
    public String getChangeByProcess() { return this.changeByProcess; }
    /**
     * Setting the process name does not touch changeByProcessID, and each must be set on its own.
     */
    public void setChangeByProcess(String changeByProcess) { this.changeByProcess = changeByProcess; }
    public SoftwareChange withChangeByProcess(String changeByProcess) { this.changeByProcess = changeByProcess; return this; }
    public String getChangeByProcessID() { return this.changeByProcessID; }
    /**
     * Taking a String means a numeric process ID must be converted by the caller, for example
     * String.valueOf(4321), before it is stored.
     */
    public void setChangeByProcessID(String changeByProcessID) { this.changeByProcessID = changeByProcessID; }
    /**
     * This is the last with* in the chain, and it returns the same instance like all the others.
     */
    public SoftwareChange withChangeByProcessID(String changeByProcessID) { this.changeByProcessID = changeByProcessID; return this; }
}
