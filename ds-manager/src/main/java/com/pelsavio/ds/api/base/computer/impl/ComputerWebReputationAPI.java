/*
 * Maps the web reputation setting of a host to and from an API computer through the "WRS"
 * provider. save turns INHERITED into a defaultHostSetting call and ON or OFF into a boolean host
 * setting. convert reads the host value, falls back to the security profile chain unless only
 * overrides are wanted, and maps it to ON or OFF. Both methods do nothing when the provider is
 * missing or not visible: save returns, and convert returns null.
 */
package com.pelsavio.ds.api.base.computer.impl;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.webclient.screens.objects.HostStatus;
import com.pelsavio.ds.antimalware.db.settings.WebReputationSettingEditable;
import com.pelsavio.ds.antimalware.models.AntiMalwareUIExtensions;
import com.pelsavio.ds.api.base.computer.objects.Computer;
import com.pelsavio.ds.api.base.computer.objects.WebReputationComputerExtension;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ComputerWebReputationAPI extends ComputerExtensionImpl {
    @Override
    public void save(HostStatus hostStatus, Computer computer, TNTransaction transaction) throws SQLException {
        WebReputationComputerExtension computerExtension = computer.getWebReputationComputerExtension();

        if (computerExtension == null) {
            return;
        }

        ModuleStatusProvider<Host> provider = HostStatus.getProvider("WRS");
        if (provider == null) {
            return;
        }

        if (!provider.isVisible(hostStatus.hideUnlicensedModules(), transaction.getContext())) {
            return;
        }

        Integer computerID = hostStatus.getHost().getHostID();

        // A null state leaves the setting untouched.
        if(computerExtension.getState() != null) {
            // INHERITED calls defaultHostSetting and does not store any value for the host.
            if (computerExtension.getState() == WebReputationComputerExtension.State.INHERITED) {
                Settings.defaultHostSetting(WebReputationSettingEditable.webReputationEnabled, computerID, null, transaction);
            } else{
                // Every state other than INHERITED is stored as a boolean that is true only for
                // ON.
                Settings.saveHostSetting(WebReputationSettingEditable.webReputationEnabled, computerID, computerExtension.getState() == WebReputationComputerExtension.State.ON, null, transaction);
            }
        }
    }

    @Override
    public WebReputationComputerExtension convert(HostStatus hostStatus, List<SecurityProfile> securityProfileChain, boolean overridesOnly, UserContext userContext) throws SQLException {
        ModuleStatusProvider<Host> provider = HostStatus.getProvider("WRS");
        if (provider == null) {
            return null;
        }

        AntiMalwareUIExtensions.WebReputationHostStatusProvider statusProvider = (AntiMalwareUIExtensions.WebReputationHostStatusProvider)provider;

        if (!statusProvider.isVisible(hostStatus.hideUnlicensedModules(), userContext)) {
            return null;
        }

        Host computer = hostStatus.getHost();
        WebReputationComputerExtension computerExtension = new WebReputationComputerExtension();

        // An empty string means the host holds no value of its own. With overridesOnly it stays
        // empty, and the state is left unset.
        String state = statusProvider.getValue(computer, userContext);
        if (state.isEmpty() && !overridesOnly) {
            // Passes a copy of the chain, so the caller's list is not handed to the provider.
            state = statusProvider.getInheritedValue(new ArrayList<>(securityProfileChain), userContext);
        }
        if (!state.isEmpty()) {
            // Boolean.parseBoolean gives true only for "true" in any letter case, so any other
            // non-empty text maps to OFF.
            computerExtension.setState(Boolean.parseBoolean(state) ? WebReputationComputerExtension.State.ON : WebReputationComputerExtension.State.OFF);
        }

        // The raw cast makes the specific provider type fit the generic ModuleStatusProvider
        // parameter of getModuleStatus.
        computerExtension.setModuleStatus(getModuleStatus(hostStatus, (ModuleStatusProvider) statusProvider, userContext));

        return computerExtension;
    }
}
