/*
 * Holds one cloud account's settings as a JAXB-bound bean, serialized under the XML element
 * cloudAccount. It carries the account's id, type, region, name and description, plus credentials:
 * a user id and password, an access and secret key pair, Azure certificate fields, and Azure
 * Resource Manager tenant and application fields. Data moves only through the getter and setter
 * pairs. There is no validation and no dependency between fields, so any field may be null and
 * setters may be called in any order.
 */
package com.pelsavio.ds.platform.rest.object.cloud;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB writes and reads this class as an element named cloudAccount; by default it binds each
 * property that has a public getter and setter pair.
 */
@XmlRootElement(name = "cloudAccount")
public class CloudAccountElement {
    /**
     * Integer rather than int, so null stands for an account with no id assigned, which is
     * distinct from zero.
     */
    private Integer cloudAccountId;

    /**
     * A free-form string; nothing here checks it, so the AWS- and Azure-specific fields below can
     * be set or left null whatever this holds.
     */
    private String cloudType;

    private String cloudRegion;

    private String name;

    private String description;

    private String userId;

    private String userPassword;

    // AWS
    private String accessKey;

    private String secretKey;


    /**
     * The Boolean wrapper has three states: true, false, and null when never set.
     */
    private Boolean realTimeSynchronization;

    /**
     * Holds whatever Date reference the setter received; it is not copied on the way in or out.
     */
    private Date lastTimeSynchronized;

    private String endpoint;

    // Azure specific params
    private String subscriptionId;
    /**
     * Certificate content and its password are kept as plain strings, with no decoding or checking
     * in this class.
     */
    private String azureCertificate;
    private String azureCertPassword;
    
    // Azure Resource Manager attributes
    private String subscriptionName;
    /**
     * These Resource Manager fields are independent of subscriptionId and the certificate fields
     * above; setting one group neither clears nor requires the other.
     */
    private String azureAdTenantId;
    private String azureAdTenantName;
    private String azureAdApplicationId;
    private String azureAdApplicationName;
    private String azureAdApplicationPassword;
    private String azureEntryPoint;
    private String azureAdLoginEndPoint;
    
    public String getCloudType() {
        return cloudType;
    }

    public void setCloudType(String cloudType) {
        this.cloudType = cloudType;
    }

    public String getCloudRegion() {
        return cloudRegion;
    }

    public void setCloudRegion(String cloudRegion) {
        this.cloudRegion = cloudRegion;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * Returns the same field as isRealTimeSynchronization, including null when unset.
     */
    public Boolean getRealTimeSynchronization() {
        return realTimeSynchronization;
    }

    /**
     * Returns the wrapper, so unboxing it directly into a boolean throws NullPointerException when
     * the flag was never set.
     */
    public Boolean isRealTimeSynchronization() {
        return realTimeSynchronization;
    }

    public void setRealTimeSynchronization(Boolean realTimeSynchronization) {
        this.realTimeSynchronization = realTimeSynchronization;
    }

    public Date getLastTimeSynchronized() {
        return lastTimeSynchronized;
    }

    /**
     * Stores the caller's reference, so a later change to that Date object also changes this
     * element's value.
     */
    public void setLastTimeSynchronized(Date lastTimeSynchronized) {
        this.lastTimeSynchronized = lastTimeSynchronized;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public Integer getCloudAccountId() {
        return cloudAccountId;
    }

    public void setCloudAccountId(Integer cloudAccountId) {
        this.cloudAccountId = cloudAccountId;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getAzureCertificate() {
        return azureCertificate;
    }

    public void setAzureCertificate(String azureCertificate) {
        this.azureCertificate = azureCertificate;
    }

    public String getAzureCertPassword() {
        return azureCertPassword;
    }

    public void setAzureCertPassword(String azureCertPassword) {
        this.azureCertPassword = azureCertPassword;
    }
 
    public String getSubscriptionName() {
		return subscriptionName;
	}

	public void setSubscriptionName(String subscriptionName) {
		this.subscriptionName = subscriptionName;
	}

	public String getAzureAdTenantId() {
		return azureAdTenantId;
	}

	public void setAzureAdTenantId(String azureAdTenantId) {
		this.azureAdTenantId = azureAdTenantId;
	}

	public String getAzureAdTenantName() {
		return azureAdTenantName;
	}

	public void setAzureAdTenantName(String azureAdTenantName) {
		this.azureAdTenantName = azureAdTenantName;
	}

	public String getAzureAdApplicationId() {
		return azureAdApplicationId;
	}

	public void setAzureAdApplicationId(String azureAdApplicationId) {
		this.azureAdApplicationId = azureAdApplicationId;
	}

	public String getAzureAdApplicationName() {
		return azureAdApplicationName;
	}

	public void setAzureAdApplicationName(String azureAdApplicationName) {
		this.azureAdApplicationName = azureAdApplicationName;
	}

	public String getAzureAdApplicationPassword() {
		return azureAdApplicationPassword;
	}

	public void setAzureAdApplicationPassword(String azureAdApplicationPassword) {
		this.azureAdApplicationPassword = azureAdApplicationPassword;
	}

	public String getAzureEntryPoint() {
		return azureEntryPoint;
	}

	public void setAzureEntryPoint(String azureEntryPoint) {
		this.azureEntryPoint = azureEntryPoint;
	}

	public String getAzureAdLoginEndPoint() {
		return azureAdLoginEndPoint;
	}

	/**
	 * The parameter's capitalization differs from the field's, but it sets azureAdLoginEndPoint
	 * like any other setter.
	 */
	public void setAzureAdLoginEndPoint(String azureADLoginEndPoint) {
		this.azureAdLoginEndPoint = azureADLoginEndPoint;
	}
	
}
