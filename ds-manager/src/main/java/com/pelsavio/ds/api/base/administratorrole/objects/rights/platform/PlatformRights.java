/*
 * Holds one nested rights object for each platform area, such as administrators, alerts,
 * computers, policies, proxies and relay groups, so the whole set of platform permissions travels
 * as a single object that Jackson maps to and from JSON and Swagger documents. Each area has its
 * own field and three accessors: a getter, a void setter, and a with-method that assigns the same
 * field and returns this so several areas can be filled in one chained expression. No area is
 * created by default, so every field stays null until a caller or the deserializer assigns it. The
 * class keeps no validation or locking and is freely mutable.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.platform;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Jackson ignores the Swagger description, which only feeds the generated API documentation. The
 * root name on the next annotation matters only when the mapper is set to wrap or unwrap root
 * values; with wrapping off, the JSON is the bare object.
 */
@ApiModel(description = "Platform rights details.")
@JsonRootName("platformRights")
public class PlatformRights {

    /**
     * A null area and an area object whose flags are all false are distinct states here, and
     * nothing in this class turns one into the other.
     */
    @ApiModelProperty(value = "Rights related to administrators.")
    private AdministratorRights administratorRights;

    @ApiModelProperty(value = "Rights related to administrator roles.")
    private AdministratorRoleRights administratorRoleRights;

    @ApiModelProperty(value = "Rights related to agent version controls.")
    private AgentVersionControlRights agentVersionControlRights;

    @ApiModelProperty(value = "Rights related to alert configurations.")
    private AlertConfigurationRights alertConfigurationRights;

    @ApiModelProperty(value = "Rights related to alerts.")
    private AlertRights alertRights;

    /**
     * The field is spelled apiKeyRights but its accessors use APIKeyRights. With Jackson's default
     * visibility and naming, the key comes from the public accessors, not from this private field.
     */
    @ApiModelProperty(value = "Rights related to API keys.")
    private APIKeyRights apiKeyRights;

    @ApiModelProperty(value = "Rights related to certificates.")
    private CertificateRights certificateRights;

    @ApiModelProperty(value = "Rights related to computers.")
    private ComputerRights computerRights;

    @ApiModelProperty(value =  "Rights related to contacts.")
    private ContactRights contactRights;

    @ApiModelProperty(value = "Rights related to diagnostics.")
    private DiagnosticRights diagnosticRights;

    @ApiModelProperty(value = "Rights related to asset values.")
    private AssetValueRights assetValueRights;

    @ApiModelProperty(value = "Rights related to IP lists.")
    private IPListRights ipListRights;

    @ApiModelProperty(value = "Rights related to licenses.")
    private LicenseRights licenseRights;

    @ApiModelProperty(value = "Rights related to multi-tenant administration.")
    private MultiTenantRights multiTenantRights;

    @ApiModelProperty(value = "Rights related to policies.")
    private PolicyRights policyRights;

    @ApiModelProperty(value = "Rights related to port lists.")
    private PortListRights portListRights;

    @ApiModelProperty(value = "Rights related to proxies.")
    private ProxyRights proxyRights;

    @ApiModelProperty(value = "Rights related to relay groups.")
    private RelayGroupRights relayGroupRights;

    @ApiModelProperty(value = "Rights related to SAML identity providers.")
    private SAMLIdentityProviderRights samlIdentityProviderRights;

    @ApiModelProperty(value = "Rights related to scan cache configurations.")
    private ScanCacheRights scanCacheRights;

    @ApiModelProperty(value = "Rights related to scheduled tasks.")
    private ScheduledTaskRights scheduledTaskRights;

    @ApiModelProperty(value = "Rights related to schedules.")
    private ScheduleRights scheduleRights;

    @ApiModelProperty(value = "Rights related to settings.")
    private SettingRights settingRights;

    @ApiModelProperty(value = "Rights related to expert settings.")
    private ExpertSettingRights expertSettingRights;

    @ApiModelProperty(value = "Rights related to syslog configurations.")
    private SyslogConfigurationRights syslogConfigurationRights;

