/*
 * Implements the host endpoints by loading hosts through HostPeer and reading or writing their
 * settings through the shown utility classes. updateHost resolves the session carried inside the
 * request body, then applies up to two changes in order: relay conversion, then a non-group
 * affinity setting, each on its own connection. The read methods resolve the session from sID,
 * open a connection in try-with-resources and map host data into a HostElement. Affinity state
 * uses one scale in both directions, where -1 stands for the default.
 */
package com.pelsavio.ds.platform.rest.internalimpl;

import com.dranotix.manager.core.command.HostConvertToRelayCommand;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.settings.Setting;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.security.AllowType;
import com.dranotix.manager.core.virtual.VirtualUtilities;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.rest.AuthenticateHelper;
import com.pelsavio.ds.platform.rest.BadRequestException;
import com.pelsavio.ds.platform.rest.internal.api.IHostAPI;
import com.pelsavio.ds.platform.rest.internalobject.host.AdvancedSettingElement;
import com.pelsavio.ds.platform.rest.internalobject.host.AffinityElement;
import com.pelsavio.ds.platform.rest.internalobject.host.HostElement;
import com.pelsavio.ds.platform.rest.internalobject.host.UpdateHostRequest;
import com.pelsavio.ds.platform.rest.internalobject.host.UpdateHostResponse;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;

