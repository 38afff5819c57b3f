package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;

import java.util.ArrayList;
import java.util.List;

/**
 * A system event held in the cache of events not yet stored with the others (systemeventcache2:
 * the columns of systemevents, keyed by SystemEventCache2ID). A stored event names the cached one
 * it came from (its SystemEventCache2ID), so that the event viewer finds either.
 */
public class SystemEventCache2 extends SystemEvent
{
    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "systemeventcache2";
    public static final SchemaColumn<Long> SYSTEMEVENTCACHE2ID =
        new SchemaColumn<Long>("SystemEventCache2ID", Types.BIGINT, PersistentObject.long0, false, 0, 0, 0, true, true, false);

    private static SchemaTable cacheTable;

    @Override
    public SchemaTable getSchemaTable()
    {
        return getSchemaTableStatic();
    }

    public static synchronized SchemaTable getSchemaTableStatic()
    {
        if (cacheTable == null)
        {
            List<SchemaColumn<?>> columns = new ArrayList<SchemaColumn<?>>();
            columns.add(SYSTEMEVENTCACHE2ID);
            for (SchemaColumn<?> column : SystemEvent.getSchemaTableStatic().getSchemaColumns())
            {
                if (!column.isPrimaryKey() && !column.getName().equals(SYSTEMEVENTCACHEID_COLUMN.getName())
                    && !column.getName().equals(UNIQUEID_COLUMN.getName()))
                {
                    columns.add(new SchemaColumn(column));
                }
            }
            cacheTable = new SchemaTable(TABLE_NAME, columns.toArray(new SchemaColumn[0]));
        }
        return cacheTable;
    }

    @Override
    public void reinitialize()
    {
        cacheTable = null;
    }

    public Long getSystemEventCache2ID()
    {
        return getProperty(SYSTEMEVENTCACHE2ID);
    }

    /**
     * A cached event is known by its cache ID.
     */
    @Override
    public Long getSystemEventID()
    {
        return getSystemEventCache2ID();
    }
}