    @ApiModelProperty(value = "Rights related to system information.")
    private SystemInformationRights systemInformationRights;

    @ApiModelProperty(value = "Rights related to tagging.")
    private TaggingRights taggingRights;

    @ApiModelProperty(value = "Rights related to updates.")
    private UpdateRights updateRights;

    /**
     * Returns the stored reference itself rather than a copy, so changes made through the returned
     * object show up in this instance. The result is null until the area is set.
     */
    public AdministratorRights getAdministratorRights() {
        return administratorRights;
    }

    /**
     * Stores the argument by reference and accepts null, which clears the area.
     */
    public void setAdministratorRights(AdministratorRights administratorRights) {
        this.administratorRights = administratorRights;
    }

    /**
     * Makes the same assignment as the setter but returns this, so calls chain. For example, new
     * PlatformRights().withPolicyRights(p).withProxyRights(x) fills two fields of one object and
     * leaves the other areas null. The receiver itself is changed; no new instance is made.
     */
    public PlatformRights withAdministratorRights(AdministratorRights administratorRights) {
        this.administratorRights = administratorRights;
        return this;
    }

    public AdministratorRoleRights getAdministratorRoleRights() {
        return administratorRoleRights;
    }

    public void setAdministratorRoleRights(AdministratorRoleRights administratorRoleRights) {
        this.administratorRoleRights = administratorRoleRights;
    }

    public PlatformRights withAdministratorRoleRights(AdministratorRoleRights administratorRoleRights) {
        this.administratorRoleRights = administratorRoleRights;
        return this;
    }

    public AgentVersionControlRights getAgentVersionControlRights() {
        return agentVersionControlRights;
    }

    public void setAgentVersionControlRights(AgentVersionControlRights agentVersionControlRights) {
        this.agentVersionControlRights = agentVersionControlRights;
    }

    public PlatformRights withAgentVersionControlRights(AgentVersionControlRights agentVersionControlRights) {
        this.agentVersionControlRights = agentVersionControlRights;
        return this;
    }

    public AlertConfigurationRights getAlertConfigurationRights() {
        return alertConfigurationRights;
    }

    public void setAlertConfigurationRights(AlertConfigurationRights alertConfigurationRights) {
        this.alertConfigurationRights = alertConfigurationRights;
    }

    public PlatformRights withAlertConfigurationRights(AlertConfigurationRights alertConfigurationRights) {
        this.alertConfigurationRights = alertConfigurationRights;
        return this;
    }

    public AlertRights getAlertRights() {
        return alertRights;
    }

    public void setAlertRights(AlertRights alertRights) {
        this.alertRights = alertRights;
    }

    public PlatformRights withAlertRights(AlertRights alertRights) {
        this.alertRights = alertRights;
        return this;
    }

    /**
     * Under Jackson's default naming, a leading run of capitals in an accessor name is lowercased
     * up to the first lowercase letter. So getAPIKeyRights and setAPIKeyRights give the key
     * apikeyRights, and renaming these accessors changes the JSON key.
     */
    public APIKeyRights getAPIKeyRights() {
        return apiKeyRights;
    }

    public void setAPIKeyRights(APIKeyRights apiKeyRights) {
        this.apiKeyRights = apiKeyRights;
    }

    public PlatformRights withAPIKeyRights(APIKeyRights apiKeyRights) {
        this.apiKeyRights = apiKeyRights;
        return this;
    }

    public CertificateRights getCertificateRights() {
        return certificateRights;
    }

    public void setCertificateRights(CertificateRights certificateRights) {
        this.certificateRights = certificateRights;
    }

    public PlatformRights withCertificateRights(CertificateRights certificateRights) {
        this.certificateRights = certificateRights;
        return this;
    }

    public ComputerRights getComputerRights() {
        return computerRights;
    }

    public void setComputerRights(ComputerRights computerRights) {
        this.computerRights = computerRights;
    }

    public PlatformRights withComputerRights(ComputerRights computerRights) {
        this.computerRights = computerRights;
        return this;
    }

    public ContactRights getContactRights() {
        return contactRights;
    }

