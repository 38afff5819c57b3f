/*
 * Moves a computer's Application Control settings between the API extension and the host's
 * AppControlHost extension. Save writes the request's non-null state, lockdown and ruleset ID onto
 * the host and saves it in the caller's transaction. Convert reads the state through the module
 * status provider registered as "AC", and reads lockdown and ruleset from the host. Both methods
 * first require that provider to exist and be visible for the context.
 */
package com.pelsavio.ds.api.base.computer.impl;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.webclient.screens.objects.HostStatus;
import com.pelsavio.ds.api.base.computer.objects.ApplicationControlComputerExtension;
import com.pelsavio.ds.api.base.computer.objects.Computer;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.appcontrol.util.AppControlStateChangeNotification;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps the application control extension of a Computer to and from the host's Application Control
 * settings: its state (through the AC module status provider), lockdown and ruleset. Without the
 * provider, or when the module is hidden, the extension is left out and ignored.
 */
public class ComputerApplicationControlAPI extends ComputerExtensionImpl {

    /**
     * Null fields leave the host's values as they are. A ruleset ID of 0 means the local
     * inventory.
     */
    @Override
    public void save(HostStatus hostStatusRequest, Computer computerRequest, TNTransaction transaction) throws SQLException {
        ApplicationControlComputerExtension extension = computerRequest.getApplicationControlComputerExtension();
        // A request without this extension leaves Application Control untouched, and returns
        // before any lookup.
        if (extension == null) {
            return;
        }
        ModuleStatusProvider<Host> provider = HostStatus.getProvider("AC");
        // Visibility depends on the request's hideUnlicensedModules setting and the context. When
        // hidden, the request's values are dropped without an error.
        if (provider == null || !provider.isVisible(hostStatusRequest.hideUnlicensedModules(), transaction.getContext())) {
            return;
        }
        AppControlHost appControlHost = (AppControlHost) hostStatusRequest.getHost().getExtension(AppControlPluginConstants.NAMESPACE);
        // Hosts without an Application Control extension get nothing saved.
        if (appControlHost == null) {
            return;
        }
        if (extension.getState() != null) {
            // notified before the change, while the extension still holds the old state
            AppControlStateChangeNotification.appControlStateChangeOnHost(appControlHost, extension.getState().getValue(), transaction);
            // Stores the enum's numeric code: INHERITED -1, ON 0, OFF 2.
            appControlHost.setAppControlState(extension.getState().getValue());
        }
        if (extension.getBlockUnrecognized() != null) {
            appControlHost.setLockdown(extension.getBlockUnrecognized());
        }
        if (extension.getRulesetID() != null) {
            // 0 is stored as null (the local inventory); any other ID, such as 5, is stored as
            // given.
            appControlHost.setRulesetID(extension.getRulesetID() == 0 ? null : extension.getRulesetID());
        }
        // One save covers all three fields. The earlier returns skip it entirely.
        appControlHost.save(transaction);
    }

    @Override
    public ApplicationControlComputerExtension convert(HostStatus hostStatus, List<SecurityProfile> securityProfileChain, boolean overridesOnly, UserContext context) throws SQLException {
        ModuleStatusProvider<Host> provider = HostStatus.getProvider("AC");
        // Here null leaves the extension out of the response.
        if (provider == null || !provider.isVisible(hostStatus.hideUnlicensedModules(), context)) {
            return null;
        }
        Host host = hostStatus.getHost();
        ApplicationControlComputerExtension extension = new ApplicationControlComputerExtension();
        String value = provider.getValue(host, context);
        // An empty string means the host has no value of its own. Unless only overrides are asked
        // for, the value inherited along a copy of the security profile chain is used instead.
        if (value.isEmpty() && !overridesOnly) {
            value = provider.getInheritedValue(new ArrayList<>(securityProfileChain), context);
        }
        // If the value is still empty, the state stays null. Otherwise "2" parses to OFF, while a
        // code outside -1, 0 and 2 makes forValue throw IllegalArgumentException.
        if (!value.isEmpty()) {
            extension.setState(ApplicationControlComputerExtension.State.forValue(Integer.parseInt(value)));
        }
        AppControlHost appControlHost = (AppControlHost) host.getExtension(AppControlPluginConstants.NAMESPACE);
        // Without the host extension, blockUnrecognized and rulesetID stay null. A null ruleset on
        // the host is returned as null, not as 0.
        if (appControlHost != null) {
            extension.setBlockUnrecognized(appControlHost.getLockdown());
            extension.setRulesetID(appControlHost.getRulesetID());
        }
        extension.setModuleStatus(getModuleStatus(hostStatus, provider, context));
        return extension;
    }
}
