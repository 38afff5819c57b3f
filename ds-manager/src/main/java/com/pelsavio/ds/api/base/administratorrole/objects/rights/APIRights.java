/*
 * Groups the rights of one administrator role by feature area, with one field per area, each
 * holding its own rights type. Each area has a getter, a setter and a with method that sets the
 * same field and returns this instance, so calls can be chained, for example new
 * APIRights().withFirewallRights(f).withLogInspectionRights(l). No method reads or checks another
 * field, so areas are independent and can be set in any order. An area that is never set stays
 * null, and the class keeps no other state.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights;

import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.base.administratorrole.objects.rights.antimalware.AntiMalwareRights;
import com.pelsavio.ds.api.base.administratorrole.objects.rights.applicationcontrol.ApplicationControlRights;
import com.pelsavio.ds.api.base.administratorrole.objects.rights.awsmarketplace.AWSMarketplaceRights;
import com.pelsavio.ds.api.base.administratorrole.objects.rights.firewall.FirewallRights;
import com.pelsavio.ds.api.base.administratorrole.objects.rights.hostedservice.HostedServiceRights;
import com.pelsavio.ds.api.base.administratorrole.objects.rights.integritymonitoring.IntegrityMonitoringRights;
import com.pelsavio.ds.api.base.administratorrole.objects.rights.internal.InternalRights;
import com.pelsavio.ds.api.base.administratorrole.objects.rights.intrusionprevention.IntrusionPreventionRights;
import com.pelsavio.ds.api.base.administratorrole.objects.rights.loginspection.LogInspectionRights;
import com.pelsavio.ds.api.base.administratorrole.objects.rights.platform.PlatformRights;
import com.pelsavio.ds.api.base.administratorrole.objects.rights.sensingmode.SensingModeRights;
import com.pelsavio.ds.api.base.administratorrole.objects.rights.webreputation.WebReputationRights;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * The root name "rights" affects JSON only when the mapper wraps or unwraps root values; the
 * ApiModel and ApiModelProperty texts feed the generated API docs and do not change how fields are
 * read or written.
 */
@ApiModel(description = "Administrator rights details.")
@JsonRootName(value = "rights")
public class APIRights {
    /**
     * Every field starts null and stays so until its setter or with method is called; nothing in
     * this class fills in defaults or checks that any area is present.
     */
    @ApiModelProperty(value = "Platform rights.")
    private PlatformRights platformRights;
    @ApiModelProperty(value = "Anti-Malware rights.")
    private AntiMalwareRights antiMalwareRights;
    @ApiModelProperty(value = "Web Reputation rights.")
    private WebReputationRights webReputationRights;
    /**
     * The documented label here is Activity Monitoring while the field and its accessors use the
     * sensing mode name, so code must refer to this area by the sensing mode name.
     */
    @ApiModelProperty(value = "Activity Monitoring rights.")
    private SensingModeRights sensingModeRights;
    @ApiModelProperty(value = "Firewall rights.")
    private FirewallRights firewallRights;
    @ApiModelProperty(value = "Intrusion Prevention rights.")
    private IntrusionPreventionRights intrusionPreventionRights;
    @ApiModelProperty(value = "Integrity Monitoring rights.")
    private IntegrityMonitoringRights integrityMonitoringRights;
    @ApiModelProperty(value = "Log Inspection rights.")
    private LogInspectionRights logInspectionRights;
    @ApiModelProperty(value = "Application Control rights.")
    private ApplicationControlRights applicationControlRights;
    @ApiModelProperty(value = "Hosted Service rights.")
    private HostedServiceRights hostedServiceRights;
    @ApiModelProperty(value = "AWS Marketplace rights.")
    private AWSMarketplaceRights awsMarketplaceRights;
    /**
     * Unlike the other fields, this annotation value is a JSON-formatted string holding a
     * description and a list of document types rather than plain text; keep its escaped quotes
     * intact when editing it.
     */
    @ApiModelProperty(value = "{\"description\":\"Internal rights.\",\"dsmswaggerDocumentTypes\":[\"DSM_SWAGGER_DOC_TYPE:MICROSERVICE\"]}")
    private InternalRights internalRights;

    /**
     * @return Platform rights.
     */
    public PlatformRights getPlatformRights() {
        // Returns the stored reference itself, so changes made to the returned object are seen
        // through this instance; returns null until a value has been set.
        return platformRights;
    }

    /**
     * Stores the argument by reference with no copy and no null check; passing null clears the
     * area again.
     */
    public void setPlatformRights(PlatformRights platformRights) {
        this.platformRights = platformRights;
    }

    /**
     * Does the same assignment as the setter, then returns this so several areas can be set in one
     * expression; it changes this instance rather than building a new one.
     */
    public APIRights withPlatformRights(PlatformRights platformRights) {
        this.platformRights = platformRights;
        return this;
    }

    /**
     * @return Anti-Malware rights.
     */
    public AntiMalwareRights getAntiMalwareRights() {
        return antiMalwareRights;
    }

    public void setAntiMalwareRights(AntiMalwareRights antiMalwareRights) {
        this.antiMalwareRights = antiMalwareRights;
    }

    /**
     * A later call replaces the earlier value with no merging, so
     * withAntiMalwareRights(a).withAntiMalwareRights(b) leaves b stored and a discarded.
     */
    public APIRights withAntiMalwareRights(AntiMalwareRights antiMalwareRights) {
        this.antiMalwareRights = antiMalwareRights;
        return this;
    }

