/*
 * Maps the SAP module between the API computer and the host. save checks the requested state and
 * writes it to both the host's SAP extension record and the host setting. convert reads the host's
 * own value, falls back to the profile chain unless only overrides are wanted, and attaches module
 * status. Both methods do nothing when the "SAP" right-column provider is absent or not visible:
 * save returns, and convert returns null.
 */
package com.pelsavio.ds.api.base.computer.impl;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.webclient.screens.objects.HostStatus;
import com.pelsavio.ds.api.base.computer.objects.Computer;
import com.pelsavio.ds.api.base.computer.objects.SAPComputerExtension;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.sap.SAPPluginConstants;
import com.pelsavio.ds.sap.db.SAPHost;
import com.pelsavio.ds.sap.db.settings.SAPSettingEditable;
import com.pelsavio.ds.sap.db.settings.ScannerTabScannerAdvanced;
import com.pelsavio.ds.sap.models.SAPUIExtensions;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ComputerSAPAPI extends ComputerExtensionImpl {
    @Override
    public void save(HostStatus hostStatus, Computer computer, TNTransaction transaction) throws SQLException {

        SAPComputerExtension computerExtension = computer.getSAPComputerExtension();
        if (computerExtension == null)
            return;

        ModuleStatusProvider<Host> provider = HostStatus.getRightColumnProvider("SAP");
        if (provider == null)
            return;

        if (!provider.isVisible(hostStatus.hideUnlicensedModules(), transaction.getContext()))
            return;

        Host host = hostStatus.getHost();

        // A null state means no change was requested, so nothing is validated or written.
        if (computerExtension.getState() != null) {
            int state = computerExtension.getState().getValue();

            // Only the state value 0 runs the relay and platform checks. Any other value goes
            // straight to saving.
            if (state == 0) {
                if (host.isRelayServer()) {
                    throw new BadRequestException(ScannerTabScannerAdvanced.WARNING_PLATFORM_IS_RELAY);
                }
                // Only the two not-supported results reject the request. Any other result falls
                // through the switch with no matching case and carries on to save.
                switch (ScannerTabScannerAdvanced.isSAPSupportedPlatform(host)) {
                    case PlatformOtherNotSupported:
                    case PlatformWindowsNotSupported:
                        throw new BadRequestException(ScannerTabScannerAdvanced.WARNING_PLATFORM_NOT_SUPPORTED);
                }
            }

            // The state is written twice in the same transaction: on the SAP host extension and as
            // a host setting. A failure in either rolls back together only if the transaction is
            // rolled back.
            SAPHost sapHost = (SAPHost)host.getExtension(SAPPluginConstants.NAMESPACE);
            sapHost.setSAPState(state);
            sapHost.save(transaction);

            Settings.saveHostSetting(SAPSettingEditable.SAPState, host.getHostID(), state, null, transaction);
        }
    }

    @Override
    public SAPComputerExtension convert(HostStatus hostStatus, List<SecurityProfile> securityProfileChain, boolean overridesOnly, UserContext userContext) throws SQLException {
        ModuleStatusProvider<Host> hostProvider = HostStatus.getRightColumnProvider("SAP");
        if (hostProvider == null) {
            return null;
        }

        SAPUIExtensions.SAPHostStatusProvider statusProvider = (SAPUIExtensions.SAPHostStatusProvider)hostProvider;

        if (!statusProvider.isVisible(hostStatus.hideUnlicensedModules(), userContext)) {
            return null;
        }

        Host computer = hostStatus.getHost();
        SAPComputerExtension computerExtension = new SAPComputerExtension();

        // An empty value means the host has no value of its own. With overridesOnly it stays
        // empty, and the extension's state is left unset.
        String state = hostProvider.getValue(computer, userContext);
        if (state.isEmpty() && !overridesOnly) {
            // Passes a copy of the chain, so any change the provider makes to the list does not
            // reach the caller's list.
            state = statusProvider.getInheritedValue(new ArrayList<>(securityProfileChain), userContext);
        }
        if (!state.isEmpty()) {
            // The value is parsed as an integer, so non-numeric text throws NumberFormatException
            // from Integer.parseInt.
            computerExtension.setState(SAPComputerExtension.State.forValue(Integer.parseInt(state)));
        }

        // Module status comes from the same SAP provider, and it is null when the provider
        // reported no usable icon or message.
        computerExtension.setModuleStatus(getModuleStatus(hostStatus, hostProvider, userContext));

        return computerExtension;
    }
}
