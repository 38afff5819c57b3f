package com.dranotix.manager.core.util;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.SmartFolder;
import com.dranotix.manager.core.db.SmartFolderPeer;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.manager.core.smartfolders.SmartFolderUtilities;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Which computers a screen, report, widget or task is about. The type codes:
 * <ul>
 * <li>0 all computers (that the user may see), -1 the same when nothing was chosen yet</li>
 * <li>1 the computers of a group, 5 of a group and its subgroups</li>
 * <li>2 the computers using a policy, 7 using a policy or a policy below it</li>
 * <li>3 one computer, 6 one computer and the computers under it (its virtual machines)</li>
 * <li>4 the computers assigned to the user's role</li>
 * <li>8 the computers of a smart folder</li>
 * </ul>
 * The computers are always limited to those the context may see.
 */
public class HostFilter {

    public static final int NONE = -1;
    public static final int ALL_HOSTS = 0;
    public static final int HOST_GROUP = 1;
    public static final int SECURITY_PROFILE = 2;
    public static final int HOST = 3;
    public static final int MY_HOSTS = 4;
    public static final int HOST_GROUP_AND_SUBGROUPS = 5;
    public static final int HOST_AND_CHILDREN = 6;
    public static final int SECURITY_PROFILE_AND_DESCENDANTS = 7;
    public static final int SMART_FOLDER = 8;

    private static final String[] PARAMETERS = { "hostFilter", "hostFilterSmartFolderID", "hostFilterHostGroupID",
            "hostFilterSecurityProfileID", "hostFilterHostID" };

    private int type;
    private Long smartFolderID;
    private Integer hostGroupID;
    private Integer securityProfileID;
    private Integer hostID;
    private boolean activatedAgentOnly = false;
    private final ILimitedContext context;

    public HostFilter(int type, Integer hostGroupID, Integer securityProfileID, Integer hostID, ILimitedContext context) {
        this(type, null, hostGroupID, securityProfileID, hostID, context);
    }

    public HostFilter(int type, Long smartFolderID, Integer hostGroupID, Integer securityProfileID, Integer hostID, ILimitedContext context) {
        this.type = type;
        this.smartFolderID = smartFolderID;
        this.hostGroupID = hostGroupID;
        this.securityProfileID = securityProfileID;
        this.hostID = hostID;
        this.context = context;
    }

    /**
     * The filter of a screen: from the request when it names one (the hostFilter parameters, with
     * hostFilterIncludeSubGroups and hostFilterIncludeSubPolicies turning 1 into 5 and 2 into 7),
     * else, when persisted, the one the administrator last used on the screen, else all computers
     * (or the user's computers for roles that see only their own). With persist the filter in
     * force is stored for the next visit.
     */
    public HostFilter(CommonBean bean, Namespace namespace, ILimitedContext context, boolean persist, String settingKey) {
        this.context = context;
        this.type = Security.hostViewAllowed(context) == 1 ? MY_HOSTS : ALL_HOSTS;
        if (!bean.isParameterNull("hostFilter")) {
            this.type = bean.getParameterAsInt("hostFilter");
            this.smartFolderID = bean.getParameterAsLongObj("hostFilterSmartFolderID");
            this.hostGroupID = bean.getParameterAsInteger("hostFilterHostGroupID");
            this.securityProfileID = bean.getParameterAsInteger("hostFilterSecurityProfileID");
            this.hostID = bean.getParameterAsInteger("hostFilterHostID");
            if (this.type == HOST_GROUP && bean.getParameterAsBoolean("hostFilterIncludeSubGroups")) {
                this.type = HOST_GROUP_AND_SUBGROUPS;
            }
            if (this.type == SECURITY_PROFILE && bean.getParameterAsBoolean("hostFilterIncludeSubPolicies")) {
                this.type = SECURITY_PROFILE_AND_DESCENDANTS;
            }
            if (persist) {
                bean.setAdministratorSettingAsString(new AdminSettingKey(namespace, settingKey + "hostFilter"), encode());
            }
        } else if (persist) {
            decode(bean.getAdministratorSettingAsString(new AdminSettingKey(namespace, settingKey + "hostFilter"), ""));
        }
    }

