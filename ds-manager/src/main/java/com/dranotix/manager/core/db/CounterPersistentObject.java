package com.dranotix.manager.core.db;

import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.persistence1.IDBSession;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.platform.objects.mt.DBSession;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A counter table of a module: how many events of a kind a computer had in one period (CountDate),
 * with the event tag set they carried. Every counter table has the columns CountDate, Value, HostID
 * and TagSetID besides its own. Counters older than the counter retention period are purged; the
 * tables are partitioned by CountDate with the same period.
 */
public abstract class CounterPersistentObject extends TNPersistentObject
{
    private static final Log log = LogFactory.getLog(CounterPersistentObject.class);

    public static final String COUNTDATE = "CountDate";
    public static final String VALUE = "Value";
    public static final String HOSTID = "HostID";
    public static final String TAGSETID = "TagSetID";

    /**
     * The retention of counters when the setting cannot be read: a week.
     */
    static final int DEFAULT_RETENTION_MINUTES = 7 * 24 * 60;

    /**
     * The name of the counter's table.
     */
    public abstract String getTableName();

    /**
     * The column that holds the counter's kind.
     */
    public abstract String getTypeColumn();

    public Date getCountDate()
    {
        return getPropertyAsDate(COUNTDATE);
    }

    public void setCountDate(Date countDate)
    {
        setProperty(COUNTDATE, countDate);
    }

    public long getValue()
    {
        Long value = getPropertyAsLong(VALUE);
        return value == null ? 0L : value.longValue();
    }

    public void setValue(long value)
    {
        setProperty(VALUE, Long.valueOf(value));
    }

    public Integer getHostID()
    {
        return getPropertyAsInteger(HOSTID);
    }

    public void setHostID(Integer hostID)
    {
        setProperty(HOSTID, hostID);
    }

    public Integer getTagSetID()
    {
        return getPropertyAsInteger(TAGSETID);
    }

    public void setTagSetID(Integer tagSetID)
    {
        setProperty(TAGSETID, tagSetID);
    }

    /**
     * The counter retention period in minutes: the tenant's setting, or the primary tenant's
     * when it forces its purge settings on all tenants.
     */
    public static int getRetentionPeriod(IDBSession session)
    {
        try
        {
            return Settings.loadTNSystemSettingAsInt(SystemSettingEditable.automaticallyDeleteCountersOlderThanMinutes,
                SystemSettingEditable.forceT0PurgeSettings, ((DBSession)session).getContext());
        }
        catch (Exception e)
        {
            log.warn("Unable to read the counter retention period; using " + DEFAULT_RETENTION_MINUTES + " minutes", e);
            return DEFAULT_RETENTION_MINUTES;
        }
    }
}
