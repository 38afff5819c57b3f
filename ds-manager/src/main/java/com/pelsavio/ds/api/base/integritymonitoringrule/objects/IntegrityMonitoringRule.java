/*
 * Models one integrity monitoring rule as exchanged in JSON: its identity and version limits, a
 * severity, a template choice, the settings for each template (registry key, file directory, or
 * Base64 custom XML), and flags for alerting, real-time monitoring and recommendations. Three
 * nested enums each tie a choice to an int code for APIEnum and a lowercase JSON name, and resolve
 * a code back with forValue. Jackson binds the private fields by name. Those marked read-only (ID,
 * minimum versions, type, issue and update times, identifier) are emitted in responses but skipped
 * when a request is read. Every field has a getter, a setter and a with-method that changes this
 * object and returns it for chaining.
 */
package com.pelsavio.ds.api.base.integritymonitoringrule.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.APIEnum;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiModelProperty.AccessMode;

/**
 * When Jackson's root wrapping is enabled, the object is nested under the key
 * integrityMonitoringRule; without that feature the root name has no effect.
 */
@JsonRootName(value = "integrityMonitoringRule")
@ApiModel(description = "Integrity monitoring rules describe how Deep Security Agents should scan for and detect changes to a computer's files, directories and registry keys and values as well as changes in installed software, processes, listening ports and running services. "
		+ "Integrity monitoring rules can be assigned directly to computers or can be made part of a policy.")
public class IntegrityMonitoringRule {
	
	/**
	 * Codes run from 1 to 4, LOW to CRITICAL, so no constant has code 0, and each ordinal() is one
	 * less than its getValue().
	 */
	public static enum Severity implements APIEnum {
		@JsonProperty("low") LOW(1),
		@JsonProperty("medium") MEDIUM(2),
		@JsonProperty("high") HIGH(3),
		@JsonProperty("critical") CRITICAL(4);
		
		private final int value;
		
		private Severity(int severity) {
			this.value = severity;
		}
		
		public int getValue() {
			return value;
		}
	
		/**
		 * Linear scan over the four constants. forValue(3) gives HIGH, while 0 or any code above 4
		 * throws IllegalArgumentException with the code as its message.
		 */
		public static Severity forValue(int value) {
			for (Severity t : values()) {
				if (t.value == value) {
					return t;
				}
			}
			throw new IllegalArgumentException(String.valueOf(value));
		}
	}
	
	/**
	 * Declared in descending code order, so ordinal() and getValue() disagree for two of the three
	 * constants: REGISTRY has ordinal 0 but code 2, and CUSTOM has ordinal 2 but code 0. Only FILE
	 * lines up, at 1. Stored or transmitted codes therefore have to pass through getValue and
	 * forValue.
	 */
	public static enum Template implements APIEnum {
		@JsonProperty("registry") REGISTRY(2),
		@JsonProperty("file") FILE(1),
		@JsonProperty("custom") CUSTOM(0);
		
		private final int value;
		
		private Template(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
	
		/**
		 * forValue(0) passes REGISTRY and FILE before matching CUSTOM. A code such as 3 matches
		 * nothing and throws IllegalArgumentException("3").
		 */
		public static Template forValue(int value) {
			for (Template t : values()) {
				if (t.value == value) {
					return t;
				}
			}
			throw new IllegalArgumentException(String.valueOf(value));
		}
	}
	
	/**
	 * UNKNOWN uses the sentinel code -1 and is declared between IGNORED and DISABLED, so neither
	 * ordinal() nor declaration order follows the codes. DISABLED has ordinal 3 and code 3, while
	 * UNKNOWN has ordinal 2 and code -1.
	 */
	public static enum RecommendationsMode implements APIEnum {
		@JsonProperty("enabled") ENABLED(1),
		@JsonProperty("ignored") IGNORED(2),
		@JsonProperty("unknown") UNKNOWN(-1),
		@JsonProperty("disabled") DISABLED(3);
		
		private final int value;
		
		private RecommendationsMode(int value) {
			this.value = value;
		}
		
		@Override
		public int getValue() {
			return value;
		}
	
		/**
		 * forValue(-1) returns UNKNOWN. A code of 0, or any code above 3, throws
		 * IllegalArgumentException.
		 */
		public static RecommendationsMode forValue(int value) {
			for (RecommendationsMode t : values()) {
				if (t.value == value) {
					return t;
				}
			}
			throw new IllegalArgumentException(String.valueOf(value));
		}
	}
	
