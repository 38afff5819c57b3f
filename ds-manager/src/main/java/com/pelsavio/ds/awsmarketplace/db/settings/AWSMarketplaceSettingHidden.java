/*
 * Declares the AWS Marketplace plugin's system settings as static constants. Each one is built
 * from a key in the plugin namespace and a type-specific value; string and integer settings also
 * take a trailing integer, and every constant is handed the shared settingsMap when it is
 * constructed. All of them use SETTING_TYPE.SYSTEM and REQUIRES_HOST_UPDATE.FALSE. They fall into
 * marketplace licensing values, web-to-case field identifiers, metered billing timing, a boolean
 * toggle, and two entries under hidden keys. Other code reads them through the settings layer; for
 * example, the metered billing license status loads its billing window in hours from here.
 */
package com.pelsavio.ds.awsmarketplace.db.settings;

import com.dranotix.manager.core.db.SystemSetting;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.IT0SystemSettingInfo;
import com.dranotix.manager.core.db.settings.ITNSystemSettingInfo;
import com.dranotix.manager.core.db.settings.T0SettingInfo;
import com.dranotix.manager.core.db.settings.TNSettingInfo;
import com.pelsavio.ds.awsmarketplace.AWSMarketplacePluginConstants;
import com.pelsavio.ds.platform.objects.HiddenSettingKey;
import com.pelsavio.ds.platform.objects.SettingKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static state, so every constant exists once, and all of them are created when the
 * class initializes.
 */
public class AWSMarketplaceSettingHidden
{
    /**
     * This must stay declared above every setting: static fields initialize from top to bottom, so
     * a setting declared before this line would be passed a null map. This class never writes to
     * the map itself; whatever it holds is added by the setting constructors it is passed to.
     */
    public static final Map<String, ISettingInfo> settingsMap = new HashMap<String, ISettingInfo>();
    /**
     * A string setting for the marketplace product code, passed an empty string as its value.
     */
    public static final IT0SystemSettingInfo productCode = new T0SettingInfo.T0SettingInfoString(settingsMap,
            SystemSetting.SETTING_TYPE.SYSTEM,
            SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
            new SettingKey(AWSMarketplacePluginConstants.NAMESPACE, "settings.configuration.productCode"), "", 0);
    /**
     * An integer setting passed 3600. If it is read as seconds, as its key says, that is one hour.
     */
    public static final IT0SystemSettingInfo applianceNodeAllowedInactivatedSeconds = new T0SettingInfo.T0SettingInfoInteger(settingsMap,
            SystemSetting.SETTING_TYPE.SYSTEM,
            SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
            new SettingKey(AWSMarketplacePluginConstants.NAMESPACE, "settings.configuration.applianceNodeAllowedInactivatedSeconds"), 3600, 1);

    // How often the license evaluation job runs
    public static final IT0SystemSettingInfo licenseEvaluationJobFrequencyMinutes = new T0SettingInfo.T0SettingInfoInteger(settingsMap,
            SystemSetting.SETTING_TYPE.SYSTEM,
            SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
            new SettingKey(AWSMarketplacePluginConstants.NAMESPACE, "settings.configuration.licenseEvaluationJobFrequencyMinutes"),
            10, 2);

    // The total seats across all instances.
    public static final IT0SystemSettingInfo totalSeatLimitForPayPerUse = new T0SettingInfo.T0SettingInfoInteger(settingsMap,
            SystemSetting.SETTING_TYPE.SYSTEM,
            SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
            new SettingKey(AWSMarketplacePluginConstants.NAMESPACE, "settings.configuration.totalSeatLimitForPayPerUse"), 0,
            2);
    
