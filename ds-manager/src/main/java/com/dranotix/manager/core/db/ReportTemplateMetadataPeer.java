package com.dranotix.manager.core.db;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.security.Security;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IT0Session;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Queries of the report templates (stored with the primary tenant), with a cache of them by
 * name for the tenants' screens.
 */
public class ReportTemplateMetadataPeer extends PersistentPeer
{
    public static ReportTemplateMetadata retrieveByPK(Integer primaryKeyID, T0Session session)
        throws SQLException
    {
        return primaryKeyID == null ? null : (ReportTemplateMetadata)PersistentPeer.retrieveByPK(new ReportTemplateMetadata(), primaryKeyID, session);
    }

    public static List<ReportTemplateMetadata> doSelect(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doSelect(ReportTemplateMetadata.class, criteria, session);
    }

    public static void doDelete(Where where, T0Session session)
        throws SQLException
    {
        PersistentPeer.doDelete(ReportTemplateMetadata.TABLE_NAME, where, session);
    }

    public static Stream<ReportTemplateMetadata> doStream(Criteria criteria, T0Session session)
        throws SQLException
    {
        return doSelect(criteria, session).stream();
    }

    /**
     * The names the modules' report data providers feed (ReportData); each is a template of the
     * manager's own layout (ReportTemplate), with its key "&lt;name&gt;.jasper" and no report class.
     */
    static final String[] CORE_TEMPLATE_NAMES = { "SummaryReport", "AttackReport", "ForensicAuditReport", "SystemReport", "RecommendationReport" };

    /**
     * Adds the core report templates that are not in the table yet (by name); each takes the
     * computer, tag and period filters and the default formats.
     */
    public static void insertCoreTemplates(IT0Session session)
        throws SQLException
    {
        for (String name : CORE_TEMPLATE_NAMES)
        {
            if (PersistentPeer.doCount(ReportTemplateMetadata.class, new Criteria(new Where(ReportTemplateMetadata.NAME, name)), session) == 0)
            {
                ReportTemplateMetadata template = new ReportTemplateMetadata();
                template.setName(name);
                template.setRepositoryKey(name + ".jasper");
                template.setHostFilter(true);
                template.setTagFilter(true);
                template.setPeriodFilter(true);
                template.save(session);
            }
        }
    }

    /**
     * The templates by name, ordered by name: all of them, or only those that may be scheduled.
     * The templates are read from the primary tenant's database whatever the session's tenant.
     */
    public static Map<String, ReportTemplateMetadata> populateReportTemplateMap(boolean includeUnschedulable, TNSession session)
        throws SQLException
    {
        Criteria criteria = new Criteria().orderBy(ReportTemplateMetadata.NAME, true);
        if (!includeUnschedulable)
        {
            criteria.where(ReportTemplateMetadata.SCHEDULABLE, true);
        }
        Map<String, ReportTemplateMetadata> map = new LinkedHashMap<String, ReportTemplateMetadata>();
        try (T0Connection connection = Tenants.getT0SystemContext().beginT0Connection())
        {
            for (ReportTemplateMetadata metadata : doSelect(criteria, connection))
            {
                if (metadata.isVisible(session.getContext()))
                {
                    map.put(metadata.getName(), metadata);
                }
            }
        }
        return map;
    }

    /**
     * Whether the context's administrator may run the template of the name (has the right it
     * names, when it names one).
     */
    public static boolean hasRight(String name, ILimitedContext context)
    {
        try (T0Connection connection = Tenants.getT0SystemContext().beginT0Connection())
        {
            List<ReportTemplateMetadata> found = doSelect(new Criteria().where(ReportTemplateMetadata.NAME, name), connection);
            String rightID = found.isEmpty() ? null : found.get(0).getRequiredRight();
            if (rightID == null || rightID.isEmpty())
            {
                return true;
            }
            Rights right = Rights.getRight(rightID);
            return right == null || Security.can(context, right);
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Could not read report template " + name, e);
        }
    }
}