	/**
	 * Written to JSON under the key "ID" rather than the field name. It is read-only, so an ID
	 * sent in a request body is not bound.
	 */
	@JsonProperty(value = "ID", access = JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value = "ID of the IntegrityMonitoringRule. Searchable as ID.", accessMode = AccessMode.READ_ONLY)
	private Integer id;
	
	@ApiModelProperty(value = "Name of the IntegrityMonitoringRule. Searchable as String.")
	private String name;
	
	@ApiModelProperty(value = "Description of the IntegrityMonitoringRule. Searchable as String.")
	private String description;
	
	/**
	 * Held as a plain dotted string. This class neither parses nor checks its format, and since it
	 * is read-only it is set through the setters, not from request bodies.
	 */
	@JsonProperty(access = JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value = "Minimum Deep Security Agent version that supports the IntegrityMonitoringRule. This value is provided in the X.X.X.X format. Defaults to `6.0.0.0`. "
			+ "If an agent is not the minimum required version, the manager does not send the rule to the agent, and generates an alert. Searchable as String.", accessMode = AccessMode.READ_ONLY)
	private String minimumAgentVersion;
	
	@JsonProperty(access = JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value = "Minimum Deep Security Manager version that supports the IntegrityMonitoringRule. This value is provided in the X.X.X format. Defaults to `6.0.0`. "
			+ "An alert will be raised if a manager that fails to meet the minimum manager version value tries to assign this rule to a host or profile. Searchable as String.", accessMode = AccessMode.READ_ONLY)
	private String minimumManagerVersion;

	/**
	 * Serialized by the enum's lowercase name, such as "high", rather than by its int code. It is
	 * null when unset.
	 */
	@ApiModelProperty(value = "Severity level of the event is multiplied by the computer's asset value to determine ranking. Ranking can be used to sort events with "
			+ "more business impact. Searchable as Choice.")
	private Severity severity;
	
	/**
	 * A String although the described values are numeric, so any test against it is a string
	 * comparison, such as "2".equals(type), not an int check.
	 */
	@JsonProperty(access = JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value = "Type of the IntegrityMonitoringRule. If the rule is predefined by Trend Micro, it is set to `2`. If it is user created, it is set to `1`. Searchable as String.", accessMode = AccessMode.READ_ONLY)
	private String type;
	
	/**
	 * Epoch milliseconds in a boxed Long, so an empty value is null rather than 0.
	 */
	@JsonProperty(access = JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value = "Timestamp when the IntegrityMonitoringRule was originally issued by Trend Micro, in milliseconds since epoch.  Empty if the IntegrityMonitoringRule is user created. Searchable as Date.", accessMode = AccessMode.READ_ONLY)
	private Long originalIssue;
	
	@JsonProperty(access = JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value = "Timestamp when the IntegrityMonitoringRule was last updated, in milliseconds since epoch. Searchable as Date.", accessMode = AccessMode.READ_ONLY)
	private Long lastUpdated;
	
	@JsonProperty(access = JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value = "Identifier of the IntegrityMonitoringRule from Trend Micro. Empty if the IntegrityMonitoringRule is user created. Searchable as String.", accessMode = AccessMode.READ_ONLY)
	private String identifier;
	
	/**
	 * Chooses which group of settings below applies: the registry fields for REGISTRY, the file
	 * fields for FILE, and customXML for CUSTOM. This class keeps all groups side by side and does
	 * not clear or check the ones the chosen template ignores.
	 */
	@ApiModelProperty("Template which the IntegrityMonitoringRule follows.")
	private Template template;
	
	@ApiModelProperty("Registry hive which is monitored by the IntegrityMonitoringRule. Empty if the IntegrityMonitoringRule does not monitor a registry key.")
	private String registryKeyRoot;
	
	@ApiModelProperty("Registry key which is monitored by the IntegrityMonitoringRule. Empty if the IntegrityMonitoringRule does not monitor a registry key. Ignored if the IntegrityMonitoringRule does not monitor a registry key.")
	private String registryKeyValue;
	
	@ApiModelProperty("Controls whether the IntegrityMonitoringRule should also include subkeys of the registry key it monitors. Defaults to `false`. Ignored if the IntegrityMonitoringRule does not monitor a registry key.")
	private Boolean registryIncludeSubKeys;
	
	@ApiModelProperty("Registry key values to be monitored by the IntegrityMonitoringRule. JSON array or delimited by `\\n`. `?` matches a single character, while `*` matches zero or more characters. Ignored if the IntegrityMonitoringRule does not monitor a registry key.")
	private String[] registryIncludedValues;
	
