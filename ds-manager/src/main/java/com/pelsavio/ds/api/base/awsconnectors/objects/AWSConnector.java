package com.pelsavio.ds.api.base.awsconnectors.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Request and response body for one AWS Cloud Connector. The with* methods set a field and return
 * this, so calls can be chained. validateForCreate checks which credentials were supplied.
 */
@JsonRootName("AWSConnector")
@ApiModel(description = "Defines an AWS Cloud Connector that is used to retrieve information from AWS.")
public class AWSConnector {

    /**
     * READ_ONLY means Jackson writes this ID out but ignores it in incoming JSON, so a client
     * cannot choose the ID.
     */
    @JsonProperty(value = "ID", access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "The Deep Security internal ID of the AWS Cloud Connector. Searchable as ID.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Integer internalId;

    @ApiModelProperty(value = "The AWS Connector's display name in DSM.")
    private String displayName;

    @ApiModelProperty(value = "The AWS Account ID. Searchable as String.")
    private String accountId;

    @ApiModelProperty(value = "The AWS Account Alias. Searchable as String.")
    private String accountAlias;

    @ApiModelProperty(value = "The AWS Access Key of the account. If used, Cross Account Role ARN is not required. Searchable as String.")
    private String accessKey;

    @ApiModelProperty(value = "The AWS Secret Key required to add the connector using an Access Key. Not present in returned objects.")
    private String secretKey;

    @ApiModelProperty(value = "The region to initialize the EC2 client in. This is an advanced option used if you want to access special regions. Searchable as String.")
    private String seedRegion;

    /**
     * A primitive boolean, so it is false when the JSON leaves it out. validateForCreate then
     * needs an access key or a role ARN.
     */
    @ApiModelProperty(value = "Specifies whether or not to use the DSM instance role to add the AWS Connector instead of an Access Key or a Cross Account Role ARN.")
    private boolean useInstanceRole;

    @ApiModelProperty(value = "The Cross Account Role ARN of the AWS account. If used, Access Key is not required. Searchable as String.")
    private String crossAccountRoleArn;

    /**
     * Milliseconds since epoch. It is null when no value has been set, for example 1700000000000
     * means a sync in November 2023 UTC.
     */
    @ApiModelProperty(value = "Timestamp of the last time the AWS Connector was successfully synchronized, in milliseconds since epoch. Searchable as Date.")
    private Long lastSyncTime;

    /**
     * The setter stores the caller's list reference as is. Later changes to that list show through
     * this object.
     */
    @ApiModelProperty(value = "The list of AWS regions that have been synchronized for the connector.")
    private List<AWSRegion> syncedRegions;

    /**
     * A wrapper type, so it is null until a value is set. The setter takes a primitive, so once it
     * is set it can never go back to null.
     */
    @ApiModelProperty(value = "A flag controlling whether or not Amazon Workspaces are enabled for the connector. Searchable as Boolean. Default is false.")
    private Boolean workspacesEnabled;

    /**
     * Enforces that exactly one credential source is given: access key, cross account role ARN, or
     * instance role. An access key also needs a secret key. StringUtils.isEmpty treats null and ""
     * alike, but a blank string of spaces counts as present. The checks run in a fixed order and
     * the first failure is the one reported. For example, an access key plus an ARN plus the
     * instance role gives tooManyCredentials, not otherKeysNotRequired.
     */
    public void validateForCreate() throws ValidationException {
        if (!StringUtils.isEmpty(getAccessKey()) && !StringUtils.isEmpty(getCrossAccountRoleArn())) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.amazon.tooManyCredentials"));
        }
        // None of the three sources is present. Because the flag is primitive, leaving
        // useInstanceRole out of the JSON lands here when no key or ARN is given.
        if (StringUtils.isEmpty(getAccessKey()) && StringUtils.isEmpty(getCrossAccountRoleArn()) && !isUseInstanceRole()) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.missingParameter", new Object[] { "secretKey or crossAccountRoleArn or useInstanceRole" }));
        }
        // Reached only when at most one of the access key and the ARN is set, because both
        // together were rejected above. Either one conflicts with the instance role.
        if (isUseInstanceRole() && (!StringUtils.isEmpty(getAccessKey()) || !StringUtils.isEmpty(getCrossAccountRoleArn()))) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.amazon.otherKeysNotRequired"));
        }
        // The secret key is checked only when an access key is present. With an ARN or the
        // instance role, the secret key is not examined.
        if (!StringUtils.isEmpty(getAccessKey()) && (StringUtils.isEmpty(getSecretKey()))) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.missingParameter", new Object[] { "secretKey" }));
        }
    }

    /**
     * Gets the internal ID of the AWS Connector.
     * @return The internal ID of the AWS Connector.
     */
    public Integer getInternalId() {
        return internalId;
    }

    /**
     * Sets the internal ID of the AWS Connector.
     * @param internalId The internal ID to set.
     */
    public void setInternalId(Integer internalId) {
        this.internalId = internalId;
    }

    /**
     * Sets the internal ID of the AWS Connector.
     * @param id The internal ID to set.
     * @return The AWSConnector object.
     */
    public AWSConnector withInternalId(Integer id) {
        setInternalId(id);
        return this;
    }

    /**
     * Gets the account ID of the AWS Connector.
     * @return The account ID of the AWS connector.
     */
    public String getAccountId() {
        return accountId;
    }

    /**
     * Sets the account ID of the AWS Connector.
     * @param accountId The account ID to set.
     */
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * Sets the account ID of the AWS Connector.
     * @param accountId The account ID to set.
     * @return The AWSConnector object.
     */
    public AWSConnector withAccountId(String accountId) {
        setAccountId(accountId);
        return this;
    }

    /**
     * Gets the account alias of the AWS Connector.
     * @return The account alias of the AWS Connector.
     */
    public String getAccountAlias() {
        return accountAlias;
    }

    /**
     * Sets the account alias of the AWS Connector.
     * @param accountAlias The account alias to set.
     */
    public void setAccountAlias(String accountAlias) {
        this.accountAlias = accountAlias;
    }

    /**
     * Sets the account alias of the AWS Connector.
     * @param accountAlias The account alias to add to the connector.
     * @return The AWSConnector object.
     */
    public AWSConnector withAccountAlias(String accountAlias) {
        setAccountAlias(accountAlias);
        return this;
    }

    /**
     * Gets the Access Key ID of the AWS Connector.
     * @return The Access Key ID of the AWS Connector.
     */
    public String getAccessKey() {
        return accessKey;
    }

    /**
     * Sets the Access Key ID of the AWS Connector.
     * @param accessKey The Access Key ID to set.
     */
    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    /**
     * Sets the Access Key ID of the AWS Connector.
     * @param accessKey The Access Key ID to set.
     * @return The AWSConnector Object.
     */
    public AWSConnector withAccessKey(String accessKey) {
        setAccessKey(accessKey);
        return this;
    }

    /**
     * Gets the seed region of the AWS Connector.
     * @return The seed region of the AWS Connector.
     */
    public String getSeedRegion() {
        return seedRegion;
    }

    /**
     * Sets the seed region of the AWS Connector.
     * @param seedRegion The seed region to add to the Connector.
     */
    public void setSeedRegion(String seedRegion) {
        this.seedRegion = seedRegion;
    }

    /**
     * Sets the seed region of the AWS connector.
     * @param seedRegion The seed region.
     * @return The AWSConnector object.
     */
    public AWSConnector withSeedRegion(String seedRegion) {
        setSeedRegion(seedRegion);
        return this;
    }

    /**
     * Gets whether or not to use the DSM instance role.
     * @return Whether or not the DSM instance role should be used.
     */
    public boolean isUseInstanceRole() {
        return useInstanceRole;
    }

    /**
     * Sets whether or not to use the DSM instance role.
     * @param useInstanceRole Whether or not to use the DSM instance role.
     */
    public void setUseInstanceRole(boolean useInstanceRole) {
        this.useInstanceRole = useInstanceRole;
    }

    /**
     * Sets whether to use the DSM instance role.
     * @param useInstanceRole Whether or not to use the DSM instance role.
     * @return The AWSConnector object.
     */
    public AWSConnector withUseInstanceRole(boolean useInstanceRole) {
        setUseInstanceRole(useInstanceRole);
        return this;
    }

    /**
     * Gets the Cross Account Role ARN of the AWS Connector.
     * @return The Cross Account Role ARN of the AWS Connector.
     */
    public String getCrossAccountRoleArn() {
        return crossAccountRoleArn;
    }

    /**
     * Sets the Cross Account Role ARN of the AWS Connector.
     * @param crossAccountRoleArn The Cross Account Role ARN of the AWS connector.
     */
    public void setCrossAccountRoleArn(String crossAccountRoleArn) {
        this.crossAccountRoleArn = crossAccountRoleArn;
    }

    /**
     * Sets the Cross Account Role ARN of the AWS connector.
     * @param crossAccountRoleArn The cross account role ARN.
     * @return The AWSConnector Object.
     */
    public AWSConnector withCrossAccountRoleArn(String crossAccountRoleArn) {
        setCrossAccountRoleArn(crossAccountRoleArn);
        return this;
    }

    /**
     * Gets the last time the AWS Connector was synchronized, in milliseconds since epoch.
     * @return The last time that the AWS Connector was synchronized, in milliseconds. 
     */
    public Long getLastSyncTime() {
        return lastSyncTime;
    }

    /**
     * Sets the last time the AWS Connector was synchronized, in milliseconds since epoch.
     * @param lastSyncTime The last time that the AWS Connector was synchronized, in milliseconds.
     */
    public void setLastSyncTime(Long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    /**
     * Sets the last time the AWS Connector was synchronized, in milliseconds since epoch.
     * @param lastTime The last time that the AWS Connector was synchronized, in milliseconds.
     * @return The AWSConnector object.
     */
    public AWSConnector withLastSyncTime(Long lastTime) {
        setLastSyncTime(lastTime);
        return this;
    }

    /**
     * Gets the list of regions for synchronizing the AWS Instances.
     * @return The list of AWS regions that are synchronized.
     */
    public List<AWSRegion> getSyncedRegions() {
        return syncedRegions;
    }

    /**
     * Sets the list of regions to be synchronized for the AWS Connector.
     * @param syncedRegions The list of regions to exist in the AWS Connector.
     */
    public void setSyncedRegions(List<AWSRegion> syncedRegions) {
        this.syncedRegions = syncedRegions;
    }

    /**
     * Sets the list of regions to be synchronized for the AWS Connector. 
     * @param regions The list of regions to be synced.
     * @return The AWSConnector object.
     */
    public AWSConnector withSyncedRegions(List<AWSRegion> regions) {
        setSyncedRegions(regions);
        return this;
    }

    /**
     * Gets the boolean of whether or not to sync Amazon Workspaces.
     * @return Whether or not to sync Amazon Workspaces.
     */
    public Boolean getWorkspacesEnabled() {
        return workspacesEnabled;
    }

    /**
     * Sets the boolean for whether or not to sync Amazon Workspaces.
     * @param workspacesEnabled Whether or not to sync Amazon Workspaces.
     */
    public void setWorkspacesEnabled(boolean workspacesEnabled) {
        this.workspacesEnabled = workspacesEnabled;
    }

    /**
     * Sets the boolean for whether or not to sync Amazon Workspaces.
     * @param workspacesEnabled A boolean of whether or not to sync Amazon Workspaces.
     * @return The AWSConnector object.
     */
    public AWSConnector withWorkspacesEnabled(boolean workspacesEnabled) {
        setWorkspacesEnabled(workspacesEnabled);
        return this;
    }

    /**
     * Gets the Secret Key required to add the AWS Connector.
     * @return The secret key required to add the connector.
     */
    public String getSecretKey() {
        return secretKey;
    }

    /**
     * Sets the Secret Key required to add the AWS Connector.
     * @param secretKey The secret key required to add the connector.
     */
    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * Sets the Secret Key required to add the AWS Connector.
     * @param secretKey The secret key required to add the connector.
     * @return The AWSConnector object.
     */
    public AWSConnector withSecretKey(String secretKey) {
        setSecretKey(secretKey);
        return this;
    }

    /**
     * Gets the Connector's display name.
     * @return The AWS connector's display name.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Sets the Connector's display name.
     * @param displayName The AWS connector's display name.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Sets the AWS Connector's display name.
     * @param displayName The connector's display name.
     * @return The AWSConnector object.
     */
    public AWSConnector withDisplayName(String displayName) {
        setDisplayName(displayName);
        return this;
    }

}
