package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.T0Session;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static access to the tenanthostusages table (primary tenant database), the modules' usage
 * recorders, and the billing classes (variants) of protected computers.
 */
public class TenantHostUsagePeer extends PersistentPeer
{
    /** The variant of a computer that is no cloud instance. */
    public static final TenantHostUsage.Variant DEFAULT_VARIANT = TenantHostUsage.Variant.NOT_CLOUD;

    /** The modules' usage recorders, by the namespace that registered them. */
    @SuppressWarnings("rawtypes")
    public static final ThingsByNamespace<TenantHostUsageExtensionUtil> usageExtensionList = new ThingsByNamespace<TenantHostUsageExtensionUtil>();

    public static void registerTenantHostUsageExtension(Namespace namespace, TenantHostUsageExtensionUtil<?> util)
    {
        usageExtensionList.addTo(namespace, util);
    }

    public static void deregisterAllTenantHostUsageExtensions(Namespace namespace)
    {
        usageExtensionList.removeAllFrom(namespace);
    }

    public static TenantHostUsage retrieveByPK(Long primaryKeyID, T0Session session)
        throws SQLException
    {
        return primaryKeyID == null ? null : (TenantHostUsage)PersistentPeer.retrieveByPK(new TenantHostUsage(), primaryKeyID, session);
    }

    public static List<TenantHostUsage> doSelect(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doSelect(TenantHostUsage.class, criteria, session);
    }

    public static int doCount(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doCount(TenantHostUsage.class, criteria, session);
    }

    /**
     * The periods that overlap the interval: started by its end and not stopped before its start
     * (a null bound is open).
     */
    public static Where getOverlappingRecords(Date from, Date to)
    {
        Where where = new Where(TenantHostUsage.PROTECTIONSTART.getName(), Where.IS_NOT_NULL);
        if (to != null)
        {
            where = new Where(where, Where.AND, new Where(TenantHostUsage.PROTECTIONSTART.getName(), Where.LESS_THAN_OR_EQUAL_TO, Types.TIMESTAMP, to));
        }
        if (from != null)
        {
            Where notStoppedBefore = new Where(new Where(TenantHostUsage.PROTECTIONSTOP.getName(), Where.IS_NULL), Where.OR,
                new Where(TenantHostUsage.PROTECTIONSTOP.getName(), Where.GREATER_THAN_OR_EQUAL_TO, Types.TIMESTAMP, from));
            where = new Where(where, Where.AND, notStoppedBefore);
        }
        return where;
    }

    /**
     * The billing class of the period's computer from its cloud instance type: none is no cloud;
     * an AWS type ("family.size") or workspace by size; any other cloud's type by the size its
     * name tells (xlarge and up, large, else medium or smaller).
     */
    public static TenantHostUsage.Variant instanceTypeToVariant(TenantHostUsage usage)
    {
        String type = usage == null ? null : usage.getInstanceType();
        if (type == null || type.trim().isEmpty())
        {
            return DEFAULT_VARIANT;
        }
        String t = type.trim().toLowerCase(Locale.ENGLISH);
        if (t.contains("workspace"))
        {
            return TenantHostUsage.Variant.AWS_WORKSPACE;
        }
        boolean aws = t.matches("[a-z][a-z0-9-]*\\.[a-z0-9]+");
        String size = aws ? t.substring(t.indexOf('.') + 1) : t;
        if (size.matches(".*(\\d*xlarge|metal).*"))
        {
            return aws ? TenantHostUsage.Variant.AWS_XLARGE_OR_BIGGER : TenantHostUsage.Variant.OTHER_XLARGE_OR_BIGGER;
        }
        if (size.contains("large"))
        {
            return aws ? TenantHostUsage.Variant.AWS_LARGE : TenantHostUsage.Variant.OTHER_LARGE;
        }
        return aws ? TenantHostUsage.Variant.AWS_MEDIUM_OR_SMALLER : TenantHostUsage.Variant.OTHER_MEDIUM_OR_SMALLER;
    }

    /**
     * Moves the counts of the AWS variants to the other clouds' variants of the same size (for
     * billing outside AWS); workspaces count as medium or smaller.
     */
    public static void mapAWSVariantsToOther(Map<TenantHostUsage.Variant, AtomicInteger> counts)
    {
        move(counts, TenantHostUsage.Variant.AWS_MEDIUM_OR_SMALLER, TenantHostUsage.Variant.OTHER_MEDIUM_OR_SMALLER);
        move(counts, TenantHostUsage.Variant.AWS_WORKSPACE, TenantHostUsage.Variant.OTHER_MEDIUM_OR_SMALLER);
        move(counts, TenantHostUsage.Variant.AWS_LARGE, TenantHostUsage.Variant.OTHER_LARGE);
        move(counts, TenantHostUsage.Variant.AWS_XLARGE_OR_BIGGER, TenantHostUsage.Variant.OTHER_XLARGE_OR_BIGGER);
    }

    private static void move(Map<TenantHostUsage.Variant, AtomicInteger> counts, TenantHostUsage.Variant from, TenantHostUsage.Variant to)
    {
        AtomicInteger count = counts.remove(from);
        if (count != null)
        {
            counts.computeIfAbsent(to, k -> new AtomicInteger()).addAndGet(count.get());
        }
    }
}
