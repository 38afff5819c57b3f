/*
 * Carries an API key between the REST API and APIKeyAPI. On save, the non-null fields of a request
 * instance are copied onto the administrator account; on convert, a new instance is filled from
 * the saved account through the with-methods. Every field is a reference type, so null can mean
 * "leave as is" on update. ID, created and secretKey are READ_ONLY for Jackson: values sent in a
 * request body are not read into them, and only responses carry them.
 */
package com.pelsavio.ds.api.base.apikey.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Details of an API key. Use API keys to authenticate requests with the manager.")
@JsonRootName("apiKey")
public class APIKey {
    /**
     * Filled by convert from the administrator ID; save never reads it.
     */
    @JsonProperty(value = "ID", access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "ID of the API key.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Integer id;
    /**
     * Read by save only when creating: it must be non-empty or save throws ValidationException,
     * and it becomes the account's username. On update it is ignored.
     */
    @ApiModelProperty(value = "Name of the API key.")
    private String keyName;
    @ApiModelProperty(value = "Description of the API key.")
    private String description;
    /**
     * Parsed with Locale.forLanguageTag, and save keeps only the country and language of the
     * result. A null value on create takes the primary tenant's default locale; on update it
     * leaves the locale unchanged.
     */
    @ApiModelProperty(value = "Locale of the API key, for example \"en-US\".")
    private String locale;
    @ApiModelProperty(value = "ID of the role assigned to the API key.")
    private Integer roleID;
    /**
     * A null value on create takes the context's time zone. Convert returns the zone's ID string.
     */
    @ApiModelProperty(value = "Time zone of the API key, for example \"America/New_York\".")
    private String timeZone;
    /**
     * Save sets a null value to TRUE on create, so the request object itself is changed. On
     * update, null leaves the account's active flag unchanged.
     */
    @ApiModelProperty(value = "If false, the API key is locked out.")
    private Boolean active;
    /**
     * Taken from the creation time. Save sets that time on create to the same date as the last
     * password change.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Date when the API key was created, in milliseconds since epoch.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Long created;
    /**
     * Save turns the milliseconds into a Date, so 0 becomes the epoch. Null leaves the stored
     * expiry unchanged, which means save cannot clear it.
     */
    @ApiModelProperty(value = "Expiry date, in milliseconds since epoch.")
    private Long expiryDate;
    /**
     * Set only when save's create branch produced a secret. It reads "keyGUID:secret" for the
     * primary tenant and "tenantGUID:keyGUID:secret" for other tenants.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Secret key used to authenticate API requests. Only returned when a new API key is created.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String secretKey;
    /**
     * Stored inverted as userEditable: true saves userEditable false, and convert returns the
     * negation of userEditable.
     */
    @ApiModelProperty(value = "If true, the API key is a service account that administrators cannot edit.")
    private Boolean serviceAccount;

    public Integer getID() {
        return id;
    }

    public void setID(Integer id) {
        this.id = id;
    }

    public APIKey withID(Integer id) {
        this.id = id;
        return this;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public APIKey withKeyName(String keyName) {
        this.keyName = keyName;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public APIKey withDescription(String description) {
        this.description = description;
        return this;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public APIKey withLocale(String locale) {
        this.locale = locale;
        return this;
    }

    public Integer getRoleID() {
        return roleID;
    }

    public void setRoleID(Integer roleID) {
        this.roleID = roleID;
    }

    public APIKey withRoleID(Integer roleID) {
        this.roleID = roleID;
        return this;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public APIKey withTimeZone(String timeZone) {
        this.timeZone = timeZone;
        return this;
    }

    public Boolean isActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public APIKey withActive(Boolean active) {
        this.active = active;
        return this;
    }

    public Long getCreated() {
        return created;
    }

    public void setCreated(Long created) {
        this.created = created;
    }

    public APIKey withCreated(Long created) {
        this.created = created;
        return this;
    }

    public Long getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Long expiryDate) {
        this.expiryDate = expiryDate;
    }

    public APIKey withExpiryDate(Long expiryDate) {
        this.expiryDate = expiryDate;
        return this;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public APIKey withSecretKey(String secretKey) {
        this.secretKey = secretKey;
        return this;
    }

    public Boolean isServiceAccount() {
        return serviceAccount;
    }

    public void setServiceAccount(Boolean serviceAccount) {
        this.serviceAccount = serviceAccount;
    }

    public APIKey withServiceAccount(Boolean serviceAccount) {
        this.serviceAccount = serviceAccount;
        return this;
    }
}
