/*
 * Carries one tenant's settings and status between the API and its JSON form, with Jackson
 * annotations setting each JSON name and Swagger annotations giving the documented descriptions.
 * Fields marked READ_ONLY are written into responses but ignored when a request body is read, so
 * clients cannot set them even though the Java setters still can. Two nested enums turn JSON
 * strings into integer codes through getValue, and TenantState can convert a code back with
 * forValue. Every field has a getter, a setter and a chaining with-method, and none of them
 * validates or copies anything.
 */
package com.pelsavio.ds.api.base.tenant.objects;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.base.administrator.objects.Administrator;
import com.pelsavio.ds.api.base.common.enums.Locale;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * The model description is itself JSON text, pairing the readable description with a document-type
 * tag that the Swagger tooling reads.
 */
@ApiModel(description = "{\"description\":\"Tenant details.\",\"dsmswaggerDocumentTypes\":[\"DSM_SWAGGER_DOC_TYPE:T0\"]}")
@JsonRootName("tenant")
public class Tenant {

    /**
     * Exposed as "ID" rather than the field name, and READ_ONLY, so an ID sent in a request body
     * is dropped on input and the value comes only from server-side code calling setTenantID or
     * withTenantID.
     */
    @JsonProperty(value = "ID", access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "ID of the tenant. Searchable as ID.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Integer tenantID;

    /**
     * A Long, unlike tenantID which is an Integer, so the two ID accessors take different boxed
     * types.
     */
    @ApiModelProperty(value = "ID of the tenant database server. Searchable as Numeric.")
    private Long databaseServerID;

    @ApiModelProperty(value = "Display name of the tenant. Searchable as String.")
    private String name;

    @ApiModelProperty(value = "Description of the tenant. Searchable as String.")
    private String description;

    /**
     * The explicit name "guid" fixes the lower-case JSON key, whatever the Java field and accessor
     * spell it as.
     */
    @JsonProperty("guid")
    @ApiModelProperty(value = "GUID of the tenant. Used for global identification of the tenant. Searchable as String.")
    private String GUID;

    /**
     * Read-only like tenantID, so a token sent by a client is ignored and only one set by server
     * code is returned.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Activation token required to invoke agent-initiated activation for non-primary tenant users.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String agentInitiatedActivationPassword;

    @ApiModelProperty(value = "Time zone ID of the tenant (for example: " + "\"America/New_York\"). Searchable as String.")
    private String timeZone;

    /**
     * The same JsonFormat feature is also placed on getLocale, so the field and the getter agree
     * on how the Locale value is handled.
     */
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
    @ApiModelProperty(value = "Locale of the tenant. Determines the language of the Deep Security Manager user interface.")
    private Locale locale;

    @ApiModelProperty(value = "Populates the Deep Security Manager database with simulated computers, events, alerts and other data. Useful for testing environments. Set to true to enable. Searchable as Boolean.")
    private Boolean demoMode;

    /**
     * The JSON carries an array of the TenantModulesVisible strings below, for example
     * ["firewall","log-inspection"], and each is mapped to its enum constant.
     */
    @ApiModelProperty(value = "Protection modules shown within the Deep Security Manager. All modules are visible by default.")
    private TenantModulesVisible[] modulesVisible;

    @ApiModelProperty(value = "Controls whether unlicensed protection modules appear in the Deep Security Manager for tenants. Set to true to hide all unlicensed protection modules. Searchable as Boolean.")
    private Boolean hideUnlicensedModules;

    @ApiModelProperty(value = "Timestamp indicates the last time any tenant user signed in, in milliseconds since epoch. Searchable as Date.")
    private Long lastSigninTime;

    @ApiModelProperty(value = "State of the tenant. Searchable as Choice.")
    private TenantState tenantState;

    /**
     * Stored as an array of separate strings as received, and nothing in this class splits or
     * checks them.
     */
    @ApiModelProperty(value = "List of comma-delimited activation codes for the protection modules. Applicable only during the creation of a tenant in a 'Per-Tenant' licensing environment.")
    private String[] activationCodes;

    /**
     * Not marked read-only, so it is accepted in request bodies, unlike primaryContacts, which is
     * output only.
     */
    @ApiModelProperty(value = "First administrator created for the tenant. " + "Only the username, password and emailAddress fields will be used during creation.")
    private Administrator administrator;

    /**
     * Output-only administrators, so a primaryContacts array in a request is not bound to this
     * field.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Primary contacts of the tenant." + " Only the ID, roleID, username, and emailAddress fields are returned in responses.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Administrator[] primaryContacts;

    /**
     * Marked read-only in both the Swagger and the Jackson annotations, so the documentation and
     * the actual binding agree that clients cannot set it.
     */
    @ApiModelProperty(value = "{\"description\":\"Cloud One  Account ID.\",\"dsmswaggerDocumentTypes\":[\"DSM_SWAGGER_DOC_TYPE:DSAAS\"]}", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private String cloudOneAccountID;

    

    public enum TenantState implements APIEnum {
        @JsonProperty("undefined") UNDEFINED(com.pelsavio.ds.platform.objects.mt.TenantState.UNDEFINED.getStateCode()),
        @JsonProperty("created") CREATED(com.pelsavio.ds.platform.objects.mt.TenantState.CREATED.getStateCode()),
        @JsonProperty("active") ACTIVE(com.pelsavio.ds.platform.objects.mt.TenantState.ACTIVE.getStateCode()),
        @JsonProperty("suspended") SUSPENDED(com.pelsavio.ds.platform.objects.mt.TenantState.SUSPENDED.getStateCode()),
        @JsonProperty("suspended-db-locked") SUSPENDED_DB_LOCKED(com.pelsavio.ds.platform.objects.mt.TenantState.SUSPENDED_DB_LOCKED.getStateCode()),
        @JsonProperty("pending-deletion") PENDING_DELETION(com.pelsavio.ds.platform.objects.mt.TenantState.PENDING_DELETION.getStateCode()),
        @JsonProperty("db-upgrade-failure") DB_UPGRADE_FAILURE(com.pelsavio.ds.platform.objects.mt.TenantState.DB_UPGRADE_FAILURE.getStateCode()),
        @JsonProperty("confirmation-required") CONFIRMATION_REQUIRED(com.pelsavio.ds.platform.objects.mt.TenantState.CONFIRMATION_REQUIRED.getStateCode()),
        @JsonProperty("cache-requires-initialization") CACHE_REQUIRES_INITIALIZATION(com.pelsavio.ds.platform.objects.mt.TenantState.CACHE_REQUIRES_INITIALIZATION.getStateCode()),
        @JsonProperty("cache-initializing") CACHE_INITIALIZING(com.pelsavio.ds.platform.objects.mt.TenantState.CACHE_INITIALIZING.getStateCode()),
        @JsonProperty("cache-ready-for-use") CACHE_READY_FOR_USE(com.pelsavio.ds.platform.objects.mt.TenantState.CACHE_READY_FOR_USE.getStateCode()),
        @JsonProperty("cache-activating") CACHE_ACTIVATING(com.pelsavio.ds.platform.objects.mt.TenantState.CACHE_ACTIVATING.getStateCode());

        private final int value;

        TenantState(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }

        /**
         * Scans values() in declaration order and returns the first constant whose code matches,
         * so if two platform states shared a code the earlier constant here would win. A code with
         * no match throws IllegalArgumentException whose message is just the number, for example
         * "42".
         */
        public static TenantState forValue(int value) {
            for (TenantState t : TenantState.values()) {
                if (t.value == value) {
                    return t;
                }
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }

    /**
     * Unlike TenantState, the codes here are fixed literals from 0 to 10. For example, FW is
     * written as "firewall" and getValue returns 3, while ALL, written as "all", is code 0.
     */
    public enum TenantModulesVisible implements APIEnum {
        @JsonProperty("all") ALL(0),
        @JsonProperty("anti-malware") AM(1),
        @JsonProperty("web-reputation") WRS(2),
        @JsonProperty("firewall") FW(3),
        @JsonProperty("intrusion-prevention") DPI(4),
        @JsonProperty("integrity-monitoring") IM(5),
        @JsonProperty("log-inspection") LI(6),
        @JsonProperty("application-control") AC(7),
        @JsonProperty("SAP") SAP(8),
        @JsonProperty("activity-monitoring") SENSOR(9),
        @JsonProperty("container-control") CCTRL(10);

        private final int value;

        @Override
        public int getValue() {
            return value;
        }

        private TenantModulesVisible(int value) {
            this.value = value;
        }
    }

    public Integer getTenantID() {
        return tenantID;
    }

    public void setTenantID(Integer tenantID) {
        this.tenantID = tenantID;
    }

    /**
     * Each with-method changes this same instance and returns it, so calls can be chained, as in
     * new Tenant().withName("a").withTimeZone("America/New_York"); no copy is made.
     */
    public Tenant withTenantID(Integer tenantID) {
        this.tenantID = tenantID;
        return this;
    }

    public Long getDatabaseServerID() {
        return databaseServerID;
    }

    public void setDatabaseServerID(Long databaseServerID) {
        this.databaseServerID = databaseServerID;
    }

    public Tenant withDatabaseServerID(Long databaseServerID) {
        this.databaseServerID = databaseServerID;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Tenant withName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Tenant withDescription(String description) {
        this.description = description;
        return this;
    }

    public String getGUID() {
        return GUID;
    }

    /**
     * The parameter is named gUID, so the plain assignment is unambiguous and still targets the
     * field GUID.
     */
    public void setGUID(String gUID) {
        GUID = gUID;
    }

    public Tenant withGUID(String gUID) {
        GUID = gUID;
        return this;
    }

    public String getAgentInitiatedActivationPassword() {
        return agentInitiatedActivationPassword;
    }

    public void setAgentInitiatedActivationPassword(String agentInitiatedActivationPassword) {
        this.agentInitiatedActivationPassword = agentInitiatedActivationPassword;
    }

    public Tenant withAgentInitiatedActivationPassword(String agentInitiatedActivationPassword) {
        this.agentInitiatedActivationPassword = agentInitiatedActivationPassword;
        return this;
    }

    /**
     * The getter repeats the field's JsonFormat, so serialization through the getter uses the same
     * feature as the field.
     */
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Unlike the other with-methods, this one goes through setLocale, so an override of setLocale
     * in a subclass also changes what withLocale does.
     */
    public Tenant withLocale(Locale locale) {
        setLocale(locale);
        return this;
    }

    

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public Tenant withTimeZone(String timeZone) {
        this.timeZone = timeZone;
        return this;
    }

    public Boolean getDemoMode() {
        return demoMode;
    }

    public void setDemoMode(Boolean demoMode) {
        this.demoMode = demoMode;
    }

    public Tenant withDemoMode(Boolean demoMode) {
        this.demoMode = demoMode;
        return this;
    }

    /**
     * Returns the stored array itself, so writing into it changes this tenant's visible-module
     * list.
     */
    public TenantModulesVisible[] getModulesVisible() {
        return modulesVisible;
    }

    /**
     * Keeps the caller's array by reference, so later changes the caller makes to that array show
     * through in this object.
     */
    public void setModulesVisible(TenantModulesVisible[] modulesVisible) {
        this.modulesVisible = modulesVisible;
    }

    public Tenant withModulesVisible(TenantModulesVisible[] modulesVisible) {
        this.modulesVisible = modulesVisible;
        return this;
    }

    public Boolean getHideUnlicensedModules() {
        return hideUnlicensedModules;
    }

    public void setHideUnlicensedModules(Boolean hideUnlicensedModules) {
        this.hideUnlicensedModules = hideUnlicensedModules;
    }

    public Tenant withHideUnlicensedModules(Boolean hideUnlicensedModules) {
        this.hideUnlicensedModules = hideUnlicensedModules;
        return this;
    }

    public Long getLastSigninTime() {
        return lastSigninTime;
    }

    public void setLastSigninTime(Long lastSigninTime) {
        this.lastSigninTime = lastSigninTime;
    }

    public Tenant withLastSigninTime(Long lastSigninTime) {
        this.lastSigninTime = lastSigninTime;
        return this;
    }

    public Administrator getAdministrator() {
        return administrator;
    }

    public void setAdministrator(Administrator administrator) {
        this.administrator = administrator;
    }

    public Tenant withAdministrator(Administrator administrator) {
        this.administrator = administrator;
        return this;
    }

    public Administrator[] getPrimaryContacts() {
        return primaryContacts;
    }

    public void setPrimaryContacts(Administrator[] primaryContacts) {
        this.primaryContacts = primaryContacts;
    }

    public Tenant withPrimaryContacts(Administrator[] primaryContacts) {
        this.primaryContacts = primaryContacts;
        return this;
    }

    public TenantState getTenantState() {
        return tenantState;
    }

    public void setTenantState(TenantState tenantState) {
        this.tenantState = tenantState;
    }

    public Tenant withTenantState(TenantState tenantState) {
        this.tenantState = tenantState;
        return this;
    }

    public String[] getActivationCodes() {
        return activationCodes;
    }

    public void setActivationCodes(String[] activationCodes) {
        this.activationCodes = activationCodes;
    }

    /**
     * Sets activationCodes just as setActivationCodes does and returns this for chaining; callers
     * must use this exact method name.
     */
    public Tenant withActionvationCodes(String[] activationCodes) {
        this.activationCodes = activationCodes;
        return this;
    }

    public String getCloudOneAccountID() {
        return cloudOneAccountID;
    }

    public void setCloudOneAccountID(String cloudOneAccountID) {
        this.cloudOneAccountID = cloudOneAccountID;
    }

    /**
     * Server code can set this value even though it is read-only in JSON; the read-only rule only
     * limits what request bodies can supply.
     */
    public Tenant withCloudOneAccountID(String cloudOneAccountID) {
        this.cloudOneAccountID = cloudOneAccountID;
        return this;
    }    
}