    // Value for Salesforce Case fields
    /* Salesforce settings for AWS */
    public static final IT0SystemSettingInfo salesforceWebToCaseURL2 = new T0SettingInfo.T0SettingInfoString(settingsMap,
            SystemSetting.SETTING_TYPE.SYSTEM,
            SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
            new SettingKey(AWSMarketplacePluginConstants.NAMESPACE, "settings.configuration.salesforceWebToCaseURL2"), "https://webto.salesforce.com/servlet/servlet.WebToCase?encoding=UTF-8",
            0);
    /**
     * Like the setting just above it and the field identifiers below, this is a string setting
     * with a literal value and a trailing 0, keyed under the plugin namespace.
     */
    public static final IT0SystemSettingInfo salesforceWebToCaseOrgID = new T0SettingInfo.T0SettingInfoString(settingsMap,
           SystemSetting.SETTING_TYPE.SYSTEM,
           SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
           new SettingKey(AWSMarketplacePluginConstants.NAMESPACE, "settings.configuration.salesforceWebToCaseOrgID"), "YOUR_SALESFORCE_ORG_ID",
           0);

    /**
     * The Java field ends in _AWS but the stored key does not, so lookups by key use the key
     * string ending in ProductNameFieldId. The same split holds for every _AWS field below.
     */
    public static final IT0SystemSettingInfo salesforceProductNameFieldId_AWS = new T0SettingInfo.T0SettingInfoString(settingsMap,
           SystemSetting.SETTING_TYPE.SYSTEM,
           SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
           new SettingKey(AWSMarketplacePluginConstants.NAMESPACE, "settings.configuration.salesforceProductNameFieldId"), "00NU0000004VmXb",
           0);
    /**
     * Each value in this group is an opaque identifier and is used exactly as written; nothing in
     * the code checks or derives it.
     */
    public static final IT0SystemSettingInfo salesforceSourceIdFieldId_AWS = new T0SettingInfo.T0SettingInfoString(settingsMap,
           SystemSetting.SETTING_TYPE.SYSTEM,
           SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
           new SettingKey(AWSMarketplacePluginConstants.NAMESPACE, "settings.configuration.salesforceSourceIdFieldId"), "00NU0000004VmXh",
           0);
    public static final IT0SystemSettingInfo salesforceCaseSummaryFieldId_AWS = new T0SettingInfo.T0SettingInfoString(settingsMap,
           SystemSetting.SETTING_TYPE.SYSTEM,
           SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
           new SettingKey(AWSMarketplacePluginConstants.NAMESPACE, "settings.configuration.salesforceCaseSummaryFieldId"), "00NU0000005imWr",
           0);
    public static final IT0SystemSettingInfo salesforceIssueCategoryFieldId_AWS = new T0SettingInfo.T0SettingInfoString(settingsMap,
           SystemSetting.SETTING_TYPE.SYSTEM,
           SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
           new SettingKey(AWSMarketplacePluginConstants.NAMESPACE, "settings.configuration.salesforceIssueCategoryFieldId"), "00NU0000004VmXT",
           0);
    public static final IT0SystemSettingInfo salesforceIssueSubcategoryFieldId_AWS = new T0SettingInfo.T0SettingInfoString(settingsMap,
           SystemSetting.SETTING_TYPE.SYSTEM,
           SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
           new SettingKey(AWSMarketplacePluginConstants.NAMESPACE, "settings.configuration.salesforceIssueSubcategoryFieldId"), "00NU0000004VmXV",
           0);
    public static final IT0SystemSettingInfo salesforceCountryFieldId_AWS = new T0SettingInfo.T0SettingInfoString(settingsMap,
           SystemSetting.SETTING_TYPE.SYSTEM,
           SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
           new SettingKey(AWSMarketplacePluginConstants.NAMESPACE, "settings.configuration.salesforceCountryFieldId"), "00NU0000005icbV",
           0);
    public static final IT0SystemSettingInfo salesforcePreferredContactMethodFieldId_AWS = new T0SettingInfo.T0SettingInfoString(settingsMap,
           SystemSetting.SETTING_TYPE.SYSTEM,
           SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
           new SettingKey(AWSMarketplacePluginConstants.NAMESPACE, "settings.configuration.salesforcePreferredContactMethodFieldId"), "00NU0000004W5Ik",
           0);
    public static final IT0SystemSettingInfo salesforceProductCodeFieldId_AWS = new T0SettingInfo.T0SettingInfoString(settingsMap,
           SystemSetting.SETTING_TYPE.SYSTEM,
           SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
           new SettingKey(AWSMarketplacePluginConstants.NAMESPACE, "settings.configuration.salesforceProductCodeFieldId"), "00N0B0000062fRL",
           0);
    /**
     * This is the last of the nine case-form field identifiers. All nine share the same key
     * prefix, settings.configuration., under the plugin namespace.
     */
    public static final IT0SystemSettingInfo salesforceVMRegionFieldId_AWS = new T0SettingInfo.T0SettingInfoString(settingsMap,
           SystemSetting.SETTING_TYPE.SYSTEM,
           SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
           new SettingKey(AWSMarketplacePluginConstants.NAMESPACE, "settings.configuration.salesforceVMRegionFieldId"), "00N0B0000062fRQ",
           0);
        
