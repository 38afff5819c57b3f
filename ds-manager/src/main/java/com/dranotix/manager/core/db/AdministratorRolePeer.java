package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITenantInfo;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static access to the administratorroles table, and the comparison of roles that delegates rely on.
 */
public class AdministratorRolePeer extends PersistentPeer
{
    public static AdministratorRole retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        return (AdministratorRole)PersistentPeer.retrieveByPK(new AdministratorRole(), primaryKeyID, session);
    }

    public static List<AdministratorRole> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(AdministratorRole.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(AdministratorRole.class, criteria, session);
    }

    public static String getUniqueName(String defaultName, TNSession session)
        throws SQLException
    {
        return PersistentPeer.getUniqueName(AdministratorRole.class, "Name", defaultName, session);
    }

    /**
     * The built-in full access role, or null when there is none.
     */
    public static Integer getFullAccessAdministratorRoleID(TNSession session)
        throws SQLException
    {
        Criteria criteria = new Criteria(new Where(AdministratorRole.TBUID, AdministratorRole.FULL_ACCESS_TBUID));
        criteria.orderBy(AdministratorRole.ADMINISTRATORROLEID, Types.INTEGER, true);
        List<AdministratorRole> roles = doSelect(criteria, session);
        return roles.isEmpty() ? null : roles.get(0).getAdministratorRoleID();
    }

    /**
     * The roles that are equal to or lesser than the role of the session's user.
     */
    public static List<AdministratorRole> getListOfEqualOrLesserRoles(TNSession session)
        throws SQLException
    {
        return getListOfEqualOrLesserRoles(retrieveByPK(session.getRoleInfo().getID(), session), session);
    }

    /**
     * The roles that are equal to or lesser than the given role: those whose rights are all
     * rights of that role and whose computers and policies it reaches too. The role itself is
     * always among them. Only a delegate role is limited so; any other role has every role.
     */
    public static List<AdministratorRole> getListOfEqualOrLesserRoles(AdministratorRole myRole, TNSession session)
        throws SQLException
    {
        List<AdministratorRole> all = doSelect(new Criteria(), session);
        if (!myRole.getDelegate())
        {
            return all;
        }
        Scope mine = new Scope(myRole, session);
        List<AdministratorRole> result = new ArrayList<AdministratorRole>();
        for (AdministratorRole role : all)
        {
            if (role.getAdministratorRoleID().equals(myRole.getAdministratorRoleID()) || mine.covers(new Scope(role, session)))
            {
                result.add(role);
            }
        }
        return result;
    }

    /**
     * What a role reaches: its right IDs, and its computers, groups and policies unless it
     * covers all of them.
     */
    private static class Scope
    {
        private final AdministratorRole role;
        private final Set<Integer> rights = new HashSet<Integer>();
        private final Set<Integer> hosts = new HashSet<Integer>();
        private final Set<Integer> hostGroups = new HashSet<Integer>();
        private final Set<Integer> securityProfiles = new HashSet<Integer>();

        Scope(AdministratorRole role, TNSession session)
            throws SQLException
        {
            this.role = role;
            Where byRole = new Where(AdministratorRole.ADMINISTRATORROLEID, role.getAdministratorRoleID());
            for (AdministratorRoleRight right : AdministratorRoleRightPeer.doSelect(new Criteria(byRole), session))
            {
                rights.add(right.getRightID());
            }
            if (!role.getAllHosts())
            {
                for (AdministratorRoleHost host : AdministratorRoleHostPeer.doSelect(new Criteria(byRole), session))
                {
                    hosts.add(host.getHostID());
                }
                for (AdministratorRoleHostGroup hostGroup : AdministratorRoleHostGroupPeer.doSelect(new Criteria(byRole), session))
                {
                    hostGroups.add(hostGroup.getHostGroupID());
                }
            }
            if (!role.getAllSecurityProfiles())
            {
                for (AdministratorRoleSecurityProfile profile : AdministratorRoleSecurityProfilePeer.doSelect(new Criteria(byRole), session))
                {
                    securityProfiles.add(profile.getSecurityProfileID());
                }
            }
        }

        boolean covers(Scope other)
        {
            if (!rights.containsAll(other.rights))
            {
                return false;
            }
            if (!role.getAllHosts() && (other.role.getAllHosts() || !hosts.containsAll(other.hosts) || !hostGroups.containsAll(other.hostGroups)))
            {
                return false;
            }
            return role.getAllSecurityProfiles() || (!other.role.getAllSecurityProfiles() && securityProfiles.containsAll(other.securityProfiles));
        }
    }

    /**
     * A delegate may give an administrator only a role equal to or lesser than its own, and may
     * only change administrators whose role is so.
     */
    public static void validateDelegate(Integer oldRoleID, Integer newRoleID, TNSession session)
        throws SQLException, ValidationException
    {
        AdministratorRole myRole = retrieveByPK(session.getRoleInfo().getID(), session);
        if (!myRole.getDelegate())
        {
            return;
        }
        Set<Integer> allowed = new HashSet<Integer>();
        for (AdministratorRole role : getListOfEqualOrLesserRoles(myRole, session))
        {
            allowed.add(role.getAdministratorRoleID());
        }
        if (!allowed.contains(oldRoleID) || !allowed.contains(newRoleID))
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidAdministratorRoleReference"));
        }
    }

    /**
     * The URN of the role with this ID.
     */
    public static String getRoleUrnByPK(Integer administratorRoleID, TNSession session)
    {
        return buildRoleUrn(session, administratorRoleID);
    }

    static String buildRoleUrn(TNSession session, Integer administratorRoleID)
    {
        ITenantInfo tenantInfo = session.getTenantInfo();
        String tenant = tenantInfo == null || tenantInfo.getTenantGUID() == null || tenantInfo.getTenantGUID().length() == 0
            ? "primary" : tenantInfo.getTenantGUID();
        return "urn:tenant:" + tenant + ":role:" + administratorRoleID;
    }

    public static void populateSummaryFields(List<AdministratorRole> roles, TNSession session)
    {
        for (AdministratorRole role : roles)
        {
            role.populateSummaryFields(session);
        }
    }
}
