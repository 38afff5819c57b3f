/*
 * Maps rows of the tenanthistories table to objects whose columns are read and written through the
 * inherited property calls. It also keeps a static registry of save callbacks, keyed by Namespace.
 * The schema table is built when the class loads and is shared by every instance. Each save first
 * writes the row through the superclass, then hands the saved object and its session to every
 * callback registered at that moment.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.IT0Session;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.T0PersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.IVoidCallback;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.TenantOperationType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What happened to a tenant and when (created, activated). Plug-ins can ask to be told of each
 * row saved.
 */
public class TenantHistory extends T0PersistentObject
{
    public static final String TABLE_NAME = "tenanthistories";
    public static final String TENANTHISTORYID = "TenantHistoryID";
    public static final String TENANTID = "TenantID";
    public static final String TIME = "Time";
    public static final String TYPE = "Type";
    public static final String DESCRIPTION = "Description";

    /**
     * Shared by all instances. It is rebuilt by initSchemaTable, which runs at class load, lazily
     * when the field is still null, and on reinitialize.
     */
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

    /**
     * Rebuilds the static table, so the change is seen by every TenantHistory, not only this one.
     */
    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(TENANTHISTORYID),
            new SchemaColumn(TENANTID, Types.INTEGER, null, true),
            new SchemaColumn(TIME, Types.TIMESTAMP, null, true),
            new SchemaColumn(TYPE, Types.INTEGER, 0, false),
            new SchemaColumn(DESCRIPTION, Types.VARCHAR, "", false, 2000) });
    }

    public TenantHistory()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.tenantHistory";
    }

    public Integer getTenantHistoryID()
    {
        return getPropertyAsInteger(TENANTHISTORYID);
    }

    public void setTenantHistoryID(Integer tenantHistoryID)
    {
        setProperty(TENANTHISTORYID, tenantHistoryID);
    }

    public Integer getTenantID()
    {
        return getPropertyAsInteger(TENANTID);
    }

    public void setTenantID(Integer tenantID)
    {
        setProperty(TENANTID, tenantID);
    }

    public Date getTime()
    {
        return getPropertyAsDate(TIME);
    }

    public void setTime(Date time)
    {
        setProperty(TIME, time);
    }

    public Integer getType()
    {
        return getPropertyAsInteger(TYPE);
    }

    public void setType(Integer type)
    {
        setProperty(TYPE, type);
    }

    public String getDescription()
    {
        return getPropertyAsString(DESCRIPTION);
    }

    public void setDescription(String description)
    {
        setProperty(DESCRIPTION, description);
    }


    /**
     * The row saved and the session it was saved with.
     */
    public static class SaveCallbackData
    {
        private final TenantHistory tenantHistory;
        private final T0Session session;

        public SaveCallbackData(TenantHistory tenantHistory, T0Session session)
        {
            this.tenantHistory = tenantHistory;
            this.session = session;
        }

        public TenantHistory getTenantHistory()
        {
            return tenantHistory;
        }

        public T0Session getSession()
        {
            return session;
        }
    }

    /**
     * The map keeps the order in which namespaces were first added. So save calls callbacks
     * namespace by namespace in that order, and within each namespace in list order. Every access
     * locks on the map itself.
     */
    private static final Map<Namespace, List<IVoidCallback<SaveCallbackData, SQLException>>> saveCallbacks =
        new LinkedHashMap<Namespace, List<IVoidCallback<SaveCallbackData, SQLException>>>();

    public static void registerSaveCallback(Namespace namespace, IVoidCallback<SaveCallbackData, SQLException> callback)
    {
        synchronized (saveCallbacks)
        {
            // A callback added twice under one namespace is kept twice, so it runs twice on each
            // save.
            saveCallbacks.computeIfAbsent(namespace, k -> new ArrayList<IVoidCallback<SaveCallbackData, SQLException>>()).add(callback);
        }
    }

    public static void deregisterAllSaveCallbacks(Namespace namespace)
    {
        synchronized (saveCallbacks)
        {
            // Drops the whole list for the namespace; removing a namespace that never registered
            // does nothing.
            saveCallbacks.remove(namespace);
        }
    }

    public TenantOperationType getTypeAsTenantOperationType()
    {
        return getType() == null ? null : TenantOperationType.getType(getType());
    }

    /**
     * Stores the numeric type code, or null when the type is null. Because setType(Integer) also
     * exists, a bare setType(null) does not compile; cast the null to pick the overload.
     */
    public void setType(TenantOperationType type)
    {
        setProperty(TYPE, type == null ? null : type.getTypeCode());
    }

    /**
     * Saves the row and then tells the registered callbacks.
     */
    @Override
    public int save(IT0Session session)
        throws SQLException
    {
        int result = super.save(session);
        // Callbacks are copied under the lock and run after it is released. This lets a callback
        // register or deregister without altering the list being walked, and the lock is not held
        // during the calls.
        List<IVoidCallback<SaveCallbackData, SQLException>> callbacks = new ArrayList<IVoidCallback<SaveCallbackData, SQLException>>();
        synchronized (saveCallbacks)
        {
            for (List<IVoidCallback<SaveCallbackData, SQLException>> list : saveCallbacks.values())
            {
                callbacks.addAll(list);
            }
        }
        // A session that is not a T0Session is passed on as null, so callbacks must cope with a
        // null getSession().
        SaveCallbackData data = new SaveCallbackData(this, session instanceof T0Session ? (T0Session)session : null);
        for (IVoidCallback<SaveCallbackData, SQLException> callback : callbacks)
        {
            // If a callback throws SQLException, the later callbacks are skipped and the exception
            // leaves save, after super.save has already run.
            callback.performVoidCallback(data);
        }
        return result;
    }
}
