/*
 * Gives static access to autotagrules rows by passing each call to PersistentPeer, with
 * AutoTagRule as the class for reads and its table name for writes. It also fills the summary
 * fields of a list of rules: it indexes the administrators by ID once, then hands that map and the
 * other lookup lists to each rule in turn. Each method takes the caller's tenant session and keeps
 * no state of its own.
 */
package com.dranotix.manager.core.db;

import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.util.AuditAdministratorProvider;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static access to the autotagrules table.
 */
public class AutoTagRulePeer extends PersistentPeer
{
    public static AutoTagRule retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A new, empty AutoTagRule is passed for PersistentPeer to fill, and the result is cast
        // back to AutoTagRule.
        return (AutoTagRule)PersistentPeer.retrieveByPK(new AutoTagRule(), primaryKeyID, session);
    }

    public static List<AutoTagRule> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(AutoTagRule.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(AutoTagRule.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        // Update and delete take the table name rather than the class, so the rows they touch are
        // chosen by the Where alone.
        PersistentPeer.doUpdate(AutoTagRule.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(AutoTagRule.TABLE_NAME, where, session);
    }

    /**
     * Package-private helper. When two administrators share an ID, the later one in the list wins,
     * because HashMap.put replaces the earlier entry.
     */
    static Map<Integer, Administrator> mapAdministrators(List<Administrator> administrators)
    {
        Map<Integer, Administrator> map = new HashMap<Integer, Administrator>();
        for (Administrator administrator : administrators)
        {
            map.put(administrator.getAdministratorID(), administrator);
        }
        return map;
    }

    /**
     * Fills the summary fields of each rule (see AutoTagRule.populateSummaryFields).
     */
    public static void populateSummaryFields(List<AutoTagRule> rules, List<Administrator> administrators, AuditAdministratorProvider auditAdministratorProvider,
        List<LightHost> hosts, List<SmartFolder> smartFolders, List<HostGroup> hostGroups, List<SecurityProfile> securityProfiles, List<Host> criteriaHosts, TNSession session)
    {
        // The map is built once per call rather than once per rule, and each rule still receives
        // the full list as well.
        Map<Integer, Administrator> administratorsByID = mapAdministrators(administrators);
        for (AutoTagRule rule : rules)
        {
            rule.populateSummaryFields(administratorsByID, administrators, auditAdministratorProvider, hosts, smartFolders, hostGroups, securityProfiles, criteriaHosts, session);
        }
    }
}