    /**
     * type,smartFolderID,hostGroupID,securityProfileID,hostID with empty fields for nulls.
     */
    String encode() {
        return type + "," + str(smartFolderID) + "," + str(hostGroupID) + "," + str(securityProfileID) + "," + str(hostID);
    }

    void decode(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        String[] parts = encoded.split(",", -1);
        try {
            int decodedType = Integer.parseInt(parts[0]);
            Long decodedSmartFolder = parts.length > 1 && !parts[1].isEmpty() ? Long.valueOf(parts[1]) : null;
            Integer decodedGroup = parts.length > 2 && !parts[2].isEmpty() ? Integer.valueOf(parts[2]) : null;
            Integer decodedProfile = parts.length > 3 && !parts[3].isEmpty() ? Integer.valueOf(parts[3]) : null;
            Integer decodedHost = parts.length > 4 && !parts[4].isEmpty() ? Integer.valueOf(parts[4]) : null;
            this.type = decodedType;
            this.smartFolderID = decodedSmartFolder;
            this.hostGroupID = decodedGroup;
            this.securityProfileID = decodedProfile;
            this.hostID = decodedHost;
        } catch (NumberFormatException e) {
            // a damaged setting leaves the default filter
        }
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    public int getType() {
        return type;
    }

    public Long getSmartFolderID() {
        return smartFolderID;
    }

    public Integer getHostGroupID() {
        return hostGroupID;
    }

    public Integer getSecurityProfileID() {
        return securityProfileID;
    }

    public Integer getPolicyID() {
        return securityProfileID;
    }

    public Integer getHostID() {
        return hostID;
    }

    public ILimitedContext getContext() {
        return context;
    }

    public boolean isActivatedAgentOnly() {
        return activatedAgentOnly;
    }

    /**
     * Limits the computers to those with an activated agent.
     */
    public void setActivatedAgentOnly(boolean activatedAgentOnly) {
        this.activatedAgentOnly = activatedAgentOnly;
    }

    /**
     * The filter as URL parameters, e.g. hostFilter=1&amp;hostFilterHostGroupID=5.
     */
    public String getQueryParams() {
        Object[] values = { type, smartFolderID, hostGroupID, securityProfileID, hostID };
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < PARAMETERS.length; i++) {
            if (values[i] != null) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(PARAMETERS[i]).append('=').append(values[i]);
            }
        }
        return query.toString();
    }

    // ---------------------------------------------------------------- conditions on the hosts table

    /**
     * The condition on hosts table rows (column names without table) that the filter selects,
     * without the view restrictions; null for no condition.
     */
    private Where getHostsWhere(Map<Integer, Integer> groupParents, Map<Integer, Integer> profileParents, TNSession session)
            throws SQLException {
        Where where;
        switch (type) {
            case HOST_GROUP:
                where = hostGroupID == null ? new Where("HostGroupID", Where.IS_NULL) : new Where("HostGroupID", hostGroupID);
                break;
            case HOST_GROUP_AND_SUBGROUPS:
                // The root with all its subgroups is every computer.
                where = hostGroupID == null ? null : new Where("HostGroupID", Where.IN, Types.INTEGER,
                        SecurityProfileChainUtils.descendantsOf(hostGroupID, true, groupParents(groupParents, session)).toArray());
                break;
            case SECURITY_PROFILE:
                where = securityProfileID == null ? new Where("SecurityProfileID", Where.IS_NULL)
                        : new Where("SecurityProfileID", securityProfileID);
                break;
            case SECURITY_PROFILE_AND_DESCENDANTS:
                where = new Where("SecurityProfileID", Where.IN, Types.INTEGER,
                        SecurityProfileChainUtils.descendantsOf(securityProfileID, true, profileParents(profileParents, session)).toArray());
                break;
            case HOST:
                where = new Where("HostID", Where.IN, Types.INTEGER, hostID == null ? new Object[0] : new Object[] { hostID });
                break;
            case HOST_AND_CHILDREN:
                where = hostID == null ? new Where("HostID", Where.IN, Types.INTEGER, new Object[0])
                        : new Where(new Where("HostID", hostID), Where.OR, new Where("ParentHostID", hostID));
                break;
            case SMART_FOLDER:
                where = getSmartFolderWhere(session);
                break;
            default:
                where = null;
                break;
        }
        if (activatedAgentOnly) {
            Where activated = new Where("Certificate", Where.IS_NOT_NULL);
            where = where == null ? activated : new Where(where, Where.AND, activated);
        }
        return where;
    }

    private Where getSmartFolderWhere(TNSession session) throws SQLException {
        if (smartFolderID == null) {
            return new Where("HostID", Where.IN, Types.INTEGER, new Object[0]);
        }
        if (session == null) {
            try (TNConnection connection = context.beginConnection()) {
                return getSmartFolderWhere(connection);
            }
        }
        SmartFolder smartFolder = SmartFolderPeer.retrieveByPK(smartFolderID, session);
        if (smartFolder == null) {
            return new Where("HostID", Where.IN, Types.INTEGER, new Object[0]);
        }
        Criteria folderCriteria = SmartFolderUtilities.getCriteriaForSmartFolder(smartFolder, session);
        return new Where("HostID", Where.IN, Select.SelectHelper.create("hosts", "HostID", folderCriteria));
    }

    private Map<Integer, Integer> groupParents(Map<Integer, Integer> known, TNSession session) throws SQLException {
        if (known != null) {
            return known;
        }
        if (session == null) {
            try (TNConnection connection = context.beginConnection()) {
                return groupParents(null, connection);
            }
        }
        Map<Integer, Integer> parents = new HashMap<>();
        for (HostGroup group : HostGroupPeer.doSelect(new Criteria(), session)) {
            parents.put(group.getHostGroupID(), group.getParentHostGroupID());
        }
        return parents;
    }

    private Map<Integer, Integer> profileParents(Map<Integer, Integer> known, TNSession session) throws SQLException {
        if (known != null) {
            return known;
        }
        if (session == null) {
            try (TNConnection connection = context.beginConnection()) {
                return profileParents(null, connection);
            }
        }
        Map<Integer, Integer> parents = new HashMap<>();
        for (SecurityProfile profile : SecurityProfilePeer.doSelect(new Criteria(), session)) {
            parents.put(profile.getSecurityProfileID(), profile.getParentSecurityProfileID());
        }
        return parents;
    }

    private static Map<Integer, Integer> groupMap(List<HostGroup> hostGroups) {
        if (hostGroups == null) {
            return null;
        }
        Map<Integer, Integer> parents = new HashMap<>();
        for (HostGroup group : hostGroups) {
            parents.put(group.getHostGroupID(), group.getParentHostGroupID());
        }
        return parents;
    }

    private static Map<Integer, Integer> profileMap(List<SecurityProfile> securityProfiles) {
        if (securityProfiles == null) {
            return null;
        }
        Map<Integer, Integer> parents = new HashMap<>();
        for (SecurityProfile profile : securityProfiles) {
            parents.put(profile.getSecurityProfileID(), profile.getParentSecurityProfileID());
        }
        return parents;
    }

    /**
     * Limits table.column, a computer ID, to the filter's computers within the context's view.
     */
    private Where getWhere(String table, String column, Map<Integer, Integer> groupParents, Map<Integer, Integer> profileParents,
            TNSession session) throws SQLException {
        Where view = Security.getWhereForMyHosts(table, column, context);
        Where hostsWhere = getHostsWhere(groupParents, profileParents, session);
        if (hostsWhere == null) {
            return view;
        }
        Where filter = new Where(table, column, Where.IN, Select.SelectHelper.create("hosts", "HostID", hostsWhere));
        return new Where(view, Where.AND, filter);
    }

    public void appendToCriteria(Criteria criteria, String table, String column, TNSession session) throws SQLException {
        criteria.and(getWhere(table, column, null, null, session));
    }

    /**
     * As appendToCriteria(Criteria, String, String, TNSession) with the groups and policies read
     * already, which spares reading them again.
     */
    public void appendToCriteria(Criteria criteria, String table, String column, List<HostGroup> hostGroups,
            List<SecurityProfile> securityProfiles) throws SQLException {
        criteria.and(getWhere(table, column, groupMap(hostGroups), profileMap(securityProfiles), null));
    }

    /**
     * As the five-argument form; with resolveNow the filter's computers, and those the context may
     * see, are listed with the session rather than left to a sub-select.
     */
    public void appendToCriteria(Criteria criteria, String table, String column, List<HostGroup> hostGroups,
            List<SecurityProfile> securityProfiles, boolean resolveNow, TNSession session) throws SQLException {
        Where view = Security.getWhereForMyHosts(table, column, context, resolveNow, session);
        Where hostsWhere = getHostsWhere(groupMap(hostGroups), profileMap(securityProfiles), session);
        if (hostsWhere == null) {
            criteria.and(view);
        } else if (resolveNow) {
            List<Integer> ids = new ArrayList<>();
            for (Host host : HostPeer.doSelectWithHiddenNoExtensions(new Criteria(hostsWhere), session)) {
                ids.add(host.getHostID());
            }
            criteria.and(new Where(view, Where.AND, new Where(table, column, Where.IN, Types.INTEGER, ids.toArray())));
        } else {
            criteria.and(new Where(view, Where.AND, new Where(table, column, Where.IN, Select.SelectHelper.create("hosts", "HostID", hostsWhere))));
        }
    }

    /**
     * Limits table.column, a computer ID, to the computers the context may see.
     */
    public static void appendToCriteriaHostViewRestrictions(ILimitedContext context, Criteria criteria, String table, String column,
            List<HostGroup> hostGroups, List<SecurityProfile> securityProfiles) {
        criteria.and(Security.getWhereForMyHosts(table, column, context));
    }

    /**
     * As the six-argument form; with resolveNow the computers are listed with the session rather
     * than left to a sub-select.
     */
    public static void appendToCriteriaHostViewRestrictions(ILimitedContext context, Criteria criteria, String table, String column,
            List<HostGroup> hostGroups, List<SecurityProfile> securityProfiles, boolean resolveNow, TNSession session) throws SQLException {
        criteria.and(Security.getWhereForMyHosts(table, column, context, resolveNow, session));
    }

    /**
     * The filter's computers as a list of IDs for the column, for tables outside the tenant's
     * database (the manager jobs of the primary tenant).
     */
    public <T> Where constructWhereForStatusAPI(SchemaColumn<T> objectIDColumn, List<HostGroup> hostGroups, List<SecurityProfile> securityProfiles)
            throws SQLException {
        List<Integer> ids = new ArrayList<>();
        try (TNConnection connection = context.beginConnection()) {
            Criteria criteria = new Criteria();
            appendToCriteria(criteria, "hosts", "HostID", hostGroups, securityProfiles, true, connection);
            for (Host host : HostPeer.doSelectWithHiddenNoExtensions(criteria, connection)) {
                ids.add(host.getHostID());
            }
        }
        return new Where(objectIDColumn.getTableName(), objectIDColumn.getName(), Where.IN, Types.INTEGER, ids.toArray());
    }

    /**
     * Whether the computer is one of the filter's.
     */
    public boolean isMatch(Integer matchHostID, TNSession session) throws SQLException {
        if (matchHostID == null) {
            return false;
        }
        Criteria criteria = new Criteria(new Where("HostID", matchHostID));
        appendToCriteria(criteria, "hosts", "HostID", session);
        return HostPeer.doCountWithHidden(criteria, session) > 0;
    }

    /**
     * Whether what the filter names exists and may be seen: the group, policy, computer or smart
     * folder of its type.
     */
    public boolean isValid(TNSession session) throws SQLException {
        switch (type) {
            case HOST_GROUP:
            case HOST_GROUP_AND_SUBGROUPS:
                return hostGroupID == null || (HostGroupPeer.retrieveByPK(hostGroupID, session) != null
                        && Security.canViewHostGroup(hostGroupID, session));
            case SECURITY_PROFILE:
            case SECURITY_PROFILE_AND_DESCENDANTS:
                return securityProfileID != null && SecurityProfilePeer.doCount(new Criteria(new Where(SecurityProfile.SECURITYPROFILEID, securityProfileID)), session) > 0
                        && Security.canViewSecurityProfile(context, securityProfileID);
            case HOST:
            case HOST_AND_CHILDREN:
                return hostID != null && HostPeer.doCountWithHidden(new Criteria(new Where(Host.HOSTID, hostID)), session) > 0 && Security.canViewHost(context, hostID);
            case SMART_FOLDER:
                return smartFolderID != null && SmartFolderPeer.retrieveByPK(smartFolderID, session) != null;
            default:
                return true;
        }
    }

    @Override
    public String toString() {
        return "HostFilter[" + encode() + "]";
    }
}