import javax.ws.rs.CookieParam;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HostAPI implements IHostAPI {
    private static final Log log = LogFactory.getLog(HostAPI.class);

    @Override
    public UpdateHostResponse updateHost(@PathParam("hostId") Integer hostId, UpdateHostRequest updateHostRequest) throws Exception {
        // A missing request or host element is rejected as invalid arguments before any session
        // lookup or database work.
        if (updateHostRequest != null && updateHostRequest.getHostElement() != null) {
            UserContext context = AuthenticateHelper.getUserContext(updateHostRequest.getSessionId(), AllowType.ANY, true);

            HostElement hostElement = updateHostRequest.getHostElement();
            // The relay state is a Boolean, so null and false both skip conversion. Conversion
            // runs before the affinity update, so if it throws, the affinity change in the same
            // request is never applied.
            if (hostElement.getRelayState() != null && hostElement.getRelayState()) {
                convertHostToRelay(hostId, context);
            }
            if (hostElement.getAdvancedSettingElement() != null) {
                updateAdvancedSetting(hostElement, hostId, context);
            }
            return new UpdateHostResponse();
        } else {
            throw BadRequestException.createRestAPIInvalidArgumentsException();
        }
    }

    /**
     * Checks eligibility on the loaded host before building the conversion command, and reports an
     * ineligible host as a bad request instead of running the command.
     */
    private void convertHostToRelay(Integer hostId, UserContext context) throws Exception {
        TNConnection connection = null;
        try {
            connection = context.beginConnection();
            Host host = HostPeer.retrieveByPK(hostId, connection);
            boolean canConvertToRelay = host.canConvertToRelay(context);
            if (!canConvertToRelay) {
                throw BadRequestException.createHostFailedConvertToRelayException(context);
            }
            HostConvertToRelayCommand command = new HostConvertToRelayCommand(host, context);
            command.execute();
        } catch (SQLException ex) {
            SQLException retExp = new SQLException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_UPDATE.getString(context.getLocale()), ex);
            log.error(retExp);
            throw retExp;
        } finally {
            context.close(connection);
        }
    }

    /**
     * Only the affinity part of the advanced settings is handled. A group affinity is refused as
     * invalid arguments, and a null affinity element means nothing changes.
     */
    private void updateAdvancedSetting(HostElement hostElement, Integer hostId, UserContext context) throws SQLException {
        AffinityElement affinityElement = hostElement.getAdvancedSettingElement().getAffinityElement();
        if (affinityElement != null) {
            if (affinityElement.getIsGroup()) {
                throw BadRequestException.createRestAPIInvalidArgumentsException();
            } else {
                updateNoneGroupAffinity(affinityElement, hostId, context);
            }
        }
    }

    private void updateNoneGroupAffinity(AffinityElement affinityElement, Integer hostId, UserContext context) throws SQLException{
        // try-with-resources closes the connection even when validation throws midway through the
        // loop.
        try (TNConnection connection = context.beginConnection()) {
            XMLWriter xmlWriter = new XMLWriter();
            // Acts on every combined-mode affinity whose module code matches the request
            // case-insensitively; for example, a request code "ab" matches a list code "AB". If
            // nothing matches, the method returns without saving or reporting anything.
            for (VirtualUtilities.CombinedModeAffinity affinity : VirtualUtilities.getCombinedModeAffinityList()) {
                if (affinity.getModuleCode().getModuleCodeString().toLowerCase().equals(affinityElement.getModuleCode().toLowerCase())) {
                    // The state is validated only after a module match, so an invalid state paired
                    // with an unknown module code is not rejected.
                    if (isAffinityValueValid(affinityElement)) {
                        // A state of -1 goes through defaultHostSetting instead of being stored as
                        // a value. Any other accepted state, for example 3, is saved as 3 for this
                        // host.
                        if (affinityElement.getState() == -1) {
                            Settings.defaultHostSetting(affinity.getSettingInfo(), hostId, xmlWriter, connection);
                        } else {
                            Settings.saveHostSetting(affinity.getSettingInfo(), hostId, affinityElement.getState(), xmlWriter, connection);
                        }
                    } else {
                        throw BadRequestException.createRestAPIInvalidArgumentsException();
                    }
                }
            }
        }
    }

    // Accepted affinity states are 1 to 4, or -1 to reset to the default.
    private boolean isAffinityValueValid(AffinityElement affinityElement) {
        if (affinityElement.getState() == 4) {
            return true;
        } else if (affinityElement.getState() == 3) {
            return true;
        } else if (affinityElement.getState() == 2) {
            return true;
        } else if (affinityElement.getState() == 1) {
            return true;
        } else if (affinityElement.getState() == -1) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public HostElement getHostAdvancedSettingNoneGroupAffinityState(@PathParam("hostId") Integer hostId,
                                                                    @PathParam("moduleCode") String moduleCode, @QueryParam("sID") String sId) throws Exception {
        UserContext context = AuthenticateHelper.getUserContext(sId, AllowType.ANY, true);
        HostElement hostElement = new HostElement();
        AdvancedSettingElement advancedSettingElement = new AdvancedSettingElement();
        // The host is loaded first because the setting lookup needs its security profile id to
        // resolve the effective value.
        try (TNConnection connection = context.beginConnection()) {
            Host host = HostPeer.retrieveByPK(hostId, connection);
            for (VirtualUtilities.CombinedModeAffinity affinity : VirtualUtilities.getCombinedModeAffinityList()) {
                // Unlike the update path, matching here is case-sensitive and limited to the NONE
                // affinity group. With no match, the reply carries an advanced setting element but
                // no affinity element. With several matches, the last one wins.
                if (affinity.getAffinityGroup() == VirtualUtilities.AFFINITY_GROUP.NONE &&
                        affinity.getModuleCode().getModuleCodeString().equals(moduleCode)) {
                    Setting setting = Settings.loadHostSettingWithSecurityProfile(affinity.getSettingInfo(),
                            hostId, host.getSecurityProfileID(), connection);
                    // A value set at host scope is returned as is. Any other scope is reported as
                    // -1, the same value updateHost accepts for a reset, so a client can send the
                    // state back unchanged. The group flag is always false here.
                    if (Setting.Scope.HOST.equals(setting.getScope())) {
                        advancedSettingElement.setAffinityElement(new AffinityElement(moduleCode, new Integer(setting.getValueAsInt()), new Boolean(false)));
                    } else {
                        advancedSettingElement.setAffinityElement(new AffinityElement(moduleCode, -1, new Boolean(false)));
                    }
                }
            }
            hostElement.setAdvancedSettingElement(advancedSettingElement);
        }
        return hostElement;
    }

    @Override
    public boolean canAgentConvertToRelay(@PathParam("hostId") Integer hostId,
                                          @CookieParam("sID") String sID) throws Exception {
        UserContext context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
        boolean canConvertToRelay = false;
        try (TNConnection connection = context.beginConnection()) {
            Host host = HostPeer.retrieveByPK(hostId, connection);
            // A host that is already a relay server is reported as not convertible without calling
            // the host's own eligibility check.
            if (host.isRelayServer()) {
                canConvertToRelay = false;
            } else {
                canConvertToRelay = host.canConvertToRelay(context);
            }
        }
        return canConvertToRelay;
    }

    @Override
    public HostElement getHostInfo(@PathParam("hostId")Integer hostId, @CookieParam("sID") String sID) throws Exception {
        UserContext context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
        HostElement hostElement = new HostElement();
        try (TNConnection connection = context.beginConnection()) {
            Host host = HostPeer.retrieveByPK(hostId, connection);
            // This runs before the badge choice below, which reads getPluginAgentType.
            host.populatePluginAgentType(connection);
            // Agent type 4 is a relay
            if (host.getAgentType() == Host.AGENTTYPE_RELAY) {
                hostElement.setFeatureBadge("relay");
            } else if (host.getPluginAgentType() != null) {
                hostElement.setFeatureBadge(host.getPluginAgentType().getFeatureName());
            }
            hostElement.setAgentType(host.getAgentType());
            hostElement.setVirtualPowerState(host.getVirtualPowerState());
            hostElement.setVirtualType(host.getVirtualType());
        }
        return hostElement;
    }
}