    /**
     * @return Web Reputation rights.
     */
    public WebReputationRights getWebReputationRights() {
        return webReputationRights;
    }

    public void setWebReputationRights(WebReputationRights webReputationRights) {
        this.webReputationRights = webReputationRights;
    }

    public APIRights withWebReputationRights(WebReputationRights webReputationRights) {
        this.webReputationRights = webReputationRights;
        return this;
    }

    /**
     * @return Activity Monitoring rights.
     */
    public SensingModeRights getSensingModeRights() {
        return sensingModeRights;
    }

    public void setSensingModeRights(SensingModeRights sensingModeRights) {
        this.sensingModeRights = sensingModeRights;
    }

    /**
     * Sets the area documented as Activity Monitoring; as with every with method, the same
     * instance comes back, so keeping the result and the receiver gives two references to one
     * object.
     */
    public APIRights withSensingModeRights(SensingModeRights sensingModeRights) {
        this.sensingModeRights = sensingModeRights;
        return this;
    }

    /**
     * @return Firewall rights.
     */
    public FirewallRights getFirewallRights() {
        return firewallRights;
    }

    public void setFirewallRights(FirewallRights firewallRights) {
        this.firewallRights = firewallRights;
    }

    public APIRights withFirewallRights(FirewallRights firewallRights) {
        this.firewallRights = firewallRights;
        return this;
    }

    /**
     * @return Intrusion Prevention rights.
     */
    public IntrusionPreventionRights getIntrusionPreventionRights() {
        return intrusionPreventionRights;
    }

    public void setIntrusionPreventionRights(IntrusionPreventionRights intrusionPreventionRights) {
        this.intrusionPreventionRights = intrusionPreventionRights;
    }

    /**
     * Only the intrusion prevention field changes here; the other areas keep whatever they held
     * before the call.
     */
    public APIRights withIntrusionPreventionRights(IntrusionPreventionRights intrusionPreventionRights) {
        this.intrusionPreventionRights = intrusionPreventionRights;
        return this;
    }

    /**
     * @return Integrity Monitoring rights.
     */
    public IntegrityMonitoringRights getIntegrityMonitoringRights() {
        return integrityMonitoringRights;
    }

    public void setIntegrityMonitoringRights(IntegrityMonitoringRights integrityMonitoringRights) {
        this.integrityMonitoringRights = integrityMonitoringRights;
    }

    public APIRights withIntegrityMonitoringRights(IntegrityMonitoringRights integrityMonitoringRights) {
        this.integrityMonitoringRights = integrityMonitoringRights;
        return this;
    }

    /**
     * @return Log Inspection rights.
     */
    public LogInspectionRights getLogInspectionRights() {
        return logInspectionRights;
    }

    public void setLogInspectionRights(LogInspectionRights logInspectionRights) {
        this.logInspectionRights = logInspectionRights;
    }

    /**
     * Chained calls run left to right, so when the same area appears twice in a chain the
     * rightmost value is the one kept.
     */
    public APIRights withLogInspectionRights(LogInspectionRights logInspectionRights) {
        this.logInspectionRights = logInspectionRights;
        return this;
    }

    /**
     * @return Application Control rights.
     */
    public ApplicationControlRights getApplicationControlRights() {
        return applicationControlRights;
    }

    public void setApplicationControlRights(ApplicationControlRights applicationControlRights) {
        this.applicationControlRights = applicationControlRights;
    }

    public APIRights withApplicationControlRights(ApplicationControlRights applicationControlRights) {
        this.applicationControlRights = applicationControlRights;
        return this;
    }

    /**
     * @return Hosted Service rights.
     */
    public HostedServiceRights getHostedServiceRights() {
        return hostedServiceRights;
    }

    public void setHostedServiceRights(HostedServiceRights hostedServiceRights) {
        this.hostedServiceRights = hostedServiceRights;
    }

    /**
     * Storing a rights object here does not copy it, so two APIRights instances given the same
     * object share it and a change through one is visible through the other.
     */
    public APIRights withHostedServiceRights(HostedServiceRights hostedServiceRights) {
        this.hostedServiceRights = hostedServiceRights;
        return this;
    }

    /**
     * @return AWS Marketplace rights.
     */
    public AWSMarketplaceRights getAWSMarketplaceRights() {
        return awsMarketplaceRights;
    }

    public void setAWSMarketplaceRights(AWSMarketplaceRights awsMarketplaceRights) {
        this.awsMarketplaceRights = awsMarketplaceRights;
    }

    /**
     * The accessor names spell the prefix in capitals while the field is named
     * awsMarketplaceRights; callers must use the accessor spelling.
     */
    public APIRights withAWSMarketplaceRights(AWSMarketplaceRights awsMarketplaceRights) {
        this.awsMarketplaceRights = awsMarketplaceRights;
        return this;
    }

    /**
     * @return Internal rights.
     */
    public InternalRights getInternalRights() {
        // Follows the same rule as the other getters: null until set, otherwise the very object
        // that was last stored.
        return internalRights;
    }

    /**
     * Unlike the other setters this one marks its parameter final, which only stops reassignment
     * inside the method and does not change what is stored.
     */
    public void setInternalRights(final InternalRights internalRights) {
        this.internalRights = internalRights;
    }

    /**
     * Assigns the argument to internalRights and returns this, so it can end or continue a chain
     * of with calls like the methods above.
     */
    public APIRights withInternalRights(final InternalRights logInspectionRights) {
        internalRights = logInspectionRights;
        return this;
    }
}
