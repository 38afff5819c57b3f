/*
 * A data holder for JAXB that describes one file change found on a host: the host, the product and
 * file metadata, three hashes, the file size, three timestamps, the user and process that made the
 * change, and a ruleset summary. JAXB binds the properties through the public getter and setter
 * pairs, with each getter's @XmlElement choosing required or optional. Every getter is marked
 * required except getRuleset. The nested RulesetSummaryInfo has no annotations, so its elements
 * are named from its accessor names.
 */
package com.pelsavio.ds.appcontrol.rest.object.drift;

import com.pelsavio.ds.platform.rest.object.host.HostTransport;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="DriftItemDetails")
public class DriftItemDetails {
	/**
	 * The host the change was seen on, serialized through HostTransport's own JAXB mapping.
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
	 * A boxed Long, unlike the times below, so an unset file size stays null instead of reading as
	 * 0.
	 */
	private Long fileSize;
	/**
	 * These three times are primitive longs, so a record that never sets them carries 0, not an
	 * absent value.
	 */
	private long changeEventTime;
	private long createTime;
	private long modifyTime;
	private String changeByUser;
	private String changeByUserID;
	private String changeByProcess;
	private String changeByProcessID;
	/**
	 * The only optional property; null when the change is not tied to a ruleset.
	 */
	private RulesetSummaryInfo ruleset;

	/**
	 * The annotation sits on the getter, so the matching setter must stay public for JAXB to fill
	 * the property when unmarshalling.
	 */
	@XmlElement(required=true)
	public HostTransport getHost() {
		return this.host;
	}

	public void setHost(HostTransport host) {
		this.host = host;
	}

	@XmlElement(required=true)
	public String getVendorName() {
		return this.vendorName;
	}

	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	@XmlElement(required=true)
	public String getProductName() {
		return this.productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	@XmlElement(required=true)
	public String getProductVersion() {
		return this.productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	@XmlElement(required=true)
	public Long getFileSize() {
		return this.fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	@XmlElement(required=true)
	public String getFileVersion() {
		return this.fileVersion;
	}

	public void setFileVersion(String fileVersion) {
		this.fileVersion = fileVersion;
	}

	@XmlElement(required=true)
	public String getFileDescription() {
		return this.fileDescription;
	}

	public void setFileDescription(String fileDescription) {
		this.fileDescription = fileDescription;
	}

	@XmlElement(required=true)
	public String getSha1() {
		return this.sha1;
	}

	public void setSha1(String sha1) {
		this.sha1 = sha1;
	}

	@XmlElement(required=true)
	public String getSha256() {
		return this.sha256;
	}

	public void setSha256(String sha256) {
		this.sha256 = sha256;
	}

	@XmlElement(required=true)
	public String getMd5() {
		return this.md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	@XmlElement(required=true)
	public String getFileName() {
		return this.fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@XmlElement(required=true)
	public String getInstallPath() {
		return this.installPath;
	}

	public void setInstallPath(String installPath) {
		this.installPath = installPath;
	}

	@XmlElement(required=true)
	public long getChangeEventTime() {
		return this.changeEventTime;
	}

	public void setChangeEventTime(long changeEventTime) {
		this.changeEventTime = changeEventTime;
	}

	@XmlElement(required=true)
	public long getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	@XmlElement(required=true)
	public long getModifyTime() {
		return this.modifyTime;
	}

	public void setModifyTime(long modifyTime) {
		this.modifyTime = modifyTime;
	}

	@XmlElement(required=true)
	public String getChangeByUser() {
		return this.changeByUser;
	}

	public void setChangeByUser(String changeByUser) {
		this.changeByUser = changeByUser;
	}

	@XmlElement(required=true)
	public String getChangeByUserID() {
		return changeByUserID;
	}

	public void setChangeByUserID(String changeByUserID) {
		this.changeByUserID = changeByUserID;
	}

	@XmlElement(required=true)
	public String getChangeByProcess() {
		return this.changeByProcess;
	}

	public void setChangeByProcess(String changeByProcess) {
		this.changeByProcess = changeByProcess;
	}

	@XmlElement(required=true)
	public String getChangeByProcessID() {
		return changeByProcessID;
	}

	public void setChangeByProcessID(String changeByProcessID) {
		this.changeByProcessID = changeByProcessID;
	}

	/**
	 * Marked optional, unlike every other getter here, so documents without a ruleset element
	 * still map onto this class.
	 */
	@XmlElement(required=false, defaultValue="")
	public RulesetSummaryInfo getRuleset() {
		return this.ruleset;
	}

	public void setRuleset(RulesetSummaryInfo ruleset) {
		this.ruleset = ruleset;
	}

	/**
	 * A summary of a ruleset's id, name and shared flag, carried inside a drift item.
	 */
	public static class RulesetSummaryInfo {
		private long id;
		private String name;
		private boolean shared;

		/**
		 * The element name comes from this accessor name, so renaming getID or setID changes the
		 * serialized form.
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
		 * Uses a get prefix for a boolean, which the bean naming rules accept in the same way as
		 * an is prefix.
		 */
		public boolean getShared() {
			return shared;
		}

		public void setShared(boolean shared) {
			this.shared = shared;
		}
	}
}