    public void setContactRights(ContactRights contactRights) {
        this.contactRights = contactRights;
    }

    public PlatformRights withContactRights(ContactRights contactRights) {
        this.contactRights = contactRights;
        return this;
    }

    public DiagnosticRights getDiagnosticRights() {
        return diagnosticRights;
    }

    public void setDiagnosticRights(DiagnosticRights diagnosticRights) {
        this.diagnosticRights = diagnosticRights;
    }

    public PlatformRights withDiagnosticRights(DiagnosticRights diagnosticRights) {
        this.diagnosticRights = diagnosticRights;
        return this;
    }

    public AssetValueRights getAssetValueRights() {
        return assetValueRights;
    }

    public void setAssetValueRights(AssetValueRights assetValueRights) {
        this.assetValueRights = assetValueRights;
    }

    public PlatformRights withAssetValueRights(AssetValueRights assetValueRights) {
        this.assetValueRights = assetValueRights;
        return this;
    }

    /**
     * The same naming rule applies here: the run I, P, L is lowercased before the first lowercase
     * letter, so these accessors give the key iplistRights by default.
     */
    public IPListRights getIPListRights() {
        return ipListRights;
    }

    public void setIPListRights(IPListRights ipListRights) {
        this.ipListRights = ipListRights;
    }

    /**
     * Passing null clears the area and still returns this, so a chain can reset one area while
     * setting others.
     */
    public PlatformRights withIPListRights(IPListRights ipListRights) {
        this.ipListRights = ipListRights;
        return this;
    }

    public LicenseRights getLicenseRights() {
        return licenseRights;
    }

    public void setLicenseRights(LicenseRights licenseRights) {
        this.licenseRights = licenseRights;
    }

    public PlatformRights withLicenseRights(LicenseRights licenseRights) {
        this.licenseRights = licenseRights;
        return this;
    }

    public MultiTenantRights getMultiTenantRights() {
        return multiTenantRights;
    }

    public void setMultiTenantRights(MultiTenantRights multiTenantRights) {
        this.multiTenantRights = multiTenantRights;
    }

    public PlatformRights withMultiTenantRights(MultiTenantRights multiTenantRights) {
        this.multiTenantRights = multiTenantRights;
        return this;
    }

    public PolicyRights getPolicyRights() {
        return policyRights;
    }

    public void setPolicyRights(PolicyRights policyRights) {
        this.policyRights = policyRights;
    }

    public PlatformRights withPolicyRights(PolicyRights policyRights) {
        this.policyRights = policyRights;
        return this;
    }

    public PortListRights getPortListRights() {
        return portListRights;
    }

    public void setPortListRights(PortListRights portListRights) {
        this.portListRights = portListRights;
    }

    public PlatformRights withPortListRights(PortListRights portListRights) {
        this.portListRights = portListRights;
        return this;
    }

    public ProxyRights getProxyRights() {
        return proxyRights;
    }

    public void setProxyRights(ProxyRights proxyRights) {
        this.proxyRights = proxyRights;
    }

    public PlatformRights withProxyRights(ProxyRights proxyRights) {
        this.proxyRights = proxyRights;
        return this;
    }

    public RelayGroupRights getRelayGroupRights() {
        return relayGroupRights;
    }

    public void setRelayGroupRights(RelayGroupRights relayGroupRights) {
        this.relayGroupRights = relayGroupRights;
    }

    public PlatformRights withRelayGroupRights(RelayGroupRights relayGroupRights) {
        this.relayGroupRights = relayGroupRights;
        return this;
    }

    /**
     * Five capitals lead this accessor name, so under the default naming rule the key becomes
     * samlidentityProviderRights rather than the field name samlIdentityProviderRights.
     */
    public SAMLIdentityProviderRights getSAMLIdentityProviderRights() {
        return samlIdentityProviderRights;
    }

    public void setSAMLIdentityProviderRights(SAMLIdentityProviderRights samlIdentityProviderRights) {
        this.samlIdentityProviderRights = samlIdentityProviderRights;
    }

