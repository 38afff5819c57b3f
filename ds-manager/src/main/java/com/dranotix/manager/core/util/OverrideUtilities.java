package com.dranotix.manager.core.util;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.sql.SQLException;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Overrides: a rule's properties changed for one computer or one policy (and the policies that
 * inherit from it). The override screens describe what they override (OverrideDetails), and the
 * rule properties screens warn when overrides exist below the level they edit.
 */
public final class OverrideUtilities {

    private static final Log log = LogFactory.getLog(OverrideUtilities.class);

    private OverrideUtilities() {
    }

    /**
     * Counts the overrides of one kind of rule (each module over its own override table).
     */
    public abstract static class OverrideCounter {
        public abstract int doCount(Criteria criteria, TNSession session) throws SQLException;
    }

    /**
     * What an override screen overrides: a rule on a computer (isForHost) or on a policy, with
     * the title and the explanation the screen shows.
     */
    public static class OverrideDetails {
        private final Host host;
        private final Integer securityProfileID;
        private final String title;
        private final String message;

        OverrideDetails(Host host, Integer securityProfileID, String title, String message) {
            this.host = host;
            this.securityProfileID = securityProfileID;
            this.title = title;
            this.message = message;
        }

        public boolean isForHost() {
            return host != null;
        }

        /** The computer; null for a policy's override. */
        public Host getHost() {
            return host;
        }

        /** The policy overridden, or the computer's policy for a computer's override. */
        public Integer getSecurityProfile() {
            return securityProfileID;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Describes the override of the rule on the computer (when hostID is given) or the policy.
     *
     * @param objectName the rule's name
     * @param screenKey the override screen's resource prefix (its title is screenKey + ".title")
     */
    public static OverrideDetails getOverrideForString(String objectName, String screenKey, ResourceManager rm, Integer hostID,
            Integer securityProfileID, TNSession session) throws SQLException {
        Locale locale = rm != null ? rm.getLocale() : session.getLocale();
        String title = rm != null ? rm.format(screenKey + ".title", objectName) : objectName;
        if (hostID != null) {
            Host host = HostPeer.retrieveByPKNoExtensions(hostID, session);
            String message = new Resource(CoreNamespace.CNS, "all.overrides.forHost", objectName, host.getName()).getString(locale);
            return new OverrideDetails(host, host.getSecurityProfileID(), title, message);
        }
        SecurityProfile profile = securityProfileID == null ? null : SecurityProfilePeer.retrieveByPKNoExtensions(securityProfileID, session);
        String message = new Resource(CoreNamespace.CNS, "all.overrides.forSecurityProfile", objectName,
                profile == null ? "" : profile.getName()).getString(locale);
        return new OverrideDetails(null, securityProfileID, title, message);
    }

    /**
     * After an override was saved (in the same transaction): the computers it applies to need
     * their configuration sent, and the computer or policy is audited as changed.
     */
    public static void notifyAndAuditOverride(OverrideDetails details, TNSession session) throws SQLException {
        if (details.isForHost()) {
            HostPeer.requireUpdateOnHost(details.getHost().getHostID(), session);
            details.getHost().auditUpdated(session);
        } else if (details.getSecurityProfile() != null) {
            HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(details.getSecurityProfile(), session);
            SecurityProfile profile = SecurityProfilePeer.retrieveByPKNoExtensions(details.getSecurityProfile(), session);
            if (profile != null) {
                profile.auditUpdated(session);
            }
        }
    }

    /**
     * After the override's transaction committed: the other manager nodes learn that the
     * security configuration changed.
     */
    public static void cleanup(OverrideDetails details, ILimitedContext context) {
        try {
            ManagerMessages.broadcast(ManagerMessages.Type.NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE, context);
        } catch (Exception e) {
            log.warn("Unable to tell the other nodes about the override", e);
        }
    }

    /**
     * The warning a rule's properties screen shows when the rule has overrides below the level it
     * edits: for the rule itself, on any computer or policy; for a policy, on the policies that
     * inherit from it or on computers that use it (or them); for a computer, none. Null when
     * there are none.
     *
     * @param objectName what the rule is called (such as "Integrity Monitoring Rule")
     * @param idColumn the override table's column of the rule's ID
     */
    public static String getOverrideWarning(String objectName, String idColumn, Integer id, String hostColumn, Integer hostID,
            String securityProfileColumn, Integer securityProfileID, Locale locale, OverrideCounter counter, TNSession session)
            throws SQLException {
        if (id == null || hostID != null) {
            return null;
        }
        Criteria criteria = new Criteria(new Where(idColumn, id));
        if (securityProfileID != null) {
            Set<Integer> below = SecurityProfileChainUtils.getDescendants(securityProfileID, false, session);
            Set<Integer> withSelf = SecurityProfileChainUtils.getDescendants(securityProfileID, true, session);
            withSelf.add(securityProfileID);
            Where hosts = new Where(hostColumn, Where.IN, Select.SelectHelper.create(Host.TABLE_NAME, Host.HOSTID,
                    new Where(Host.SECURITYPROFILEID, Where.IN, Types.INTEGER, withSelf.toArray())));
            Where scope = below.isEmpty() ? hosts
                    : new Where(hosts, Where.OR, new Where(securityProfileColumn, Where.IN, Types.INTEGER, below.toArray()));
            criteria.and(scope);
        }
        int count = counter.doCount(criteria, session);
        if (count <= 0) {
            return null;
        }
        return new Resource(CoreNamespace.CNS, securityProfileID == null ? "all.overrides.warning" : "all.overrides.warning.securityProfile",
                objectName, Integer.valueOf(count)).getString(locale);
    }
}
