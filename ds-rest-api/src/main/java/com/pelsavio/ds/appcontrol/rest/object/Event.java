/*
 * Describes one reported event as a JAXB bean: file hashes, host, user, process, group and ruleset
 * data, a block reason, an action and a log time. Every property has a getter carrying the XML
 * mapping, a setter, and a with method. The with method assigns the same field and returns this,
 * so an instance can be built in one chained expression. The two nested enums pair an int code
 * with their XML string, and forValue turns a stored integer back into a constant.
 */
package com.pelsavio.ds.appcontrol.rest.object;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Event {
	private Long eventID;
	/**
	 * The hash fields are plain strings; nothing here checks their format or length.
	 */
	private String sha1;
	private String sha256;
	private String md5;
	/**
	 * Boxed types let every property stay null until set, including numeric ones like hostID and
	 * processID.
	 */
	private Integer hostID;
	private String hostName;
	private String tags;
	private Long rulesetID;
	private BlockReason blockReason;
	private String fileName;
	private String groupID;
	private String groupName;
	private Action action;
	private String path;
	private Integer processID;
	private String processName;
	private String userID;
	private String userName;
	/**
	 * JAXB marshals a java.util.Date as an XML dateTime value.
	 */
	private Date logTime;
	/**
	 * How many times the event was seen, and how the agent reported it: 0 as a single event, 1 as
	 * several events, 2 aggregated.
	 */
	private Integer repeatCount;
	/**
	 * Kept as a raw Short, with no enum mapping like the ones blockReason and action have.
	 */
	private Short aggregationType;

	/**
	 * Pairs each XML string with an int code: unknown 0, blacklisted 1, not-whitelisted 2. Only
	 * the string form appears in XML; the int code is used only by forValue.
	 */
	@XmlEnum
	public enum BlockReason {
		@XmlEnumValue("unknown")
		UNKNOWN(0),

		@XmlEnumValue("blacklisted")
		BLACKLISTED(1),

		@XmlEnumValue("not-whitelisted")
		NOT_WHITELISTED(2);
		private int	value;

		BlockReason(int value) {
			this.value = value;
		}

		/**
		 * Scans the constants for a matching code. It falls back to UNKNOWN when the argument is
		 * null or matches nothing, so it neither returns null nor throws. For example, forValue(2)
		 * gives NOT_WHITELISTED and forValue(5) gives UNKNOWN. The null check has to come first
		 * because mode.value == value unboxes the Integer.
		 */
		public static BlockReason forValue(Integer value) {
			if (value != null) {
				for (BlockReason mode : values()) {
					if (mode.value == value) {
						return mode;
					}
				}
			}
			return UNKNOWN;
		}
	};

	/**
	 * Same pattern as BlockReason: unknown is code 0, detect-only is 1 and blocked is 2.
	 */
	@XmlEnum
	public enum Action {
		@XmlEnumValue("unknown")
		UNKNOWN(0),

		@XmlEnumValue("detect-only")
		DETECT_ONLY(1),

		@XmlEnumValue("blocked")
		BLOCKED(2);

		private int	value;

		Action(int value) {
			this.value = value;
		}

		/**
		 * Returns UNKNOWN for null or an unmatched code, so forValue(1) is DETECT_ONLY and
		 * forValue(3) is UNKNOWN; the null test guards the unboxing in the comparison.
		 */
		public static Action forValue(Integer value) {
			if (value != null) {
				for (Action mode : values()) {
					if (mode.value == value) {
						return mode;
					}
				}
			}
			return UNKNOWN;
		}
	};

	/**
	 * The properties marked required are eventID, the three hashes, hostID, hostName, blockReason,
	 * fileName, action, path, processName, userID and logTime. The fields themselves are never
	 * checked for null here.
	 */
	@XmlElement(name = "eventID", required = true)
	public Long getEventID() {
		return eventID;
	}

	public void setEventID(Long eventID) {
		this.eventID = eventID;
	}

	public Event withEventID(Long eventID) {
		this.eventID = eventID;
		return this;
	}

	/**
	 * The explicit name keeps the element lowercase. Bean naming would turn getSHA1 into the
	 * property SHA1, because a name starting with two capitals is not decapitalized.
	 */
	@XmlElement(name = "sha1", required = true)
	public String getSHA1() {
		return sha1;
	}

	public void setSHA1(String sha1) {
		this.sha1 = sha1;
	}

	public Event withSHA1(String sha1) {
		this.sha1 = sha1;
		return this;
	}

	@XmlElement(name = "sha256", required = true)
	public String getSHA256() {
		return sha256;
	}

	public void setSHA256(String sha256) {
		this.sha256 = sha256;
	}

	public Event withSHA256(String sha256) {
		this.sha256 = sha256;
		return this;
	}

	/**
	 * The explicit name is needed for the same reason as sha1: getMD5 alone would yield MD5.
	 */
	@XmlElement(name = "md5", required = true)
	public String getMD5() {
		return md5;
	}

	public void setMD5(String md5) {
		this.md5 = md5;
	}

	public Event withMD5(String md5) {
		this.md5 = md5;
		return this;
	}

	@XmlElement(name = "hostID", required = true)
	public Integer getHostID() {
		return hostID;
	}

	public void setHostID(Integer hostID) {
		this.hostID = hostID;
	}

	public Event withHostID(Integer hostID) {
		this.hostID = hostID;
		return this;
	}

	@XmlElement(name = "hostName", required = true)
	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public Event withHostName(String hostName) {
		this.hostName = hostName;
		return this;
	}

	@XmlElement(name = "tags", required = false)
	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public Event withTags(String tags) {
		this.tags = tags;
		return this;
	}

	@XmlElement(name = "blockReason", required = true)
	public BlockReason getBlockReason() {
		return blockReason;
	}

	public void setBlockReason(BlockReason blockReason) {
		this.blockReason = blockReason;
	}

	public Event withBlockReason(BlockReason blockReason) {
		this.blockReason = blockReason;
		return this;
	}

	@XmlElement(name = "fileName", required = true)
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Event withFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}

	@XmlElement(name = "rulesetID", required = false)
	public Long getRulesetID() {
		return rulesetID;
	}

	public void setRulesetID(Long rulesetID) {
		this.rulesetID = rulesetID;
	}

	public Event withRulesetID(Long rulesetID) {
		this.rulesetID = rulesetID;
		return this;
	}

	@XmlElement(name = "groupID", required = false)
	public String getGroupID() {
		return groupID;
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	public Event withGroupID(String groupID) {
		this.groupID = groupID;
		return this;
	}

	@XmlElement(name = "groupName", required = false)
	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public Event withGroupName(String groupName) {
		this.groupName = groupName;
		return this;
	}

	@XmlElement(name = "action", required = true)
	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public Event withAction(Action action) {
		this.action = action;
		return this;
	}

	@XmlElement(name = "path", required = true)
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Event withPath(String path) {
		this.path = path;
		return this;
	}

	@XmlElement(name = "processID", required = false)
	public Integer getProcessID() {
		return processID;
	}

	public void setProcessID(Integer processID) {
		this.processID = processID;
	}

	public Event withProcessID(Integer processID) {
		this.processID = processID;
		return this;
	}

	@XmlElement(name = "processName", required = true)
	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public Event withProcessName(String processName) {
		this.processName = processName;
		return this;
	}

	@XmlElement(name = "userID", required = true)
	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public Event withUserID(String userID) {
		this.userID = userID;
		return this;
	}

	@XmlElement(name = "userName", required = false)
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Event withUserName(String userName) {
		this.userName = userName;
		return this;
	}

	@XmlElement(name = "logTime", required = true)
	public Date getLogTime() {
		return logTime;
	}

	/**
	 * Stores the given Date reference without copying it, so later changes to that Date object
	 * show through getLogTime.
	 */
	public void setLogTime(Date date) {
		this.logTime = date;
	}

	public Event withLogTime(Date date) {
		this.logTime = date;
		return this;
	}

	@XmlElement(name = "repeatCount", required = false)
	public Integer getRepeatCount() {
		return repeatCount;
	}

	public void setRepeatCount(Integer repeatCount) {
		this.repeatCount = repeatCount;
	}

	public Event withRepeatCount(Integer repeatCount) {
		this.repeatCount = repeatCount;
		return this;
	}

	@XmlElement(name = "aggregationType", required = false)
	public Short getAggregationType() {
		return aggregationType;
	}

	public void setAggregationType(Short aggregationType) {
		this.aggregationType = aggregationType;
	}

	public Event withAggregationType(Short aggregationType) {
		this.aggregationType = aggregationType;
		return this;
	}
}
