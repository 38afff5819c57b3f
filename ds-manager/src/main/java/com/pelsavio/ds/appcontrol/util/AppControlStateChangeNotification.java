/*
 * Writes debug log lines when a host or policy change turns Application Control on, and does
 * nothing at all unless debug logging is enabled. Each public method either compares the stored
 * state with the requested one, or resolves the effective state through the policy inheritance
 * chain with getEffectiveAppControlState, where any value other than 2 counts as on. Policy-level
 * methods also count affected hosts with getNumHostImpactedByPolicyChange and stay silent when
 * there are none. The two state-change methods read the current state from the object, so they
 * must run before the new value is stored on it.
 */
package com.pelsavio.ds.appcontrol.util;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.appcontrol.db.AppControlSecurityProfile;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gives notification for app control state change events
 *
 */
public class AppControlStateChangeNotification {
    private static final Log log = LogFactory.getLog(AppControlStateChangeNotification.class);

    /**
     * Logs for the host when its state moves from non-zero to 0, or from 2 to -1 while the
     * inherited chain resolves to something other than 2; any other transition logs nothing.
     */
    public static void appControlStateChangeOnHost(AppControlHost host, int newAppControlState, TNSession session) {
        // Returning early also skips the chain lookups in the inherit branch, whose only use is to
        // decide whether to write the message.
        if (!log.isDebugEnabled()) {
            return;
        }

        // Any exception, including SQLException from the chain lookups, is caught and discarded,
        // so a failed notification never reaches the caller.
        try {
            // This must still be the old value; if the new state were already stored, both sides
            // of each comparison would match and nothing would be logged.
            int currentAppControlState = host.getAppControlState();
            if (currentAppControlState != 0 && newAppControlState == 0) {
                log.debug("Application Control is enabled on tenantid=" + session.getTenantInfo().getID() + " db=" + session.getTenantInfo().getDatabaseName() + " hostid=" + host.getHostID());
            } else if (currentAppControlState == 2 && newAppControlState == -1) {
                // Switching to inherit: check whether the inherited policy chain turns it on
                boolean appControlOn = (getEffectiveAppControlState(host.getSecurityProfileID(), session) != 2);

                if (appControlOn) {
                    log.debug("Application Control is enabled on tenantid=" + session.getTenantInfo().getID() + " db=" + session.getTenantInfo().getDatabaseName() + " hostid=" + host.getHostID());
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Same transitions as for a host, but the message is written only when at least one host is
     * counted for this policy; for example, a policy going from 2 to 0 with no hosts on it or on
     * its descendants logs nothing.
     */
    public static void appControlStateChangeOnPolicy(AppControlSecurityProfile policy, int newAppControlState, TNSession session) {
        if (!log.isDebugEnabled()) {
            return;
        }

        try {
            Integer securityProfileID = policy.getSecurityProfileID();
            int currentAppControlState = policy.getAppControlState();
            if (currentAppControlState != 0 && newAppControlState == 0) {
                // The host count runs a database query, so it happens only after the state check
                // has passed.
                int numHostImpacted = getNumHostImpactedByPolicyChange(securityProfileID, session);

                if (numHostImpacted > 0) {
                    log.debug("Application Control is enabled on tenantid=" + session.getTenantInfo().getID() + " db=" + session.getTenantInfo().getDatabaseName() + " policyid=" + policy.getSecurityProfileID());
                }
            } else if (currentAppControlState == 2 && newAppControlState == -1) {
                // Switching to inherit: check whether the inherited policy chain turns it on
                boolean appControlOn = (getEffectiveAppControlState(securityProfileID, session) != 2);

                if (appControlOn) {
                    int numHostImpacted = getNumHostImpactedByPolicyChange(securityProfileID, session);

                    if (numHostImpacted > 0) {
                        log.debug("Application Control is enabled on tenantid=" + session.getTenantInfo().getID() + " db=" + session.getTenantInfo().getDatabaseName() + " policyid=" + policy.getSecurityProfileID());
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Only hosts whose own state is -1 are examined, and the chain is resolved from
     * host.getSecurityProfileID, so the host must already carry its new policy ID when this is
     * called.
     */
    public static void hostPolicyChanged(Host host, TNSession session) {
        if (!log.isDebugEnabled()) {
            return;
        }

        try {
            // A missing extension makes the next line throw NullPointerException, which the catch
            // below swallows.
            AppControlHost appControlHost = (AppControlHost) host.getExtension(AppControlPluginConstants.NAMESPACE);
            if (appControlHost.getAppControlState() == -1) {
                // Host inherits its state, so the new policy chain decides
                boolean appControlOn = (getEffectiveAppControlState(host.getSecurityProfileID(), session) != 2);

                if (appControlOn) {
                    log.debug("Application Control is enabled on tenantid=" + session.getTenantInfo().getID() + " db=" + session.getTenantInfo().getDatabaseName() + " hostid=" + host.getHostID());
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * No old value is compared here: the policy's chain is resolved afresh, and the message is
     * written whenever the result is not 2 and at least one host is counted.
     */
    public static void parentPolicyChanged(SecurityProfile policy, TNSession session) {
        if (!log.isDebugEnabled()) {
            return;
        }

        try {
            Integer securityProfileID = policy.getSecurityProfileID();
            boolean appControlOn = (getEffectiveAppControlState(securityProfileID, session) != 2);
            if (appControlOn) {
                int numHostImpacted = getNumHostImpactedByPolicyChange(securityProfileID, session);

                if (numHostImpacted > 0) {
                    log.debug("Application Control is enabled on tenantid=" + session.getTenantInfo().getID() + " db=" + session.getTenantInfo().getDatabaseName() + " policyid=" + policy.getSecurityProfileID());
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Turns the ID into the chain of inherited profile IDs, loads those profiles in chain order,
     * maps them to their app control extensions, and lets AppControlSecurityProfile compute the
     * effective state. With a null ID the list stays null and is passed on as null.
     */
    private static int getEffectiveAppControlState(Integer securityProfileID, TNSession session) throws SQLException {
        LinkedList<Integer> securityProfileChain = null;
        LinkedList<SecurityProfile> securityProfilesInChain = null;
        List<AppControlSecurityProfile> appControlSecurityProfilesInChain = null;
        if (securityProfileID != null) {
            securityProfileChain = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileID, session);
            securityProfilesInChain = SecurityProfileChainUtils.getProfilesInChainOrder(securityProfileChain, session);
            appControlSecurityProfilesInChain = AppControlSecurityProfile.getAppControlSecurityProfiles(securityProfilesInChain);
        }

        return AppControlSecurityProfile.getEffectiveAppControlState(appControlSecurityProfilesInChain, session.getContext());
    }

    /**
     * Builds an IN clause over the SecurityProfileID values returned by getDescendants with the
     * flag true, and counts matching Host rows through HostPeer.doCountWithHidden.
     */
    private static int getNumHostImpactedByPolicyChange(Integer securityProfileID, TNSession session) throws SQLException {
        Set<Integer> allImpactedProfiles = SecurityProfileChainUtils.getDescendants(securityProfileID, true, session);

        Where whereImpactedHost = new Where("SecurityProfileID", Where.IN, Types.INTEGER, allImpactedProfiles.toArray());

        return HostPeer.doCountWithHidden(whereImpactedHost.criteria(), session);
    }
}