	@ApiModelProperty("Controls whether the rule should monitor default registry key values. Defaults to `true`. Ignored if the IntegrityMonitoringRule does not monitor a registry key.")
	private Boolean registryIncludeDefaultValue;
	
	@ApiModelProperty("Registry key values to be ignored by the IntegrityMonitoringRule. JSON array or delimited by `\\n`. `?` matches a single character, while `*` matches zero or more characters. Ignored if the IntegrityMonitoringRule does not monitor a registry key.")
	private String[] registryExcludedValues;
	
	@ApiModelProperty("Registry key attributes to be monitored by the IntegrityMonitoringRule. JSON array or delimited by `\\n`. Defaults to `STANDARD` which will monitor changes in registry size, content and type. Ignored if the IntegrityMonitoringRule does not monitor a registry key.")
	private String[] registryAttributes;
	
	@ApiModelProperty("Base of the file directory to be monitored by the IntegrityMonitoringRule. Ignored if the IntegrityMonitoringRule does not monitor a file directory.")
	private String fileBaseDirectory;
	
	@ApiModelProperty("Controls whether the IntegrityMonitoringRule should also monitor sub-directories of the base file directory that is associated with it. Defaults to `false`. Ignored if the IntegrityMonitoringRule does not monitor a file directory.")
	private Boolean fileIncludeSubDirectories;
	
	/**
	 * A null array and an empty array are separate states in this class; nothing here converts one
	 * into the other.
	 */
	@ApiModelProperty("File name values to be monitored by the IntegrityMonitoringRule. JSON array or delimited by `\\n`. `?` matches a single character, while `*` matches zero or more characters. "
			+ "Leaving this field blank when monitoring file directories will cause the IntegrityMonitoringRule to monitor all files in a directory. This can use significant system resources if the base directory "
			+ "contains numerous or large files. Ignored if the IntegrityMonitoringRule does not monitor a file directory.")
	private String[] fileIncludedValues;
	
	@ApiModelProperty("File name values to be ignored by the IntegrityMonitoringRule. JSON array or delimited by `\\n`. `?` matches a single character, while `*` matches zero or more characters. Ignored if the IntegrityMonitoringRule does not monitor a file directory.")
	private String[] fileExcludedValues;
	
	@ApiModelProperty("File attributes to be monitored by the IntegrityMonitoringRule. JSON array or delimited by `\\n`. Defaults to `STANDARD` which will monitor changes in file creation "
			+ "date, last modified date, permissions, owner, group, size, content, flags (Windows) and SymLinkPath (Linux). Ignored if the IntegrityMonitoringRule does not monitor a file directory.")
	private String[] fileAttributes;
	
	/**
	 * Stored as the Base64 text exactly as given. No encoding or decoding happens in this class.
	 */
	@ApiModelProperty("Custom XML rules to be used by the IntegrityMonitoringRule. Custom XML rules must be encoded in the Base64 format. Ignored if the IntegrityMonitoringRule does not follow the `custom` template.")
	private String customXML;
	
	@ApiModelProperty("Controls whether an alert should be made if an event related to the IntegrityMonitoringRule is logged. Defaults to `false`. Searchable as Boolean.")
	private Boolean alertEnabled;
	
	/**
	 * A boxed Boolean with three states: true, false, or null when not supplied. No field here has
	 * an initializer, so the described default of true is not filled in by this class.
	 */
	@ApiModelProperty("Controls whether the IntegrityMonitoringRule is monitored in real time or during every scan. Defaults to `true` which indicates that it is monitored in real time. A value of `false` indicates that it will only be checked during scans. Searchable as Boolean.")
	private Boolean realTimeMonitoringEnabled;
	
	/**
	 * Serialized as "enabled", "ignored", "unknown" or "disabled", following the constant's JSON
	 * name.
	 */
	@ApiModelProperty("Indicates whether recommendation scans consider the IntegrityMonitoringRule. Can be set to enabled or ignored. Custom rules cannot be recommended. Searchable as Choice.")
	private RecommendationsMode recommendationsMode;

	public Integer getID() {
		return id;
	}

	public void setID(Integer id) {
		this.id = id;
	}
	
