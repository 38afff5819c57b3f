/*
 * Enables multi-tenancy in four ordered steps: register the multi-tenant module, check and save
 * the activation code against the applications named by the module's license code, rebuild the
 * license status, then write the configuration type and license mode in a tenant-zero transaction.
 * Any exception along the way is logged and reported to the wizard as one ValidationException
 * carrying a configuration error resource.
 */
package com.dranotix.manager.core.mt;

import com.dranotix.manager.core.Core;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.ActivationCode;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.license.LicenseUtilities;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.LicenseCode;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.MultiTenantConfigurationType;
import com.pelsavio.ds.platform.objects.mt.MultiTenantLicenseModeType;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Turns on multi-tenancy (the enterprise configuration) for the multi-tenant wizard.
 */
public class MultiTenantUtilities
{
    private static final Log log = LogFactory.getLog(MultiTenantUtilities.class);

    /**
     * Registers the multi-tenant module, activates and stores the code for it, recalculates the
     * license status and only then stores the configuration type and license mode, together, so
     * that a failure on the way leaves multi-tenancy off.
     */
    public static void enableMultiTenant(UserContext context, ActivationCode activationCode,
            MultiTenantLicenseModeType licenseMode) throws ValidationException
    {
        // Every step is inside this one try, so a failure in registration, activation, saving,
        // recalculation or the settings write ends in the same catch below.
        try
        {
            Core.registerMultiTenantModuleCode(true, context);

            try (TNConnection connection = context.beginConnection())
            {
                // The code is accepted only for an application named by the multi-tenant module's
                // license code, and collecting the names into a set drops any duplicates.
                Set<String> validApplicationNames = new HashSet<String>();
                LicenseCode lc = Core.MT.getLicenseCode();
                for (String applicationName : lc.getApplicationNames())
                {
                    validApplicationNames.add(applicationName);
                }
                // Expiry is not checked and trial codes are refused. The code is saved on the next
                // line only when activate returns without a LicenseException.
                LicenseUtilities.activate(activationCode, validApplicationNames, false, false, connection);
                activationCode.save(connection);
            }

            // Runs after the code is saved and before the settings are written, so the status is
            // rebuilt before the configuration marks the system multi-tenant.
            ManagerGlobals.recalculateLicenseStatus(context);

            try (T0Transaction t0Transaction = context.beginT0Transaction())
            {
                Settings.saveSystemSetting(SystemSettingEditable.systemMultiTenantConfigurationType,
                        MultiTenantConfigurationType.ENTERPRISE.getTypeCode(), null, t0Transaction);
                Settings.saveSystemSetting(SystemSettingEditable.systemMultiTenantLicenseModeType,
                        licenseMode.getTypeCode(), null, t0Transaction);
                context.commit(t0Transaction);
            }
        }
        catch (Exception e)
        {
            log.error("Unable to enable multi-tenancy", e);
            // The caller sees only this resource key, and the cause is kept in the log entry
            // above.
            throw new ValidationException(new Resource(CoreNamespace.CNS, "multiTenantConfigurationWizard.error.configurationError"));
        }
    }
}
