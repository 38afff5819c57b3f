/*
 * Models one intrusion prevention rule as a mutable bean that Jackson converts to and from JSON
 * and that Swagger annotations describe for API documentation. The nested enums map JSON choice
 * names, set by their @JsonProperty labels, to numeric or string codes returned by getValue, and
 * forValue looks a code back up. Each field has a plain getter, a setter and a with-method that
 * sets the same field and returns this, so calls can be chained on one instance. No method checks
 * one field against another, so values such as template-specific patterns are stored whatever the
 * template or type is.
 */
package com.pelsavio.ds.api.base.intrusionpreventionrule.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.base.common.ruleid.ModuleRuleIDs;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Names the key the object is nested under when the Jackson mapper wraps or unwraps root values;
 * with wrapping off, this annotation has no effect.
 */
@JsonRootName( "intrusionPreventionRule" )
@ApiModel( description = "Intrusion Prevention rule details. Intrusion prevention rules define a set of conditions " +
        "that are compared to the payload session and application layers of network packets (such as DNS, HTTP, SSL, " +
        "and SMTP), as well as the sequence of those packets according to those higher-layer protocols." )
public class IntrusionPreventionRule {
    /**
     * Rule categories, each with a fixed numeric code from 1 for CUSTOM to 7 for INFO. JSON uses
     * the lowercase label instead, so a rule arriving as "exploit" becomes EXPLOIT, whose getValue
     * is 4.
     */
    public enum Type implements APIEnum {
        @JsonProperty( "custom" ) CUSTOM( 1 ),
        @JsonProperty( "smart" ) SMART( 2 ),
        @JsonProperty( "vulnerability" ) VULNERABILITY( 3 ),
        @JsonProperty( "exploit" ) EXPLOIT( 4 ),
        @JsonProperty( "hidden" ) HIDDEN( 5 ),
        @JsonProperty( "policy" ) POLICY( 6 ),
        @JsonProperty( "info" ) INFO( 7 );

        private final int value;

        Type( int value ) {
            this.value = value;
        }

        /**
         * Returns the numeric code that APIEnum requires; this is the same number forValue accepts
         * back.
         */
        @Override
        public int getValue() {
            return value;
        }

        /**
         * Scans values() in declaration order and returns the first constant whose code matches.
         * For example, forValue(3) passes CUSTOM and SMART and returns VULNERABILITY. A code with
         * no constant, such as 0 or 8, throws IllegalArgumentException, and the exception message
         * is the number itself.
         */
        public static Type forValue( int value ) {
            for (Type t : values()) {
                if (t.value == value) {
                    return t;
                }
            }
            throw new IllegalArgumentException( String.valueOf( value ) );
        }
    }

    /**
     * Priority codes start at 0, while Type and Severity start at 1. So Priority.forValue(0) gives
     * LOWEST, but Severity.forValue(0) throws.
     */
    public enum Priority implements APIEnum {
        @JsonProperty( "lowest" ) LOWEST( 0 ),
        @JsonProperty( "low" ) LOW( 1 ),
        @JsonProperty( "normal" ) NORMAL( 2 ),
        @JsonProperty( "high" ) HIGH( 3 ),
        @JsonProperty( "highest" ) HIGHEST( 4 );

        private final int value;

        Priority( int value ) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }

        /**
         * Uses the same linear search as Type.forValue. forValue(4) returns HIGHEST after four
         * failed comparisons, and any code outside 0 to 4 throws IllegalArgumentException.
         */
        public static Priority forValue( int value ) {
            for (Priority t : values()) {
                if (t.value == value) {
                    return t;
                }
            }
            throw new IllegalArgumentException( String.valueOf( value ) );
        }
    }

    /**
     * Severity shares the labels "low" and "high" with Priority but is a separate type, so a JSON
     * label alone does not say which field it belongs to. Codes run from 1 to 4.
     */
    public enum Severity implements APIEnum {
        @JsonProperty( "low" ) LOW( 1 ),
        @JsonProperty( "medium" ) MEDIUM( 2 ),
        @JsonProperty( "high" ) HIGH( 3 ),
        @JsonProperty( "critical" ) CRITICAL( 4 );

        private final int value;

        Severity( int value ) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }

        /**
         * No constant has code 0, so a zero or negative code throws instead of falling back to
         * LOW.
         */
        public static Severity forValue( int value ) {
            for (Severity t : values()) {
                if (t.value == value) {
                    return t;
                }
            }
            throw new IllegalArgumentException( String.valueOf( value ) );
        }
    }

    /**
     * Template codes do not follow declaration order: CUSTOM is listed last but has code 0, so
     * ordinal() and getValue() disagree for every constant (SIGNATURE has ordinal 0 but code 1).
     * Code that stores or compares templates needs getValue(), not ordinal(). This CUSTOM is
     * distinct from Type.CUSTOM, which has code 1.
     */
    public enum Template implements APIEnum {
        @JsonProperty( "signature" ) SIGNATURE( 1 ),
        @JsonProperty( "start-end-patterns" ) START_END_PATTERNS( 2 ),
        @JsonProperty( "custom" ) CUSTOM( 0 );

        private final int value;

        Template( int value ) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }

        /**
         * forValue(0) walks past SIGNATURE and START_END_PATTERNS and matches CUSTOM on the third
         * comparison. Any code other than 0, 1 or 2 throws IllegalArgumentException.
         */
        public static Template forValue( int value ) {
            for (Template t : values()) {
                if (t.value == value) {
                    return t;
                }
            }
            throw new IllegalArgumentException( String.valueOf( value ) );
        }
    }

    /**
     * Condition does not implement APIEnum and carries a string code instead of a number. Its JSON
     * label and code differ: "all" in JSON becomes ALL, whose getValue is "pgall".
     */
    public enum Condition {
        @JsonProperty( "all" ) ALL( "pgall" ),
        @JsonProperty( "any" ) ANY( "pgany" ),
        @JsonProperty( "none" ) NONE( "pgnone" );

        private final String value;

        Condition( String value ) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matches only the internal code, not the JSON label, so forValue("pgany") returns ANY but
         * forValue("any") throws. The comparison is case sensitive. A null argument matches no
         * constant because String.equals(null) is false, so it throws IllegalArgumentException
         * with a null message.
         */
        public static Condition forValue( String value ) {
            for (Condition t : values()) {
                if (t.value.equals( value )) {
                    return t;
                }
            }
            throw new IllegalArgumentException( value );
        }
    }

    /**
     * Like Condition, Action maps a JSON label to a separate string code. LOG_ONLY is written as
     * "log-only" in JSON but its code is "log", while DROP uses "drop" for both.
     */
    public enum Action {
        @JsonProperty( "drop" ) DROP( "drop" ),
        @JsonProperty( "log-only" ) LOG_ONLY( "log" );

        private final String value;

        Action( String value ) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Looks up by code, so forValue("log") gives LOG_ONLY, while forValue("log-only") throws
         * IllegalArgumentException carrying that string.
         */
        public static Action forValue( String value ) {
            for (Action t : values()) {
                if (t.value.equals( value )) {
                    return t;
                }
            }
            throw new IllegalArgumentException( value );
        }
    }

    /**
     * UNKNOWN has the negative code -1 and is declared between IGNORED and DISABLED. The codes are
     * therefore neither contiguous nor sorted: getValue() over values() yields 1, 2, -1, 3.
     */
    public enum RecommendationsMode implements APIEnum {
        @JsonProperty( "enabled" ) ENABLED( 1 ),
        @JsonProperty( "ignored" ) IGNORED( 2 ),
        @JsonProperty( "unknown" ) UNKNOWN( -1 ),
        @JsonProperty( "disabled" ) DISABLED( 3 );

        private final int value;

        RecommendationsMode( int value ) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }

        /**
         * forValue(-1) returns UNKNOWN on the third comparison. A code of 0, or any code above 3,
         * throws IllegalArgumentException.
         */
        public static RecommendationsMode forValue( int value ) {
            for (RecommendationsMode t : values()) {
                if (t.value == value) {
                    return t;
                }
            }
            throw new IllegalArgumentException( String.valueOf( value ) );
        }
    }

    /**
     * READ_ONLY access makes Jackson write the ID into output but ignore an incoming "ID" key when
     * reading. Java callers can still set it with setID or withID.
     */
    @JsonProperty( value = "ID", access = JsonProperty.Access.READ_ONLY )
    @ApiModelProperty( value = "ID of the IntrusionPreventionRule. Searchable as ID.", accessMode = ApiModelProperty.AccessMode.READ_ONLY )
    private Integer id;

    @ApiModelProperty( value = "Name of the IntrusionPreventionRule. Searchable as String." )
    private String name;

    @ApiModelProperty( value = "Description of the IntrusionPreventionRule. Searchable as String." )
    private String description;

    /**
     * Stored as a String and never parsed or compared as a version here.
     */
    @ApiModelProperty( value = "Version of the Deep Security agent or appliance required to support the rule. Searchable as String." )
    private String minimumAgentVersion;

    /**
     * Boxed Integer, like every numeric and boolean field in this class, so null can mark a value
     * that was never supplied, separate from 0 or false.
     */
    @ApiModelProperty( value = "ID of the application type for the IntrusionPreventionRule. Searchable as Numeric." )
    private Integer applicationTypeID;

    /**
     * Serialized through the Priority labels, so JSON carries "high" rather than 3. The numeric
     * code is reached only through getValue.
     */
    @ApiModelProperty( value = "Priority level of the rule. Higher priority rules are applied before lower priority rules. Searchable as Choice." )
    private Priority priority;

    @ApiModelProperty( value = "Severity level of the rule. Severity levels can be used as sorting criteria and affect event rankings. Searchable as Choice." )
    private Severity severity;

    /**
     * Kept as a String, so a score such as 7.5 round-trips as the text received. The explicit name
     * sets the JSON key to "CVSSScore" instead of one derived from the field name.
     */
    @JsonProperty( "CVSSScore" )
    @ApiModelProperty( value = "A measure of the severity of the vulnerability according the National Vulnerability Database. Searchable as String or as Numeric." )
    private String cvssScore;

    /**
     * Array of CVE identifiers under the JSON key "CVE". A null array and an empty array are
     * distinct states.
     */
    @JsonProperty( "CVE" )
    @ApiModelProperty( value = "List of CVEs associated with the IntrusionPreventionRule. Searchable as String." )
    private String[] cve;

    /**
     * detectOnly and the four logging flags below are independent Booleans. The conditions in
     * their descriptions about when one flag is unavailable are not enforced by any setter in this
     * class.
     */
    @ApiModelProperty( value = "In detect mode, the rule creates an event log and does not interfere with traffic." )
    private Boolean detectOnly;

    @ApiModelProperty( value = "Enable to prevent event logs from being created when the rule is triggered. Not available if detectOnly is true. Searchable as Boolean." )
    private Boolean eventLoggingDisabled;

    @ApiModelProperty( value = "Generate an event every time a packet is dropped for the rule. Not available if eventLoggingDisabled is true. Searchable as Boolean." )
    private Boolean generateEventOnPacketDrop;

    @ApiModelProperty( value = "Enabled to include package data in the event logs. Not available if eventLoggingDisabled is true. Searchable as Boolean." )
    private Boolean alwaysIncludePacketData;

    @ApiModelProperty( value = "Enable to log additional packets preceeding and following the packet that the rule detected. Not available if eventLoggingDisabled is true. Searchable as Boolean." )
    private Boolean debugModeEnabled;

    @ApiModelProperty( value = "Type of IntrusionPreventionRule. Searchable as Choice." )
    private Type type;

    /**
     * Milliseconds since the epoch as a Long, so 1000 means one second after the epoch. Null means
     * no timestamp was given.
     */
    @ApiModelProperty( value = "Timestamp of the date the rule was released, in milliseconds since epoch. Searchable as Date." )
    private Long originalIssue;

    @ApiModelProperty( value = "Timestamp of the last rule modification, in milliseconds since epoch. Searchable as Date." )
    private Long lastUpdated;

    /**
     * Read-only to Jackson, like ID: written on output and ignored on input, though setIdentifier
     * can still change it from Java.
     */
    @JsonProperty( access = JsonProperty.Access.READ_ONLY )
    @ApiModelProperty( value = "Unique identification tag of the rule. Searchable as String.", accessMode = ApiModelProperty.AccessMode.READ_ONLY )
    private String identifier;

    /**
     * The model descriptions tie signature to SIGNATURE; start, patterns, end and condition to
     * START_END_PATTERNS; and customXML to CUSTOM. Nothing in this class clears or checks the
     * other fields when the template changes.
     */
    @ApiModelProperty( value = "Type of template for the IntrusionPreventionRule. Applicable only to custom rules." )
    private Template template;

    @ApiModelProperty( value = "Signature of the rule. Applicable to custom rules with template type signature." )
    private String signature;

    @ApiModelProperty( value = "Start pattern of the rule. Applicable to custom rules with template type start-end-patterns." )
    private String start;

    /**
     * The setter keeps the caller's array reference without copying, so later changes to that
     * array show through getPatterns.
     */
    @ApiModelProperty( value = "Body patterns of the rule, which must be found between start and end patterns. Applicable to custom rules with template type start-end-patterns." )
    private String[] patterns;

    @ApiModelProperty( value = "End pattern of the rule. Applicable to custom rules with template type start-end-patterns." )
    private String end;

    @ApiModelProperty( value = "Enable to make signatures and patterns case sensitive. Applicable to custom rules with template type signature or start-end-patterns." )
    private Boolean caseSensitive;

    /**
     * Serialized by its JSON label ("all", "any" or "none"); the pg-prefixed code is reached only
     * through getValue.
     */
    @ApiModelProperty( value = "Condition to determine if the rule is triggered. Applicable to custom rules with template type start-end-patterns." )
    private Condition condition;

    /**
     * JSON carries "drop" or "log-only", while getValue gives "drop" or "log".
     */
    @ApiModelProperty( value = "Action to apply if the rule is triggered. Applicable to custom rules with template type signature or start-end-patterns." )
    private Action action;

    @ApiModelProperty( value = "The custom XML used to define the rule. Applicable to custom rules with template type custom." )
    private String customXML;

    @ApiModelProperty( value = "Enable to raise an alert when the rule logs an event. Searchable as Boolean." )
    private Boolean alertEnabled;

    /**
     * As an Integer this keeps three states apart: null leaves the schedule unspecified, 0 is the
     * value the description gives for removing an assignment, and any other number is an ID.
     */
    @ApiModelProperty( value = "ID of the schedule which defines times during which the rule is active. Set to 0 to remove any assignment. Searchable as Numeric." )
    private Integer scheduleID;

    @ApiModelProperty( value = "ID of the context in which the rule is applied. Set to 0 to remove any assignment. Searchable as Numeric." )
    private Integer contextID;

    /**
     * Any of the four constants, including UNKNOWN, can be stored here, because the setter does
     * not limit the value to enabled or ignored.
     */
    @ApiModelProperty( value = "Indicates whether recommendation scans consider the IntrusionPreventionRule. Can be set to enabled or ignored. Custom rules cannot be recommended. Searchable as Choice." )
    private RecommendationsMode recommendationsMode;

    /**
     * Read-only to Jackson: written out, but ignored when present in incoming JSON.
     */
    @JsonProperty( access = JsonProperty.Access.READ_ONLY )
    @ApiModelProperty( value = "True when the rule has no dependencies.", accessMode = ApiModelProperty.AccessMode.READ_ONLY )
    private Boolean canBeAssignedAlone;

    /**
     * Holds the ModuleRuleIDs object as given. This class neither reads its contents nor assigns
     * the listed rules.
     */
    @ApiModelProperty( value = "IDs of intrusion prevention rules the rule depends on, which will be automatically assigned if this rule is assigned." )
    private ModuleRuleIDs dependsOnRuleIDs;

    /**
     * The getter and setter use the uppercase ID spelling while the field is named id; the field's
     * annotation supplies the JSON key.
     */
    public Integer getID() {
        return id;
    }

    public void setID( Integer id ) {
        this.id = id;
    }

    /**
     * Sets the field on this same instance and returns it, so it does not build a copy:
     * rule.withID(5).withName("a") changes rule itself. Every with-method below follows this
     * pattern.
     */
    public IntrusionPreventionRule withID( Integer id ) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public IntrusionPreventionRule withName( String name ) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription( String description ) {
        this.description = description;
    }

    public IntrusionPreventionRule withDescription( String description ) {
        this.description = description;
        return this;
    }

    public String getMinimumAgentVersion() {
        return minimumAgentVersion;
    }

    public void setMinimumAgentVersion( String minimumAgentVersion ) {
        this.minimumAgentVersion = minimumAgentVersion;
    }

    public IntrusionPreventionRule withMinimumAgentVersion( String minimumAgentVersion ) {
        this.minimumAgentVersion = minimumAgentVersion;
        return this;
    }

    public Integer getApplicationTypeID() {
        return applicationTypeID;
    }

    public void setApplicationTypeID( Integer applicationTypeID ) {
        this.applicationTypeID = applicationTypeID;
    }

    public IntrusionPreventionRule withApplicationTypeID( Integer applicationTypeID ) {
        this.applicationTypeID = applicationTypeID;
        return this;
    }

    public Priority getPriority() {
        return priority;
    }

    public void setPriority( Priority priority ) {
        this.priority = priority;
    }

    public IntrusionPreventionRule withPriority( Priority priority ) {
        this.priority = priority;
        return this;
    }

    public Severity getSeverity() {
        return severity;
    }

    public void setSeverity( Severity severity ) {
        this.severity = severity;
    }

    public IntrusionPreventionRule withSeverity( Severity severity ) {
        this.severity = severity;
        return this;
    }

    /**
     * Repeats the key on the getter so that serializing through the accessor uses "CVSSScore"
     * rather than a name derived from getCVSSScore.
     */
    @JsonProperty( "CVSSScore" )
    public String getCVSSScore() {
        return cvssScore;
    }

    public void setCVSSScore( String cvssScore ) {
        this.cvssScore = cvssScore;
    }

    public IntrusionPreventionRule withCVSSScore( String cvssScore ) {
        this.cvssScore = cvssScore;
        return this;
    }

    /**
     * Returns the stored array itself rather than a copy, so writes into the result change this
     * rule.
     */
    public String[] getCVE() {
        return cve;
    }

    public void setCVE( String[] cve ) {
        this.cve = cve;
    }

    public IntrusionPreventionRule withCVE( String[] cve ) {
        this.cve = cve;
        return this;
    }

    /**
     * Returns the Boolean as stored, which may be null. Unboxing the result into a boolean throws
     * NullPointerException if the field was never set.
     */
    public Boolean isDetectOnly() {
        return detectOnly;
    }

    public void setDetectOnly( Boolean detectOnly ) {
        this.detectOnly = detectOnly;
    }

    public IntrusionPreventionRule withDetectOnly( Boolean detectOnly ) {
        this.detectOnly = detectOnly;
        return this;
    }

    public Type getType() {
        return type;
    }

    public void setType( Type type ) {
        this.type = type;
    }

    public IntrusionPreventionRule withType( Type type ) {
        this.type = type;
        return this;
    }

    public Long getOriginalIssue() {
        return originalIssue;
    }

    public void setOriginalIssue( Long originalIssue ) {
        this.originalIssue = originalIssue;
    }

    public IntrusionPreventionRule withOriginalIssue( Long originalIssue ) {
        this.originalIssue = originalIssue;
        return this;
    }

    public Long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated( Long lastUpdated ) {
        this.lastUpdated = lastUpdated;
    }

    public IntrusionPreventionRule withLastUpdated( Long lastUpdated ) {
        this.lastUpdated = lastUpdated;
        return this;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Reaches the identifier only from Java; JSON input cannot change it because the field has
     * read-only access.
     */
    public void setIdentifier( String identifier ) {
        this.identifier = identifier;
    }

    public IntrusionPreventionRule withIdentifier( String identifier ) {
        this.identifier = identifier;
        return this;
    }

    public Template getTemplate() {
        return template;
    }

    public void setTemplate( Template template ) {
        this.template = template;
    }

    /**
     * Does not reset signature, patterns or customXML, so values for the previous template remain
     * in the object after a switch.
     */
    public IntrusionPreventionRule withTemplate( Template template ) {
        this.template = template;
        return this;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature( String signature ) {
        this.signature = signature;
    }

    public IntrusionPreventionRule withSignature( String signature ) {
        this.signature = signature;
        return this;
    }

    public String getStart() {
        return start;
    }

    public void setStart( String start ) {
        this.start = start;
    }

    public IntrusionPreventionRule withStart( String start ) {
        this.start = start;
        return this;
    }

    public String[] getPatterns() {
        return patterns;
    }

    public void setPatterns( String[] patterns ) {
        this.patterns = patterns;
    }

    /**
     * Shares the passed array in the same way as setPatterns, so reusing that array for another
     * rule links the two rules.
     */
    public IntrusionPreventionRule withPatterns( String[] patterns ) {
        this.patterns = patterns;
        return this;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd( String end ) {
        this.end = end;
    }

    public IntrusionPreventionRule withEnd( String end ) {
        this.end = end;
        return this;
    }

    public Boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive( Boolean caseSensitive ) {
        this.caseSensitive = caseSensitive;
    }

    public IntrusionPreventionRule withCaseSensitive( Boolean caseSensitive ) {
        this.caseSensitive = caseSensitive;
        return this;
    }

    public Condition getCondition() {
        return condition;
    }

    public void setCondition( Condition condition ) {
        this.condition = condition;
    }

    public IntrusionPreventionRule withCondition( Condition condition ) {
        this.condition = condition;
        return this;
    }

    public Action getAction() {
        return action;
    }

    public void setAction( Action action ) {
        this.action = action;
    }

    public IntrusionPreventionRule withAction( Action action ) {
        this.action = action;
        return this;
    }

    public String getCustomXML() {
        return customXML;
    }

    public void setCustomXML( String customXML ) {
        this.customXML = customXML;
    }

    public IntrusionPreventionRule withCustomXML( String customXML ) {
        this.customXML = customXML;
        return this;
    }

    /**
     * Like the other is-prefixed getters in this class, this returns a boxed Boolean that may be
     * null.
     */
    public Boolean isEventLoggingDisabled() {
        return eventLoggingDisabled;
    }

    public void setEventLoggingDisabled( Boolean eventLoggingDisabled ) {
        this.eventLoggingDisabled = eventLoggingDisabled;
    }

    public IntrusionPreventionRule withEventLoggingDisabled( Boolean eventLoggingDisabled ) {
        this.eventLoggingDisabled = eventLoggingDisabled;
        return this;
    }

    public Boolean isGenerateEventOnPacketDrop() {
        return generateEventOnPacketDrop;
    }

    public void setGenerateEventOnPacketDrop( Boolean generateEventOnPacketDrop ) {
        this.generateEventOnPacketDrop = generateEventOnPacketDrop;
    }

    public IntrusionPreventionRule withGenerateEventOnPacketDrop( Boolean generateEventOnPacketDrop ) {
        this.generateEventOnPacketDrop = generateEventOnPacketDrop;
        return this;
    }

    public Boolean isAlwaysIncludePacketData() {
        return alwaysIncludePacketData;
    }

    public void setAlwaysIncludePacketData( Boolean alwaysIncludePacketData ) {
        this.alwaysIncludePacketData = alwaysIncludePacketData;
    }

    public IntrusionPreventionRule withAlwaysIncludePacketData( Boolean alwaysIncludePacketData ) {
        this.alwaysIncludePacketData = alwaysIncludePacketData;
        return this;
    }

    public Boolean isDebugModeEnabled() {
        return debugModeEnabled;
    }

    public void setDebugModeEnabled( Boolean debugModeEnabled ) {
        this.debugModeEnabled = debugModeEnabled;
    }

    public IntrusionPreventionRule withDebugModeEnabled( Boolean debugModeEnabled ) {
        this.debugModeEnabled = debugModeEnabled;
        return this;
    }

    public Boolean isAlertEnabled() {
        return alertEnabled;
    }

    public void setAlertEnabled( Boolean alertEnabled ) {
        this.alertEnabled = alertEnabled;
    }

    public IntrusionPreventionRule withAlertEnabled( Boolean alertEnabled ) {
        this.alertEnabled = alertEnabled;
        return this;
    }

    /**
     * Returns null when no schedule was set, so comparing the result with 0 needs a null check
     * first to avoid unboxing errors.
     */
    public Integer getScheduleID() {
        return scheduleID;
    }

    public void setScheduleID( Integer scheduleID ) {
        this.scheduleID = scheduleID;
    }

    public IntrusionPreventionRule withScheduleID( Integer scheduleID ) {
        this.scheduleID = scheduleID;
        return this;
    }

    public Integer getContextID() {
        return contextID;
    }

    public void setContextID( Integer contextID ) {
        this.contextID = contextID;
    }

    public IntrusionPreventionRule withContextID( Integer contextID ) {
        this.contextID = contextID;
        return this;
    }

    public RecommendationsMode getRecommendationsMode() {
        return recommendationsMode;
    }

    public void setRecommendationsMode( RecommendationsMode recommendationsMode ) {
        this.recommendationsMode = recommendationsMode;
    }

    public IntrusionPreventionRule withRecommendationsMode( RecommendationsMode recommendationsMode ) {
        this.recommendationsMode = recommendationsMode;
        return this;
    }

    /**
     * After deserialization this is null whatever the input contained, since Jackson ignores the
     * key on read. Only setCanBeAssignedAlone or withCanBeAssignedAlone fill it.
     */
    public Boolean isCanBeAssignedAlone() {
        return canBeAssignedAlone;
    }

    public void setCanBeAssignedAlone( Boolean canBeAssignedAlone ) {
        this.canBeAssignedAlone = canBeAssignedAlone;
    }

    public IntrusionPreventionRule withCanBeAssignedAlone( Boolean canBeAssignedAlone ) {
        this.canBeAssignedAlone = canBeAssignedAlone;
        return this;
    }

    /**
     * Returns the held ModuleRuleIDs reference, which may be null if never set.
     */
    public ModuleRuleIDs getDependsOnRuleIDs() {
        return dependsOnRuleIDs;
    }

    public void setDependsOnRuleIDs( ModuleRuleIDs dependsOnRuleIDs ) {
        this.dependsOnRuleIDs = dependsOnRuleIDs;
    }

    /**
     * Replaces the dependency reference and returns this for chaining, like the other
     * with-methods.
     */
    public IntrusionPreventionRule withDependsOnRuleIDs( ModuleRuleIDs dependsOnRuleIDs ) {
        this.dependsOnRuleIDs = dependsOnRuleIDs;
        return this;
    }
}
