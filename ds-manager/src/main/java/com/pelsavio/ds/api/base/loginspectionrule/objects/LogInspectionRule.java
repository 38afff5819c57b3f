/*
 * Data model for one log inspection rule as it travels through the REST API, serialized by Jackson
 * and described for Swagger. Four nested enums each pair a JSON string name with an integer code;
 * getValue gives the code and forValue maps a code back to its constant. Every field is a boxed
 * type or reference, so null means "not supplied", and LogInspectionRuleWithOverrides relies on
 * that when copying alert and recommendation values into an override. Each field has a getter, a
 * setter and a fluent with* method that assigns and returns this, so calls can be chained.
 */
package com.pelsavio.ds.api.base.loginspectionrule.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.base.common.ruleid.ModuleRuleIDs;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Jackson uses "logInspectionRule" as the wrapper key only when the mapper has root wrapping or
 * unwrapping turned on.
 */
@JsonRootName(value = "logInspectionRule")
@ApiModel(description = "Contains string matching and threshold to trigger alerts as well as group information for LogInspectionRules.")
public class LogInspectionRule {

    public static enum Template implements APIEnum {
        @JsonProperty("basic-rule") BASIC_RULE(1), 
        @JsonProperty("custom") CUSTOM(0);

        private final int value;

        private Template(int value) {
            this.value = value;
        }

        /**
         * Returns the code given to the constructor, for example 1 for BASIC_RULE.
         */
        public int getValue() {
            return value;
        }

        /**
         * Scans values() in declaration order and returns the first constant whose code matches.
         * forValue(0) skips BASIC_RULE(1) and returns CUSTOM, while forValue(2) matches nothing
         * and throws IllegalArgumentException with message "2". It never returns null.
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
     * Codes start at 1 and no constant has 0, so PatternType.forValue(0) throws rather than
     * returning a default.
     */
    public static enum PatternType implements APIEnum {
        @JsonProperty("string") STRING(1), 
        @JsonProperty("regex") REGEX(2);

        private final int value;
        
