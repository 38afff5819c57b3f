package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.T0PersistentObject;
import com.dranotix.persistence1.Types;

import java.util.Date;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A period a computer of a tenant was protected, for usage reports and metered billing: from
 * ProtectionStartDate to ProtectionStopDate (null while still protected), with what identified the
 * computer then (HostID1..3 as the tenant chose, the cloud instance and its type). The modules add
 * their own rows per period (TenantHostUsageExtension), keyed by TenantHostUsageID.
 */
public class TenantHostUsage extends T0PersistentObject
{
    public static final String TABLE_NAME = "tenanthostusages";

    public static final SchemaColumn<Long> TENANTHOSTUSAGEID = new SchemaColumn<Long>("TenantHostUsageID", Types.BIGINT, PersistentObject.long0, false, 0, 0, 0, true, true, false);
    public static final SchemaColumn<Integer> TENANTID = new SchemaColumn<Integer>("TenantID", Types.INTEGER, PersistentObject.integer0, false);
    public static final SchemaColumn<Integer> HOSTID = new SchemaColumn<Integer>("HostID", Types.INTEGER, PersistentObject.integer0, false);
    public static final SchemaColumn<String> HOSTID1 = new SchemaColumn<String>("HostID1", Types.VARCHAR, "", false, 254);
    public static final SchemaColumn<String> HOSTID2 = new SchemaColumn<String>("HostID2", Types.VARCHAR, "", false, 254);
    public static final SchemaColumn<String> HOSTID3 = new SchemaColumn<String>("HostID3", Types.VARCHAR, "", false, 254);
    public static final SchemaColumn<String> INSTANCEID = new SchemaColumn<String>("InstanceID", Types.VARCHAR, "", false, 254);
    public static final SchemaColumn<String> INSTANCETYPE = new SchemaColumn<String>("InstanceType", Types.VARCHAR, "", false, 254);
    public static final SchemaColumn<String> OPERATINGSYSTEM = new SchemaColumn<String>("OperatingSystem", Types.VARCHAR, "", false, 254);
    public static final SchemaColumn<Date> PROTECTIONSTART = new SchemaColumn<Date>("ProtectionStartDate", Types.TIMESTAMP, null, true);
    public static final SchemaColumn<Date> PROTECTIONSTOP = new SchemaColumn<Date>("ProtectionStopDate", Types.TIMESTAMP, null, true);

    /**
     * The billing class of a protected computer: not in a cloud, or a cloud instance by size (AWS
     * apart from other clouds), or an AWS workspace.
     */
    public enum Variant
    {
        NOT_CLOUD,
        AWS_MEDIUM_OR_SMALLER,
        AWS_LARGE,
        AWS_XLARGE_OR_BIGGER,
        AWS_WORKSPACE,
        OTHER_MEDIUM_OR_SMALLER,
        OTHER_LARGE,
        OTHER_XLARGE_OR_BIGGER;

        public String asString()
        {
            return name();
        }

        /**
         * A new map of every variant to a count of 0 (a day of the billing reports).
         */
        public static Map<Variant, AtomicInteger> getZeroVariantMap()
        {
            Map<Variant, AtomicInteger> map = new EnumMap<Variant, AtomicInteger>(Variant.class);
            for (Variant variant : values())
            {
                map.put(variant, new AtomicInteger(0));
            }
            return map;
        }

        /**
         * As getZeroVariantMap, for the variants left once the AWS variants count as other clouds
         * (TenantHostUsagePeer.mapAWSVariantsToOther): not cloud and the three other sizes.
         */
        public static Map<Variant, AtomicInteger> getZeroVariantMapOther()
        {
            Map<Variant, AtomicInteger> map = new EnumMap<Variant, AtomicInteger>(Variant.class);
            for (Variant variant : new Variant[] { NOT_CLOUD, OTHER_MEDIUM_OR_SMALLER, OTHER_LARGE, OTHER_XLARGE_OR_BIGGER })
            {
                map.put(variant, new AtomicInteger(0));
            }
            return map;
        }

        public static Variant fromString(String value)
        {
            for (Variant variant : values())
            {
                if (variant.name().equalsIgnoreCase(value))
                {
                    return variant;
                }
            }
            return NOT_CLOUD;
        }
    }

    private static SchemaTable schemaTable;

    static
    {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable()
    {
        return getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic()
    {
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] { TENANTHOSTUSAGEID, TENANTID, HOSTID, HOSTID1, HOSTID2, HOSTID3,
            INSTANCEID, INSTANCETYPE, OPERATINGSYSTEM, PROTECTIONSTART, PROTECTIONSTOP });
    }

    /**
     * The column by which a module's usage row refers to its period (deleted with it).
     */
    public static SchemaColumn<Long> getForeignKeyColumn()
    {
        return new SchemaColumn<Long>("TenantHostUsageID", Types.BIGINT, PersistentObject.long0, false)
            .foreignKey(TABLE_NAME, "TenantHostUsageID", SchemaColumn.CASCADE);
    }

    public TenantHostUsage()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.tenantHostUsage";
    }

    public Long getTenantHostUsageID()
    {
        return getProperty(TENANTHOSTUSAGEID);
    }

    public void setTenantHostUsageID(Long id)
    {
        setProperty(TENANTHOSTUSAGEID, id);
    }

    public Integer getTenantID()
    {
        return getProperty(TENANTID);
    }

    public void setTenantID(Integer tenantID)
    {
        setProperty(TENANTID, tenantID);
    }

    public Integer getHostID()
    {
        return getProperty(HOSTID);
    }

    public void setHostID(Integer hostID)
    {
        setProperty(HOSTID, hostID);
    }

    public String getHostID1()
    {
        return getProperty(HOSTID1);
    }

    public void setHostID1(String value)
    {
        setProperty(HOSTID1, value);
    }

    public String getHostID2()
    {
        return getProperty(HOSTID2);
    }

    public void setHostID2(String value)
    {
        setProperty(HOSTID2, value);
    }

    public String getHostID3()
    {
        return getProperty(HOSTID3);
    }

    public void setHostID3(String value)
    {
        setProperty(HOSTID3, value);
    }

    public String getInstanceID()
    {
        return getProperty(INSTANCEID);
    }

    public void setInstanceID(String value)
    {
        setProperty(INSTANCEID, value);
    }

    public String getInstanceType()
    {
        return getProperty(INSTANCETYPE);
    }

    public void setInstanceType(String value)
    {
        setProperty(INSTANCETYPE, value);
    }

    public String getOperatingSystem()
    {
        return getProperty(OPERATINGSYSTEM);
    }

    public void setOperatingSystem(String value)
    {
        setProperty(OPERATINGSYSTEM, value);
    }

    public Date getProtectionStartDate()
    {
        return getProperty(PROTECTIONSTART);
    }

    public void setProtectionStartDate(Date date)
    {
        setProperty(PROTECTIONSTART, date);
    }

    public Date getProtectionStopDate()
    {
        return getProperty(PROTECTIONSTOP);
    }

    public void setProtectionStopDate(Date date)
    {
        setProperty(PROTECTIONSTOP, date);
    }

    /**
     * The seconds the period lasted, up to the time given for a period still open.
     */
    public long getProtectionSeconds(Date now)
    {
        Date start = getProtectionStartDate();
        if (start == null)
        {
            return 0;
        }
        Date stop = getProtectionStopDate() == null ? now : getProtectionStopDate();
        return Math.max(0, (stop.getTime() - start.getTime()) / 1000);
    }
}