    /**
     * Like every with-method here, this one writes straight to the field with no copying, so a
     * rights object passed in and later changed by the caller changes this instance as well.
     */
    public PlatformRights withSAMLIdentityProviderRights(SAMLIdentityProviderRights samlIdentityProviderRights) {
        this.samlIdentityProviderRights = samlIdentityProviderRights;
        return this;
    }

    public ScanCacheRights getScanCacheRights() {
        return scanCacheRights;
    }

    public void setScanCacheRights(ScanCacheRights scanCacheRights) {
        this.scanCacheRights = scanCacheRights;
    }

    public PlatformRights withScanCacheRights(ScanCacheRights scanCacheRights) {
        this.scanCacheRights = scanCacheRights;
        return this;
    }

    public ScheduledTaskRights getScheduledTaskRights() {
        return scheduledTaskRights;
    }

    public void setScheduledTaskRights(ScheduledTaskRights scheduledTaskRights) {
        this.scheduledTaskRights = scheduledTaskRights;
    }

    public PlatformRights withScheduledTaskRights(ScheduledTaskRights scheduledTaskRights) {
        this.scheduledTaskRights = scheduledTaskRights;
        return this;
    }

    public ScheduleRights getScheduleRights() {
        return scheduleRights;
    }

    public void setScheduleRights(ScheduleRights scheduleRights) {
        this.scheduleRights = scheduleRights;
    }

    public PlatformRights withScheduleRights(ScheduleRights scheduleRights) {
        this.scheduleRights = scheduleRights;
        return this;
    }

    public SettingRights getSettingRights() {
        return settingRights;
    }

    public void setSettingRights(SettingRights settingRights) {
        this.settingRights = settingRights;
    }

    public PlatformRights withSettingRights(SettingRights settingRights) {
        this.settingRights = settingRights;
        return this;
    }

    /**
     * Expert settings and settings are separate fields, so setting one leaves the other untouched,
     * and a reader must check both areas separately.
     */
    public ExpertSettingRights getExpertSettingRights() {
        return expertSettingRights;
    }

    public void setExpertSettingRights(ExpertSettingRights expertSettingRights) {
        this.expertSettingRights = expertSettingRights;
    }

    public PlatformRights withExpertSettingRights(ExpertSettingRights expertSettingRights) {
        this.expertSettingRights = expertSettingRights;
        return this;
    }

    public SyslogConfigurationRights getSyslogConfigurationRights() {
        return syslogConfigurationRights;
    }

    public void setSyslogConfigurationRights(SyslogConfigurationRights syslogConfigurationRights) {
        this.syslogConfigurationRights = syslogConfigurationRights;
    }

    public PlatformRights withSyslogConfigurationRights(SyslogConfigurationRights syslogConfigurationRights) {
        this.syslogConfigurationRights = syslogConfigurationRights;
        return this;
    }

    public SystemInformationRights getSystemInformationRights() {
        return systemInformationRights;
    }

    public void setSystemInformationRights(SystemInformationRights systemInformationRights) {
        this.systemInformationRights = systemInformationRights;
    }

    public PlatformRights withSystemInformationRights(SystemInformationRights systemInformationRights) {
        this.systemInformationRights = systemInformationRights;
        return this;
    }

    public TaggingRights getTaggingRights() {
        return taggingRights;
    }

    public void setTaggingRights(TaggingRights taggingRights) {
        this.taggingRights = taggingRights;
    }

    public PlatformRights withTaggingRights(TaggingRights taggingRights) {
        this.taggingRights = taggingRights;
        return this;
    }

    /**
     * Like the other getters, this one creates nothing lazily, so code that reads a flag from the
     * result needs a null check first.
     */
    public UpdateRights getUpdateRights() {
        return updateRights;
    }

    public void setUpdateRights(UpdateRights updateRights) {
        this.updateRights = updateRights;
    }

    /**
     * Any area not passed through a setter or with-method keeps its earlier value, so reusing an
     * instance in a new chain carries over the areas set before.
     */
    public PlatformRights withUpdateRights(UpdateRights updateRights) {
        this.updateRights = updateRights;
        return this;
    }
}
