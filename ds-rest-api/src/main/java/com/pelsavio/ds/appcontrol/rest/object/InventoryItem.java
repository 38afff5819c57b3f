/*
 * Describes one file in an inventory under the root element InventoryItem: an ID, six optional
 * descriptive strings, three hashes, a file name, a path and a size. Each property has a getter
 * with its XML mapping, a setter, and a with method that sets the same field and returns this for
 * chaining. All fields are boxed or String, so any of them is null until set, whatever its
 * required flag says.
 */
package com.pelsavio.ds.appcontrol.rest.object;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "InventoryItem")
public class InventoryItem {
	private Long itemID;
	private String vendorName;
	private String productName;
	private String productVersion;
	private String fileVersion;
	private String fileDescription;
	private String category;
	private String sha256;
	private String sha1;
	private String md5;
	private String fileName;
	private String path;
	private Long size;

	@XmlElement(name = "itemID", required = true)
	public Long getItemID() {
		return itemID;
	}

	public void setItemID(Long itemID) {
		this.itemID = itemID;
	}

	public InventoryItem withItemID(Long itemID) {
		this.itemID = itemID;
		return this;
	}

	/**
	 * The six properties from here through getCategory are optional and declare a schema default.
	 * The getter still returns null when the field was never set.
	 */
	@XmlElement(required = false, defaultValue = "")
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

	@XmlElement(required = false, defaultValue = "")
	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public InventoryItem withProductName(String productName) {
		this.productName = productName;
		return this;
	}

	@XmlElement(required = false, defaultValue = "")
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

	@XmlElement(required = false, defaultValue = "")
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

	@XmlElement(required = false, defaultValue = "")
	public String getFileDescription() {
		return fileDescription;
	}

	public void setFileDescription(String description) {
		this.fileDescription = description;
	}

	public InventoryItem withFileDescription(String fileDescription) {
		this.fileDescription = fileDescription;
		return this;
	}

	@XmlElement(required = false, defaultValue = "")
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
	 * sha256 and sha1 are required, while md5 below is optional. The explicit names stop bean
	 * naming from producing SHA256 and SHA1, since a getter name starting with two capitals keeps
	 * its case.
	 */
	@XmlElement(name = "sha256", required = true)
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

	@XmlElement(name = "sha1", required = true)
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

	/**
	 * Optional, unlike the other two hashes, and the only hash that declares a schema default.
	 */
	@XmlElement(name = "md5", required = false, defaultValue = "")
	public String getMD5() {
		return md5;
	}

	public void setMD5(String md5) {
		this.md5 = md5;
	}

	public InventoryItem withMD5(String md5) {
		this.md5 = md5;
		return this;
	}

	/**
	 * Marked required and also given a schema default, so the mapping records both for this
	 * element.
	 */
	@XmlElement(required = true, defaultValue = "")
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

	/**
	 * path and size are required and have no default; size is boxed, so an unset size reads as
	 * null rather than zero.
	 */
	@XmlElement(required = true)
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

	@XmlElement(required = true)
	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public InventoryItem withSize(Long size) {
		this.size = size;
		return this;
	}
}