	/**
	 * Like every with-method here, this assigns on this instance and returns it. For example, new
	 * IntegrityMonitoringRule().withName("n").withSeverity(Severity.HIGH) yields one object with
	 * both fields set.
	 */
	public IntegrityMonitoringRule withID(Integer id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public IntegrityMonitoringRule withName(String name) {
		this.name = name;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public IntegrityMonitoringRule withDescription(String description) {
		this.description = description;
		return this;
	}

	public String getMinimumAgentVersion() {
		return minimumAgentVersion;
	}

	public void setMinimumAgentVersion(String minimumAgentVersion) {
		this.minimumAgentVersion = minimumAgentVersion;
	}
	
	public IntegrityMonitoringRule withMinimumAgentVersion(String minimumAgentVersion) {
		this.minimumAgentVersion = minimumAgentVersion;
		return this;
	}

	public String getMinimumManagerVersion() {
		return minimumManagerVersion;
	}

	public void setMinimumManagerVersion(String minimumManagerVersion) {
		this.minimumManagerVersion = minimumManagerVersion;
	}
	
	public IntegrityMonitoringRule withMinimumManagerVersion(String minimumManagerVersion) {
		this.minimumManagerVersion = minimumManagerVersion;
		return this;
	}

	public Severity getSeverity() {
		return severity;
	}

	public void setSeverity(Severity severity) {
		this.severity = severity;
	}
	
	public IntegrityMonitoringRule withSeverity(Severity severity) {
		this.severity = severity;
		return this;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public IntegrityMonitoringRule withType(String type) {
		this.type = type;
		return this;
	}

	public Long getOriginalIssue() {
		return originalIssue;
	}

	public void setOriginalIssue(Long originalIssue) {
		this.originalIssue = originalIssue;
	}
	
	public IntegrityMonitoringRule withOriginalIssue(Long originalIssue) {
		this.originalIssue = originalIssue;
		return this;
	}

	public Long getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
	
	public IntegrityMonitoringRule withLastUpdated(Long lastUpdated) {
		this.lastUpdated = lastUpdated;
		return this;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	
	public IntegrityMonitoringRule withIdentifier(String identifier) {
		this.identifier = identifier;
		return this;
	}

	public Template getTemplate() {
		return template;
	}

	public void setTemplate(Template template) {
		this.template = template;
	}
	
	public IntegrityMonitoringRule withTemplate(Template template) {
		this.template = template;
		return this;
	}

	public String getRegistryKeyRoot() {
		return registryKeyRoot;
	}

	public void setRegistryKeyRoot(String registryKeyRoot) {
		this.registryKeyRoot = registryKeyRoot;
	}

	public IntegrityMonitoringRule withRegistryKeyRoot(String registryKeyRoot) {
		this.registryKeyRoot = registryKeyRoot;
		return this;
	}

	public String getRegistryKeyValue() {
		return registryKeyValue;
	}

	public void setRegistryKeyValue(String registryKeyValue) {
		this.registryKeyValue = registryKeyValue;
	}

	public IntegrityMonitoringRule withRegistryKeyValue(String registryKeyValue) {
		this.registryKeyValue = registryKeyValue;
		return this;
	}

	/**
	 * Returns the boxed value, so unboxing an unset value into a primitive boolean throws
	 * NullPointerException. The same holds for every is-method in this class.
	 */
	public Boolean isRegistryIncludeSubKeys() {
		return registryIncludeSubKeys;
	}

	public void setRegistryIncludeSubKeys(Boolean registryIncludeSubKeys) {
		this.registryIncludeSubKeys = registryIncludeSubKeys;
	}

	public IntegrityMonitoringRule withRegistryIncludeSubKeys(Boolean registryIncludeSubKeys) {
		this.registryIncludeSubKeys = registryIncludeSubKeys;
		return this;
	}

	/**
	 * Returns the same array reference that was stored, with no copy, so a caller that edits its
	 * elements changes this rule. The other String[] accessors behave the same way.
	 */
	public String[] getRegistryIncludedValues() {
		return registryIncludedValues;
	}

	public void setRegistryIncludedValues(String[] registryIncludedValues) {
		this.registryIncludedValues = registryIncludedValues;
	}

	public IntegrityMonitoringRule withRegistryIncludedValues(String[] registryIncludedValues) {
		this.registryIncludedValues = registryIncludedValues;
		return this;
	}

	public Boolean isRegistryIncludeDefaultValue() {
		return registryIncludeDefaultValue;
	}

	public void setRegistryIncludeDefaultValue(Boolean registryIncludeDefaultValue) {
		this.registryIncludeDefaultValue = registryIncludeDefaultValue;
	}

	public IntegrityMonitoringRule withRegistryIncludeDefaultValue(Boolean registryIncludeDefaultValue) {
		this.registryIncludeDefaultValue = registryIncludeDefaultValue;
		return this;		
	}

	public String[] getRegistryExcludedValues() {
		return registryExcludedValues;
	}

	public void setRegistryExcludedValues(String[] registryExcludedValues) {
		this.registryExcludedValues = registryExcludedValues;
	}

	public IntegrityMonitoringRule withRegistryExcludedValues(String[] registryExcludedValues) {
		this.registryExcludedValues = registryExcludedValues;
		return this;
	}

	public String[] getRegistryAttributes() {
		return registryAttributes;
	}

	public void setRegistryAttributes(String[] registryAttributes) {
		this.registryAttributes = registryAttributes;
	}
	
	public IntegrityMonitoringRule withRegistryAttributes(String[] registryAttributes) {
		this.registryAttributes = registryAttributes;
		return this;
	}

	public String getFileBaseDirectory() {
		return fileBaseDirectory;
	}

	public void setFileBaseDirectory(String fileBaseDirectory) {
		this.fileBaseDirectory = fileBaseDirectory;
	}
	
	public IntegrityMonitoringRule withFileBaseDirectory(String fileBaseDirectory) {
		this.fileBaseDirectory = fileBaseDirectory;
		return this;
	}

	public Boolean isFileIncludeSubDirectories() {
		return fileIncludeSubDirectories;
	}

	public void setFileIncludeSubDirectories(Boolean fileIncludeSubDirectories) {
		this.fileIncludeSubDirectories = fileIncludeSubDirectories;
	}

	public IntegrityMonitoringRule withFileIncludeSubDirectories(Boolean fileIncludeSubDirectories) {
		this.fileIncludeSubDirectories = fileIncludeSubDirectories;
		return this;
	}

	public String[] getFileIncludedValues() {
		return fileIncludedValues;
	}

	public void setFileIncludedValues(String[] fileIncludedValues) {
		this.fileIncludedValues = fileIncludedValues;
	}

	public IntegrityMonitoringRule withFileIncludedValues(String[] fileIncludedValues) {
		this.fileIncludedValues = fileIncludedValues;
		return this;
	}

	public String[] getFileExcludedValues() {
		return fileExcludedValues;
	}

	public void setFileExcludedValues(String[] fileExcludedValues) {
		this.fileExcludedValues = fileExcludedValues;
	}

	public IntegrityMonitoringRule withFileExcludedValues(String[] fileExcludedValues) {
		this.fileExcludedValues = fileExcludedValues;
		return this;
	}

	public String[] getFileAttributes() {
		return fileAttributes;
	}

	public void setFileAttributes(String[] fileAttributes) {
		this.fileAttributes = fileAttributes;
	}

	public IntegrityMonitoringRule withFileAttributes(String[] fileAttributes) {
		this.fileAttributes = fileAttributes;
		return this;
	}


	public String getCustomXML() {
		return customXML;
	}

	public void setCustomXML(String customXML) {
		this.customXML = customXML;
	}
	
	public IntegrityMonitoringRule withCustomXML(String customXML) {
		this.customXML = customXML;
		return this;
	}

	public Boolean isAlertEnabled() {
		return alertEnabled;
	}

	public void setAlertEnabled(Boolean alertEnabled) {
		this.alertEnabled = alertEnabled;
	}

	public IntegrityMonitoringRule withAlertEnabled(Boolean alertEnabled) {
		this.alertEnabled = alertEnabled;
		return this;
	}

	public Boolean isRealTimeMonitoringEnabled() {
		return realTimeMonitoringEnabled;
	}

	public void setRealTimeMonitoringEnabled(Boolean realTimeMonitoringEnabled) {
		this.realTimeMonitoringEnabled = realTimeMonitoringEnabled;
	}
	
	public IntegrityMonitoringRule withRealTimeMonitoringEnabled(Boolean realTimeMonitoringEnabled) {
		this.realTimeMonitoringEnabled = realTimeMonitoringEnabled;
		return this;
	}

	/**
	 * Null when no mode was set, so a caller that needs the int code has to check for null before
	 * calling getValue().
	 */
	public RecommendationsMode getRecommendationsMode() {
		return recommendationsMode;
	}

	public void setRecommendationsMode(RecommendationsMode recommendationsMode) {
		this.recommendationsMode = recommendationsMode;
	}
	
	public IntegrityMonitoringRule withRecommendationsMode(RecommendationsMode recommendationsMode) {
		this.recommendationsMode = recommendationsMode;
		return this;
	}
}
