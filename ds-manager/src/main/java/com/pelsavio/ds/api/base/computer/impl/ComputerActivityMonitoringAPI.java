/*
 * Carries the activity monitoring state between the API's Computer object and a host's stored
 * settings, as one extension of ComputerExtensionImpl. save writes the state from a request into
 * the host's activityMonitoringEnabled setting. convert builds the API extension back from the
 * host's own value, or from the value inherited through its security profile chain when the host
 * has none. Both methods first look up the "SENSOR" module status provider and stop when it is
 * missing or not visible, so for such hosts the extension is neither saved nor reported.
 */
package com.pelsavio.ds.api.base.computer.impl;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.webclient.screens.objects.HostStatus;
import com.pelsavio.ds.antimalware.db.settings.ActivityMonitoringSettingEditable;
import com.pelsavio.ds.antimalware.models.AntiMalwareUIExtensions;
import com.pelsavio.ds.api.base.computer.objects.ActivityMonitoringComputerExtension;
import com.pelsavio.ds.api.base.computer.objects.Computer;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ComputerActivityMonitoringAPI extends ComputerExtensionImpl
{
    /**
     * Writes only when the request carries the extension, the sensor provider exists and is
     * visible, and a state is set. Each early return leaves the stored settings untouched, so a
     * request that omits the extension changes nothing here.
     */
    @Override
    public void save(HostStatus hostStatusRequest, Computer computerRequest, TNTransaction transaction) throws SQLException
    {
        ActivityMonitoringComputerExtension activityMonitoringComputerExtension = computerRequest.getActivityMonitoringComputerExtension();

        if (activityMonitoringComputerExtension == null)
        {
            return;
        }

        ModuleStatusProvider<Host> provider = HostStatus.getProvider("SENSOR");

        if (provider == null)
        {
            return;
        }

        // Visibility depends on whether the host hides unlicensed modules and on the transaction's
        // user context.
        if (!provider.isVisible(hostStatusRequest.hideUnlicensedModules(), transaction.getContext()))
        {
            return;
        }

        Integer hostID = hostStatusRequest.getHost().getHostID();

        // A null state means the client sent none, so no write is made.
        if (activityMonitoringComputerExtension.getState() != null)
        {
            if (activityMonitoringComputerExtension.getState() == ActivityMonitoringComputerExtension.State.INHERITED)
            {
                // INHERITED resets the host's setting through defaultHostSetting instead of
                // storing a boolean.
                Settings.defaultHostSetting(ActivityMonitoringSettingEditable.activityMonitoringEnabled,
                                            hostID,
                                            null,
                                            transaction);
            }
            else
            {
                // Any other state stores a boolean: ON saves true and OFF saves false.
                Settings.saveHostSetting(ActivityMonitoringSettingEditable.activityMonitoringEnabled,
                                         hostID,
                                         activityMonitoringComputerExtension.getState() == ActivityMonitoringComputerExtension.State.ON,
                                         null,
                                         transaction);
            }
        }
    }

    /**
     * Returns null when the provider is missing or hidden, so the extension is left out of the
     * response. Otherwise it returns an extension that always carries module status and carries a
     * state only when a value was found.
     */
    @Override
    public ActivityMonitoringComputerExtension convert(HostStatus hostStatus,
                                                       List<SecurityProfile> securityProfileChain,
                                                       boolean overridesOnly,
                                                       UserContext context) throws SQLException
    {
        ModuleStatusProvider<Host> provider = HostStatus.getProvider("SENSOR");

        if (provider == null)
        {
            return null;
        }

        // Casting through Object lets the compiler accept the conversion from the generic provider
        // type. At runtime the provider must really be an ActivityMonitoringHostStatusProvider, or
        // a ClassCastException is thrown.
        AntiMalwareUIExtensions.ActivityMonitoringHostStatusProvider activityMonitoringProvider =
                (AntiMalwareUIExtensions.ActivityMonitoringHostStatusProvider) (Object) provider;

        if (!activityMonitoringProvider.isVisible(hostStatus.hideUnlicensedModules(), context))
        {
            return null;
        }
        Host host = hostStatus.getHost();
        ActivityMonitoringComputerExtension activityMonitoringComputerExtension = new ActivityMonitoringComputerExtension();
        String value = activityMonitoringProvider.getValue(host, context);

        // An empty host value means the host sets nothing itself. The inherited value is looked up
        // only when overridesOnly is false, and it is read from a copy of the profile chain. For
        // example, with overridesOnly true and no host value, value stays empty and the state
        // stays unset.
        if (value.isEmpty() && !overridesOnly)
        {
            value = activityMonitoringProvider.getInheritedValue(new ArrayList<>(securityProfileChain), context);
        }
        if (!value.isEmpty())
        {
            // Boolean.parseBoolean is true only for "true" in any case, so any other non-empty
            // text maps to OFF.
            activityMonitoringComputerExtension.setState(Boolean.parseBoolean(value) ? ActivityMonitoringComputerExtension.State.ON : ActivityMonitoringComputerExtension.State.OFF);
        }

        // The raw cast hands the specific provider to the inherited getModuleStatus helper, which
        // takes a ModuleStatusProvider.
        activityMonitoringComputerExtension.setModuleStatus(getModuleStatus(hostStatus, (ModuleStatusProvider) activityMonitoringProvider, context));

        return activityMonitoringComputerExtension;
    }
}
