/*
 * Holds one microservice API key as a plain data object that Jackson reads from and writes to
 * JSON, with Swagger annotations describing each field for the generated API docs. Every field is
 * a boxed type, so null stands for a value that was never set or was left out of a request. Each
 * field has a getter, a setter and a with-method that sets the field on this same instance and
 * returns it for chaining. The nested enum converts between the JSON service strings and integer
 * codes, and the copy constructor lets a subclass start from an existing key.
 */
package com.pelsavio.ds.api.base.microserviceapikey.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.dranotix.manager.core.db.Administrator;
import com.pelsavio.ds.api.APIEnum;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * The description string is itself JSON, holding the text shown in the docs and a list of document
 * types; the root name only wraps the output when the Jackson mapper has root wrapping turned on.
 */
@ApiModel(description = "{\"description\":\"Details of a microservice API key. Use microservice API keys to authenticate requests with Deep Security Manager via the microservice port.\",\"dsmswaggerDocumentTypes\":[\"DSM_SWAGGER_DOC_TYPE:MICROSERVICE\"]}")
@JsonRootName("microserviceAPIKey")
public class MicroserviceAPIKey{
    /**
     * Renamed to "ID" in JSON; READ_ONLY lets Jackson write it into responses but ignore it in
     * request bodies, so a client cannot choose the ID by sending one.
     */
    @JsonProperty(value = "ID", access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "ID of the microservice API Key. Searchable as ID.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Integer id;
    @ApiModelProperty(value = "Name. Searchable as String.")
    private String name;
    @ApiModelProperty(value = "Description of the microservice API key. Searchable as String.")
    private String description;
    @ApiModelProperty(value = "ID of the role assigned to the microservice API key. Searchable as Numeric.")
    private Integer roleID;
    @ApiModelProperty(value = "Service associated with the microservice API key. Searchable as Choice.")
    private ServiceName service;
    @ApiModelProperty(value = "If false, the microservice API key is locked out. Searchable as Boolean.")
    private Boolean active;
    /**
     * This and the other Long time fields count milliseconds since the Unix epoch, so 86400000
     * means one full day after it; null means no time is recorded.
     */
    @ApiModelProperty(value = "Date when microservice API key was created, in milliseconds since epoch. Searchable as Date.")
    private Long created;
    @ApiModelProperty(value = "Date of last successful authentication, in milliseconds since epoch. Searchable as Date.")
    private Long lastSignIn;
    @ApiModelProperty(value = "Date when a locked out microservice API key will be unlocked, in milliseconds since epoch. Searchable as Date.")
    private Long unlockTime;
    @ApiModelProperty(value = "Number of unsuccessful authentication attempts made since the last successful authentication. Searchable as Numeric.")
    private Integer unsuccessfulSignInAttempts;
    @ApiModelProperty(value = "Expiry date, in milliseconds since epoch. Searchable as Date.")
    private Long expiryDate;
    /**
     * READ_ONLY stops Jackson from taking a secret out of a request body; whatever code fills this
     * field decides when it reaches a response, and the copy constructor carries it into every
     * copy.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Secret key used to authenticate API requests. Only returned when creating a new microservice API key."
            , accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String secretKey;

    public enum ServiceName implements APIEnum {
        @JsonProperty("workload-security") WORKLOAD_SECURITY(Administrator.ServiceName.WORKLOAD_SECURITY.getValue()),
        @JsonProperty("network-security") NETWORK_SECURITY(Administrator.ServiceName.NETWORK_SECURITY.getValue()),
        @JsonProperty("application-security") APPLICATION_SECURITY(Administrator.ServiceName.APPLICATION_SECURITY.getValue());
        private final int value;

        ServiceName(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }

        /**
         * Linear search over all constants by code, so forValue(NETWORK_SECURITY.getValue())
         * returns NETWORK_SECURITY; if two constants ever held the same code, the one declared
         * first would win, and a code matching none throws instead of returning null.
         */
        public static ServiceName forValue(int value) {
            for (ServiceName t : ServiceName.values()) {
                if (t.getValue() == value) {
                    return t;
                }
            }
            // The message is only the unmatched code as text.
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }

    /**
     * Jackson needs this no-argument constructor to create an instance before it applies the JSON
     * properties.
     */
    public MicroserviceAPIKey() {
    }

    /**
     * Copies every field, id and secretKey included, by plain assignment; the field types are
     * immutable wrappers, strings and an enum, so the copy shares no changeable state with the
     * source. A null argument throws NullPointerException on the first getter call.
     */
    public MicroserviceAPIKey(MicroserviceAPIKey microserviceAPIKey) {
        this.id = microserviceAPIKey.getId();
        this.name = microserviceAPIKey.getName();
        this.description = microserviceAPIKey.getDescription();
        this.roleID = microserviceAPIKey.getRoleID();
        this.service = microserviceAPIKey.getService();
        this.active = microserviceAPIKey.isActive();
        this.created = microserviceAPIKey.getCreated();
        this.lastSignIn = microserviceAPIKey.getLastSignIn();
        this.unlockTime = microserviceAPIKey.getUnlockTime();
        this.unsuccessfulSignInAttempts = microserviceAPIKey.getUnsuccessfulSignInAttempts();
        this.expiryDate = microserviceAPIKey.getExpiryDate();
        this.secretKey = microserviceAPIKey.getSecretKey();
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * The with-methods change this object rather than building a new one, so chaining on a shared
     * instance changes it for every holder.
     */
    public MicroserviceAPIKey withId(Integer id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MicroserviceAPIKey withName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public MicroserviceAPIKey withDescription(String description) {
        this.description = description;
        return this;
    }

    public Integer getRoleID() {
        return roleID;
    }

    public void setRoleID(Integer roleID) {
        this.roleID = roleID;
    }

    public MicroserviceAPIKey withRoleID(Integer roleID) {
        this.roleID = roleID;
        return this;
    }

    public ServiceName getService() {
        return service;
    }

    public void setService(ServiceName service) {
        this.service = service;
    }

    public MicroserviceAPIKey withService(ServiceName service) {
        this.service = service;
        return this;
    }

    /**
     * Returns the boxed value, which may be null; unboxing it directly in a condition would then
     * throw NullPointerException.
     */
    public Boolean isActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public MicroserviceAPIKey withActive(Boolean active) {
        this.active = active;
        return this;
    }

    public Long getCreated() {
        return created;
    }

    public void setCreated(Long created) {
        this.created = created;
    }

    public MicroserviceAPIKey withCreated(Long created) {
        this.created = created;
        return this;
    }

    public Long getLastSignIn() {
        return lastSignIn;
    }

    public void setLastSignIn(Long lastSignIn) {
        this.lastSignIn = lastSignIn;
    }

    public MicroserviceAPIKey withLastSignIn(Long lastSignIn) {
        this.lastSignIn = lastSignIn;
        return this;
    }

    public Long getUnlockTime() {
        return unlockTime;
    }

    public void setUnlockTime(Long unlockTime) {
        this.unlockTime = unlockTime;
    }

    public MicroserviceAPIKey withUnlockTime(Long unlockTime) {
        this.unlockTime = unlockTime;
        return this;
    }

    public Integer getUnsuccessfulSignInAttempts() {
        return unsuccessfulSignInAttempts;
    }

    public void setUnsuccessfulSignInAttempts(Integer unsuccessfulSignInAttempts) {
        this.unsuccessfulSignInAttempts = unsuccessfulSignInAttempts;
    }

    public MicroserviceAPIKey withUnsuccessfulSignInAttempts(Integer unsuccessfulSignInAttempts) {
        this.unsuccessfulSignInAttempts = unsuccessfulSignInAttempts;
        return this;
    }

    public Long getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Long expiryDate) {
        this.expiryDate = expiryDate;
    }

    public MicroserviceAPIKey withExpiryDate(Long expiryDate) {
        this.expiryDate = expiryDate;
        return this;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public MicroserviceAPIKey withSecretKey(String secretKey) {
        this.secretKey = secretKey;
        return this;
    }
}