        private PatternType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Same linear lookup as Template.forValue: forValue(2) returns REGEX, and any code other
         * than 1 or 2 throws IllegalArgumentException carrying that number.
         */
        public static PatternType forValue(int value) {
            for (PatternType t : values()) {
                if (t.value == value) {
                    return t;
                }
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }
    
    /**
     * NONE is an explicit code 0, which differs from a null dependency field that only means the
     * value was not sent.
     */
    public static enum Dependency implements APIEnum {
        @JsonProperty("none") NONE(0), 
        @JsonProperty("rule") RULE(1),
        @JsonProperty("group") GROUP(2);

        private final int value;

        private Dependency(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * forValue(1) returns RULE and forValue(2) returns GROUP; any other code, including -1,
         * throws IllegalArgumentException.
         */
        public static Dependency forValue(int value) {
            for (Dependency t : values()) {
                if (t.value == value) {
                    return t;
                }
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }
    
    /**
     * Codes are 1, 2, -1 and 3 in declaration order, so UNKNOWN sits between IGNORED and DISABLED.
     * The code, not the name, is what LogInspectionRuleWithOverrides.update writes into an
     * override and what validateRecommendationsMode checks.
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

        public int getValue() {
            return value;
        }

        /**
         * forValue(-1) tests ENABLED(1) and IGNORED(2) first, then returns UNKNOWN; forValue(0)
         * reaches the end of the loop and throws.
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
     * The JSON key is the uppercase "ID". READ_ONLY means Jackson writes it on output but ignores
     * it on input, so a client cannot set it through JSON. validateReadOnlyFields still compares
     * it with the stored rule's ID.
     */
    @JsonProperty(value="ID", access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value="ID of the LogInspectionRule. This number is set automatically. Searchable as ID.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Integer id;

    /**
     * name, description and the two minimum-version fields are checked by validateReadOnlyFields
     * against the stored rule for every rule, not only authoritative ones.
     */
    @ApiModelProperty(value="Name of the LogInspectionRule. Searchable as String.")
    private String name;

    @ApiModelProperty(value="Description of the LogInspectionRule that appears in search results, and on the General tab in the Deep Security Manager user interface. Searchable as String.")
    private String description;

    @ApiModelProperty(value="Minimum Deep Security Agent version required by the LogInspectionRule. Searchable as String.")
    private String minimumAgentVersion;

    @ApiModelProperty(value="Minimumn Deep Security Manager version required by the LogInspectionRule. Searchable as String.")
    private String minimumManagerVersion;

    /**
     * type, originalIssue, lastUpdated and identifier are compared with the stored rule only when
     * that rule is authoritative; for other rules these checks are skipped.
     */
    @ApiModelProperty(value="Type of the LogInspectionRule. The value 'Defined' is used for LogInspectionRules provided by Trend Micro. Searchable as String.")
    private String type;

    @ApiModelProperty(value="Creation timestamp of the LogInspectionRule, measured in milliseconds since epoch. Searchable as Date.")
    private Long originalIssue;

    /**
     * validateReadOnlyFields compares this value with the stored rule's getIssued(), not a field
     * called lastUpdated.
     */
    @ApiModelProperty(value="Update timestamp of the LogInspectionRule, measured in milliseconds since epoch. Searchable as Date.")
    private Long lastUpdated;

    @ApiModelProperty(value="Indentifier of the LogInspectionRule used in the Deep Security Manager user interface. Searchable as String.")
    private String identifier;

    @ApiModelProperty(value="Template used to create this rule.")
    private Template template;
    
    /**
     * Separate from id: id is the API object's key, while ruleID is its own value with its own
     * range.
     */
    @ApiModelProperty(value="ID of the LogInspectionRule sent to the Deep Security Agent. The values 100000 - 109999 are reserved for user-definded rules.")
    private Integer ruleID;

    @ApiModelProperty(value="Log level of the LogInspectionRule indicates severity of attack. Level 0 is the least severe and will not log an event. Level 15 is the most severe.")
    private Integer level;

    /**
     * Held as an array even though the description speaks of commas, so JSON carries it as a list
     * of strings.
     */
    @ApiModelProperty(value="Groups that the LogInspectionRule is assigned to, separated by commas. Useful when dependency is used as it's possible to create a LogInspectionRule that fires when another LogInspectionRule belonging to a specific group fires.")
    private String[] groups;

    @ApiModelProperty(value="Description of the LogInspectionRule that appears on events and the Content tab in the Deep Security Manager user interface. Alternatively, you can configure this by inserting a description in 'ruleXML'.")
    private String ruleDescription;

    @ApiModelProperty(value="Regular expression pattern the LogInspectionRule will look for in the logs. The rule will be triggered on a match. Open Source HIDS SEcurity (OSSEC) regular expression syntax is supported, see http://www.ossec.net/docs/syntax/regex.html.")
    private String pattern;

    @ApiModelProperty(value="Pattern the LogInspectionRule will look for in the logs. The string matching pattern is faster than the regex pattern.")
    private PatternType patternType;
    
    /**
     * Works together with dependencyRuleID and dependencyGroup, which hold the target that this
     * choice points at.
     */
    @ApiModelProperty(value="Indicates if a dependant rule or dependency group is set or not. If set, the LogInspectionRule will only log an event if the dependency is triggered. Available for user-defined rules.")
    private Dependency dependency;

    @ApiModelProperty(value="If dependency is configured, the ID of the rule that this rule is dependant on. Ignored if the rule is from Trend Micro, which uses `dependsOnRuleIDs` instead.")
    private Integer dependencyRuleID;

    @ApiModelProperty(value="If dependency is configured, the dependancy groups that this rule is dependant on.")
    private String dependencyGroup;

    @ApiModelProperty(value="Number of times the dependant rule has to match within a specific time frame before the rule is triggered.")
    private Integer frequency;

    @ApiModelProperty(value="Time period for the frequency of LogInspectionRule triggers that will generate an event, in seconds.")
    private Integer timeFrame;

    @ApiModelProperty(value="LogInspectionRule in an XML format. For information on the XML format, see http://ossec-docs.readthedocs.io/en/latest/syntax/head_rules.html")
    private String ruleXML;

    @ApiModelProperty(value="Collection of log files monitored by the LogInspectionRule.")
    private LogFiles logFiles;

    /**
     * Boxed so that null means "leave unchanged". LogInspectionRuleWithOverrides.update copies
     * this value into the override only when it is non-null and differs from the override's value.
     */
    @ApiModelProperty(value="Controls whether to raise an alert when a LogInspectionRule logs an event. Use true to raise an alert. Searchable as Boolean.")
    private Boolean alertEnabled;

    /**
     * As with alertEnabled, a null here skips this field in LogInspectionRuleWithOverrides.update.
     */
    @ApiModelProperty(value="Severity level that will trigger an alert. Ignored unless `ruleXML` contains multiple rules with different severities, and so you must indicate which severity level to use. Searchable as Numeric.")
    private Integer alertMinimumSeverity;

    /**
     * When non-null, validateRecommendationsMode rejects it for non-authoritative stored rules and
     * for codes the mode utility does not accept. update then stores its integer code in the
     * override.
     */
    @ApiModelProperty(value="Indicates whether recommendation scans consider the LogInspectionRule. Can be set to enabled or ignored. Custom rules cannot be recommended. Searchable as Choice.")
    private RecommendationsMode recommendationsMode;

    @ApiModelProperty(value="Order in which LogInspectionRules are sent to the Deep Security Agent. Log inspeciton rules are sent in ascending order. Valid values are between 10000 and 20000.")
    private Integer sortOrder;

    /**
     * READ_ONLY: reported to clients but dropped by Jackson on input, so only Java code through
     * the setter or with* method can change it.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value="Indicates whether this LogInspectionRule can be allocated without allocating any additional LogInspectionRules. Ignored if the rule is user-defined, which uses `dependency` instead.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Boolean canBeAssignedAlone;
    
    /**
     * READ_ONLY like canBeAssignedAlone; any value a client sends in JSON is ignored.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value="IDs of LogInspectionRules, separated by commas, that are required by this rule. Ignored if the rule is user-defined, which uses `dependencyRuleID` or `dependencyGroup` instead.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private ModuleRuleIDs dependsOnRuleIDs;
    
    /**
     * Returns null until an ID has been set, for example on a rule built from client input, where
     * JSON cannot supply it.
     */
    public Integer getID() {
        return id;
    }

    /**
     * Lets server-side code fill in the ID that JSON input is not allowed to set.
     */
    public void setID(Integer id) {
        this.id = id;
    }

    /**
     * Like every with* method here, this assigns and returns the same instance, so calls chain,
     * for example new LogInspectionRule().withName("a").withLevel(5).
     */
    public LogInspectionRule withID(Integer id) {
        this.id = id;
        return this;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LogInspectionRule withName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public LogInspectionRule withDescription(String description) {
        this.description = description;
        return this;
    }

    public String getMinimumAgentVersion() {
        return minimumAgentVersion;
    }

    public void setMinimumAgentVersion(String minimumAgentVersion) {
        this.minimumAgentVersion = minimumAgentVersion;
    }

    public LogInspectionRule withMinimumAgentVersion(String minimumAgentVersion) {
        this.minimumAgentVersion = minimumAgentVersion;
        return this;
    }

    public String getMinimumManagerVersion() {
        return minimumManagerVersion;
    }

    public void setMinimumManagerVersion(String minimumManagerVersion) {
        this.minimumManagerVersion = minimumManagerVersion;
    }

    public LogInspectionRule withMinimumManagerVersion(String minimumManagerVersion) {
        this.minimumManagerVersion = minimumManagerVersion;
        return this;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LogInspectionRule withType(String type) {
        this.type = type;
        return this;
    }

    public Long getOriginalIssue() {
        return originalIssue;
    }

    public void setOriginalIssue(Long originalIssue) {
        this.originalIssue = originalIssue;
    }

    public LogInspectionRule withOriginalIssue(Long originalIssue) {
        this.originalIssue = originalIssue;
        return this;
    }

    public Long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public LogInspectionRule withLastUpdated(Long lastUpdated) {
        this.lastUpdated = lastUpdated;
        return this;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public LogInspectionRule withIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public Template getTemplate() {
        return template;
    }

    public void setTemplate(Template template) {
        this.template = template;
    }

    public LogInspectionRule withTemplate(Template template) {
        this.template = template;
        return this;
    }
    
    public Integer getRuleID() {
        return ruleID;
    }

    public void setRuleID(Integer ruleID) {
        this.ruleID = ruleID;
    }

    public LogInspectionRule withRuleID(Integer ruleID) {
        this.ruleID = ruleID;
        return this;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public LogInspectionRule withLevel(Integer level) {
        this.level = level;
        return this;
    }

    /**
     * Returns the stored array itself rather than a copy, so a caller that edits its elements
     * changes this object.
     */
    public String[] getGroups() {
        return groups;
    }

    /**
     * Keeps the caller's array reference; later changes to that array show through getGroups.
     */
    public void setGroups(String[] groups) {
        this.groups = groups;
    }

    public LogInspectionRule withGroups(String[] groups) {
        this.groups = groups;
        return this;
    }

    public String getRuleDescription() {
        return ruleDescription;
    }

    public void setRuleDescription(String ruleDescription) {
        this.ruleDescription = ruleDescription;
    }

    public LogInspectionRule withRuleDescription(String ruleDescription) {
        this.ruleDescription = ruleDescription;
        return this;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public LogInspectionRule withPattern(String pattern) {
        this.pattern = pattern;
        return this;
    }

    public PatternType getPatternType() {
        return patternType;
    }

    public void setPatternType(PatternType patternType) {
        this.patternType = patternType;
    }

    public LogInspectionRule withPatternType(PatternType patternType) {
        this.patternType = patternType;
        return this;
    }

    /**
     * null means not supplied, which is different from Dependency.NONE.
     */
    public Dependency getDependency() {
        return dependency;
    }

    public void setDependency(Dependency dependency) {
        this.dependency = dependency;
    }

    public LogInspectionRule withDependency(Dependency dependency) {
        this.dependency = dependency;
        return this;
    }

    /**
     * Only meaningful together with the dependency setting; nothing here checks that the two
     * agree.
     */
    public Integer getDependencyRuleID() {
        return dependencyRuleID;
    }

    public void setDependencyRuleID(Integer dependencyRuleID) {
        this.dependencyRuleID = dependencyRuleID;
    }

    public LogInspectionRule withDependencyRuleID(Integer dependencyRuleID) {
        this.dependencyRuleID = dependencyRuleID;
        return this;
    }

    public String getDependencyGroup() {
        return dependencyGroup;
    }

    public void setDependencyGroup(String dependencyGroup) {
        this.dependencyGroup = dependencyGroup;
    }

    public LogInspectionRule withDependencyGroup(String dependencyGroup) {
        this.dependencyGroup = dependencyGroup;
        return this;
    }

    public Integer getFrequency() {
        return frequency;
    }

    public void setFrequency(Integer frequency) {
        this.frequency = frequency;
    }

    public LogInspectionRule withFrequency(Integer frequency) {
        this.frequency = frequency;
        return this;
    }

    public Integer getTimeFrame() {
        return timeFrame;
    }

    public void setTimeFrame(Integer timeFrame) {
        this.timeFrame = timeFrame;
    }

    public LogInspectionRule withTimeFrame(Integer timeFrame) {
        this.timeFrame = timeFrame;
        return this;
    }

    public String getRuleXML() {
        return ruleXML;
    }

    public void setRuleXML(String ruleXML) {
        this.ruleXML = ruleXML;
    }

    public LogInspectionRule withRuleXML(String ruleXML) {
        this.ruleXML = ruleXML;
        return this;
    }

    /**
     * Returns the nested LogFiles object by reference, so changes to it affect this rule.
     */
    public LogFiles getLogFiles() {
        return logFiles;
    }

    public void setLogFiles(LogFiles logFiles) {
        this.logFiles = logFiles;
    }

    public LogInspectionRule withLogFiles(LogFiles logFiles) {
        this.logFiles = logFiles;
        return this;
    }
    
    /**
     * Returns a Boolean that may be null, so a caller that unboxes it in a condition must check
     * for null first; LogInspectionRuleWithOverrides.update does.
     */
    public Boolean isAlertEnabled() {
        return alertEnabled;
    }

    public void setAlertEnabled(Boolean alertEnabled) {
        this.alertEnabled = alertEnabled;
    }

    public LogInspectionRule withAlertEnabled(Boolean alertEnabled) {
        this.alertEnabled = alertEnabled;
        return this;
    }

    /**
     * May be null, meaning no minimum severity was sent; update then leaves the override's value
     * untouched.
     */
    public Integer getAlertMinimumSeverity() {
        return alertMinimumSeverity;
    }

    public void setAlertMinimumSeverity(Integer alertMinimumSeverity) {
        this.alertMinimumSeverity = alertMinimumSeverity;
    }

    public LogInspectionRule withAlertMinimumSeverity(Integer alertMinimumSeverity) {
        this.alertMinimumSeverity = alertMinimumSeverity;
        return this;
    }

    /**
     * May be null; callers must check before calling getValue(), as both update and
     * validateRecommendationsMode do.
     */
    public RecommendationsMode getRecommendationsMode() {
        return recommendationsMode;
    }

    public void setRecommendationsMode(RecommendationsMode recommendationsMode) {
        this.recommendationsMode = recommendationsMode;
    }

    public LogInspectionRule withRecommendationsMode(RecommendationsMode recommendationsMode) {
        this.recommendationsMode = recommendationsMode;
        return this;
    }

    /**
     * Plain stored value; nothing in this class enforces the range given in the description.
     */
    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public LogInspectionRule withSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
        return this;
    }

    /**
     * Boxed and possibly null, for example on a rule that was deserialized from client input,
     * because JSON cannot set it.
     */
    public Boolean isCanBeAssignedAlone() {
        return canBeAssignedAlone;
    }

    public void setCanBeAssignedAlone(Boolean canBeAssignedAlone) {
        this.canBeAssignedAlone = canBeAssignedAlone;
    }

    public LogInspectionRule withCanBeAssignedAlone(Boolean canBeAssignedAlone) {
        this.canBeAssignedAlone = canBeAssignedAlone;
        return this;
    }
    
    /**
     * Returns the ModuleRuleIDs object by reference; on input from JSON it stays null because the
     * field is READ_ONLY.
     */
    public ModuleRuleIDs getDependsOnRuleIDs() {
        return dependsOnRuleIDs;
    }

    public void setDependsOnRuleIDs(ModuleRuleIDs dependsOnRuleIDs) {
        this.dependsOnRuleIDs = dependsOnRuleIDs;
    }
    
    /**
     * The last fluent setter; like the others it performs no validation and returns this.
     */
    public LogInspectionRule withDependsOnRuleIDs(ModuleRuleIDs dependsOnRuleIDs) {
        this.dependsOnRuleIDs = dependsOnRuleIDs;
        return this;
    }
}
