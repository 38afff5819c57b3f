package com.pelsavio.ds.platform.rest.object.tenant;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * How a new tenant is set up: its first administrator, the activation codes it starts with, and
 * whether the administrator password is generated and mailed instead of given here.
 */
@XmlRootElement(name = "createTenantOptions")
public class CreateTenantOptions {

    private String adminAccount;
    private String adminPassword;
    private String adminEmail;
    private String[] activationCodes;
    private boolean generateMasterPassword;
    private boolean confirmationRequired;
    private boolean bypassTenantCache;

    public CreateTenantOptions() {
    }

    @XmlElement(required = true)
    public String getAdminAccount() {
        return adminAccount;
    }

    public void setAdminAccount(String adminAccount) {
        this.adminAccount = adminAccount;
    }

    /** Ignored when generateMasterPassword is set. */
    @XmlElement(required = false)
    public String getAdminPassword() {
        return adminPassword;
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    @XmlElement(required = true)
    public String getAdminEmail() {
        return adminEmail;
    }

    public void setAdminEmail(String adminEmail) {
        this.adminEmail = adminEmail;
    }

    @XmlElement(required = false)
    public String[] getActivationCodes() {
        return activationCodes;
    }

    public void setActivationCodes(String[] activationCodes) {
        this.activationCodes = activationCodes;
    }

    /** When true the administrator password is generated and sent to adminEmail. */
    @XmlElement(required = false)
    public boolean isGenerateMasterPassword() {
        return generateMasterPassword;
    }

    public boolean hasGenerateMasterPassword() {
        return generateMasterPassword;
    }

    public void setGenerateMasterPassword(boolean generateMasterPassword) {
        this.generateMasterPassword = generateMasterPassword;
    }

    /** When true the tenant waits for its administrator to confirm by mail before it is created. */
    @XmlElement(required = false)
    public boolean isConfirmationRequired() {
        return confirmationRequired;
    }

    public void setConfirmationRequired(boolean confirmationRequired) {
        this.confirmationRequired = confirmationRequired;
    }

    /** When true the tenant is created from scratch even if a cached one could be used. */
    @XmlElement(required = false)
    public boolean isBypassTenantCache() {
        return bypassTenantCache;
    }

    public void setBypassTenantCache(boolean bypassTenantCache) {
        this.bypassTenantCache = bypassTenantCache;
    }
}
