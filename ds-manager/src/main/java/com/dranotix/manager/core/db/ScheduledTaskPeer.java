/*
 * Static query helpers for ScheduledTask rows, plus a batch step that fills the summary fields of
 * a list of tasks. The query methods hand off to PersistentPeer: reads and counts go by row class,
 * and updates and deletes go by table name. populateSummaryFields builds its shared inputs once, a
 * resource manager for the session locale and a map of templates by ID, and then has each task
 * fill its own fields from them.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Queries of the scheduled and event-based tasks.
 */
public class ScheduledTaskPeer extends PersistentPeer
{
    public static ScheduledTask retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A null key returns null at once, with no query; otherwise a new, empty ScheduledTask is
        // passed for the lookup and the result is cast back.
        return primaryKeyID == null ? null : (ScheduledTask)PersistentPeer.retrieveByPK(new ScheduledTask(), primaryKeyID, session);
    }

    public static List<ScheduledTask> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(ScheduledTask.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(ScheduledTask.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doUpdate(ScheduledTask.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(ScheduledTask.TABLE_NAME, where, session);
    }

    /**
     * A name like the default that no row has yet.
     */
    public static String getUniqueName(String defaultName, TNSession session)
        throws SQLException
    {
        return PersistentPeer.getUniqueName(ScheduledTask.class, "Name", defaultName, session);
    }

    public static void populateSummaryFields(List<ScheduledTask> tasks, List<LightHost> hosts, List<SmartFolder> smartFolders, List<HostGroup> hostGroups,
        List<SecurityProfile> securityProfiles, List<ReportTemplateMetadata> reportTemplates, TNSession session)
    {
        // Built once for the session's locale and passed to every task, rather than fetched once
        // per task.
        ResourceManager rm = ResourceManager.getInstance(session.getLocale(), CoreNamespace.CNS);
        // Keyed by template ID. For templates with IDs 3 and 7, the map holds two entries, and a
        // later template whose ID is already present replaces the earlier one. A null list leaves
        // the map empty rather than failing.
        Map<Integer, ReportTemplateMetadata> templates = new HashMap<Integer, ReportTemplateMetadata>();
        if (reportTemplates != null)
        {
            for (ReportTemplateMetadata template : reportTemplates)
            {
                templates.put(template.getReportTemplateMetadataID(), template);
            }
        }
        // Each task gets the same host, folder, group, profile and template inputs.
        for (ScheduledTask task : tasks)
        {
            task.populateSummaryFields(rm, hosts, smartFolders, hostGroups, securityProfiles, templates, session);
        }
    }
}