    /*License changes to MeteredBilling*/
    public static final IT0SystemSettingInfo meteredBillingStartMinute = new T0SettingInfo.T0SettingInfoInteger(settingsMap,
                SystemSetting.SETTING_TYPE.SYSTEM,
                SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
                new SettingKey(AWSMarketplacePluginConstants.NAMESPACE, "settings.configuration.meteredBillingStartMinute"),
                -1,
                2);
    /**
     * AWSMeteredBillingLicenseStatus.tooManyFailedBillings reads this as a whole number of hours
     * to step back from the current time. With the 48 passed here, the billing window starts two
     * days before the check.
     */
    public static final IT0SystemSettingInfo meteredBillingMustBillWithinHours = new T0SettingInfo.T0SettingInfoInteger(settingsMap,
                SystemSetting.SETTING_TYPE.SYSTEM,
                SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
                new SettingKey(AWSMarketplacePluginConstants.NAMESPACE, "settings.configuration.meteredBillingMustBillWithinHours"),
                48,
                3);
    /**
     * Boolean settings take no trailing integer; this one is passed true.
     */
    public static final IT0SystemSettingInfo undoVCenterHiding = new T0SettingInfo.T0SettingInfoBoolean(settingsMap,
            SystemSetting.SETTING_TYPE.SYSTEM,
            SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
            new SettingKey(AWSMarketplacePluginConstants.NAMESPACE, "settings.configuration.undoVCenterHiding"), true);
    
    /**
     * Unlike the T0 settings above, this is a TNSettingInfoString typed as ITNSystemSettingInfo.
     * Its HiddenSettingKey carries a third, human-readable label, and it is passed "0.0.0" as its
     * value.
     */
    public static final ITNSystemSettingInfo schemaVersion = new TNSettingInfo.TNSettingInfoString(settingsMap,
        SystemSetting.SETTING_TYPE.SYSTEM,
        SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
        new HiddenSettingKey(AWSMarketplacePluginConstants.NAMESPACE, "settings.configuration.awsMarketplaceSchemaVersion",
                "AWS Marketplace Plugin Schema Version"), "0.0.0", 0);
    
    /**
     * Also uses a HiddenSettingKey with a label. Otherwise it has the same boolean shape as
     * undoVCenterHiding, and it is passed false.
     */
    public static final IT0SystemSettingInfo isDSMOnceDeployedByCloudformation = new T0SettingInfo.T0SettingInfoBoolean(settingsMap,
            SystemSetting.SETTING_TYPE.SYSTEM,
            SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
            new HiddenSettingKey(AWSMarketplacePluginConstants.NAMESPACE, "settings.configuration.isDSMOnceDeployedByCloudformation",
                    "is the DSM environment once deployed by cloudformation"), false);
        
}
